/*
 * Checks the asset pack operations declared by d against packs built in a temporary folder whose
 * path goes in the assetpacks.dir property before the instance is made. Updates are flattened to
 * strings and compared after the main looper is idled; one test runs single tasks instead to stop
 * part way.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssetPackManagerWrapperTest {

    /**
     * A fresh root per test, deleted afterwards, holding the source packs.
     */
    @Rule
    public TemporaryFolder packs = new TemporaryFolder();

    private Activity activity;
    private d manager;
    private final List<String> updates = new ArrayList<>();
    /**
     * Flattens each update to "name status downloaded/total error"; progress is left out.
     */
    private final IAssetPackManagerDownloadStatusCallback recorder =
            (name, status, totalBytes, bytesDownloaded, progress, errorCode) ->
                    updates.add(name + " " + status + " " + bytesDownloaded + "/" + totalBytes + " " + errorCode);

    @Before
    public void setUp() throws Exception {
        // The wrapper is one per process; each test starts on a new one.
        Field instance = AssetPackManagerWrapper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Set, and the packs made, before the instance is created below.
        System.setProperty("assetpacks.dir", packs.getRoot().getPath());
        // levels: 3 files of 4 bytes, 12 in all; music: 1 file of 10 bytes.
        makePack("levels", 3, 4);
        makePack("music", 1, 10);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = AssetPackManagerWrapper.getInstance(activity);
    }

    @Test
    public void downloadInstallsThePackAndReportsItsStates() {
        assertSame(manager, AssetPackManagerWrapper.getInstance(activity));
        // Before any download, the location string for levels is empty.
        assertEquals("", manager.a("levels"));

        manager.a(new String[]{"levels"}, recorder);
        idle();
        // 12 bytes in steps of 4, one per 4-byte file; states run 1, then 2 for each step, then 4
        // when done.
        assertEquals(List.of("levels 1 0/12 0", "levels 2 4/12 0", "levels 2 8/12 0", "levels 2 12/12 0", "levels 4 12/12 0"), updates);
        File location = new File(manager.a("levels"));
        assertEquals(3, location.list().length);

        // installed: reported at once, without a download
        updates.clear();
        manager.a(new String[]{"levels"}, recorder);
        idle();
        assertEquals(List.of("levels 4 12/12 0"), updates);

        manager.b("levels");
        // Afterwards the path reads empty again and the copied folder is gone.
        assertEquals("", manager.a("levels"));
        assertFalse(location.exists());
    }

    @Test
    public void unknownPackIsReportedWithItsError() {
        manager.a(new String[]{"missing"}, recorder);
        List<String> query = new ArrayList<>();
        manager.a(new String[]{"music", "missing"}, (totalBytes, names, statuses, errorCodes) ->
                query.add(totalBytes + " " + String.join(",", names) + " " + statuses[0] + " " + errorCodes[0]));
        idle();
        assertEquals(List.of("missing 0 0/0 -2"), updates);
        // Both report status 0 and error -2; the query lists only the unknown name, with total 0,
        // though music was asked too.
        assertEquals(List.of("0 missing 0 -2"), query);
    }

    @Test
    public void queryReportsEveryPack() {
        manager.a(new String[]{"music"}, recorder);
        idle();
        manager.a(new String[]{"levels", "music"}, (totalBytes, names, statuses, errorCodes) -> {
            // 22 is levels' 12 bytes plus music's 10.
            assertEquals(22, totalBytes);
            assertArrayEquals(new String[]{"levels", "music"}, names);
            // levels, never installed here, reads 8; music, installed above, reads 4.
            assertArrayEquals(new int[]{8, 4}, statuses);
            assertArrayEquals(new int[]{0, 0}, errorCodes);
            // Recorded inside the callback so the last entry proves it ran; a callback never
            // called would otherwise let the asserts pass unseen.
            updates.add("queried");
        });
        idle();
        assertEquals("queried", updates.get(updates.size() - 1));
    }

    @Test
    public void listenersGetUpdatesUntilUnregistered() {
        List<String> heard = new ArrayList<>();
        Object listener = manager.a((name, status, totalBytes, bytesDownloaded, progress, errorCode) -> heard.add(name + " " + status));
        manager.a(new String[]{"music"}, recorder);
        idle();
        // music's single file gives one progress step between states 1 and 4.
        assertEquals(List.of("music 1", "music 2", "music 4"), heard);

        // the shared download listener is dropped once no pack is pending, so the next download
        // reports only to its own callback
        manager.a(listener);
        updates.clear();
        List<String> second = new ArrayList<>();
        manager.a(new String[]{"levels"}, (name, status, totalBytes, bytesDownloaded, progress, errorCode) -> second.add(name + " " + status));
        idle();
        // Still 3: the removed listener hears nothing of the levels download.
        assertEquals(3, heard.size());
        assertTrue(updates.isEmpty());
        // Only the last entry is checked: levels ends in state 4.
        assertEquals("levels 4", second.get(second.size() - 1));
    }

    @Test
    public void cancelStopsTheDownloadAndDropsThePartialCopy() {
        manager.a(new String[]{"levels"}, recorder);
        // Runs two queued tasks only, leaving levels part way through, at 4 of 12 bytes.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        manager.a(new String[]{"levels"});
        idle();
        // The last update is state 6 with the 4 bytes reached before the stop.
        assertEquals("levels 6 4/12 0", updates.get(updates.size() - 1));
        assertEquals("", manager.a("levels"));
        assertFalse(new File(activity.getFilesDir(), "assetpacks/levels.part").exists());
    }

    @Test
    public void mobileDataConfirmationIsTrueOnlyWhenConfirmed() {
        List<Boolean> results = new ArrayList<>();
        manager.a(activity, results::add);
        // The positive button answers true; the negative one below answers false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        manager.a(activity, results::add);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(List.of(true, false), results);
    }

    /**
     * A folder named after the pack with files zero-filled files of size bytes, so the pack totals
     * files × size bytes.
     */
    private void makePack(String name, int files, int size) throws IOException {
        File folder = packs.newFolder(name);
        for (int i = 0; i < files; i++) {
            Files.write(new File(folder, "part" + i).toPath(), new byte[size]);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
