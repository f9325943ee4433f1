/*
 * Drives MediaServices on a Robolectric Activity and checks each outcome through one Recorder that
 * keeps whatever any listener last reported. Permission tests tap OK on the explanation dialog,
 * then answer the system request that the shadow Activity records as a started activity. Camera
 * and gallery tests register a handler for the intent, put a PNG where the result is expected and
 * feed the result back, while save tests read the written file and the MediaStore row.
 */
package com.priterex.android.essentialkit.features.mediaservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.priterex.android.essentialkit.common.Asset;
import com.priterex.android.essentialkit.common.BytesWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import shared.essentialkit.android.core.utilities.IntentUtils;

@RunWith(RobolectricTestRunner.class)
public class MediaServicesTest {

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Activity activity;
    private MediaServices media;
    /**
     * JUnit builds a new test object per test, so each test starts with an empty Recorder.
     */
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        media = new MediaServices(activity);
    }

    @Test
    public void accessStatusesFollowGrantsAndRequests() {
        assertEquals("Media Gallery", media.getFeatureName());
        assertEquals(CameraAccessStatus.NotDetermined, media.getCameraAccessStatus());
        shadowOf(activity.getApplication()).grantPermissions(CAMERA, READ);
        assertEquals(CameraAccessStatus.Authorized, media.getCameraAccessStatus());
        assertEquals(GalleryAccessStatus.Authorized, media.getGalleryReadAccessStatus());
        // read Authorized with write never asked: the pair is NotDetermined
        assertEquals(GalleryAccessStatus.NotDetermined, media.getGalleryWriteAccessStatus());
        assertEquals(GalleryAccessStatus.NotDetermined, media.getGalleryReadWriteAccessStatus());

        // READ is granted but WRITE is not, so the explanation dialog appears and OK records both
        // names as asked.
        media.requestGalleryReadWriteAccess("Save your shots", recorder);
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertEquals(GalleryAccessStatus.Denied, recorder.result);
        // WRITE is now recorded as asked and still not granted, so it reads Denied instead of
        // NotDetermined.
        assertEquals(GalleryAccessStatus.Denied, media.getGalleryWriteAccessStatus());
        assertEquals(GalleryAccessStatus.Denied, media.getGalleryReadWriteAccessStatus());
    }

    @Test
    public void requestCameraAccessAsksTheSystemAfterTheExplanation() {
        media.requestCameraAccess("Take photos", recorder);
        assertEquals("Take photos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        String[] asked = answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals(CAMERA, asked[0]);
        assertEquals(CameraAccessStatus.Authorized, recorder.result);

        media.requestCameraAccess("Take photos", recorder);
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertEquals(CameraAccessStatus.Denied, recorder.result);
        // CAMERA was recorded as asked on the first OK and is not granted, so it reads Denied.
        assertEquals(CameraAccessStatus.Denied, media.getCameraAccessStatus());
    }

    @Test
    public void requestGalleryAccessGrantsAtOnceOnlyWhenAllAreGranted() {
        // Only READ is granted: the read request needs nothing more, while the read-write one
        // below must ask.
        shadowOf(activity.getApplication()).grantPermissions(READ);
        media.requestGalleryReadAccess("Pick photos", recorder);
        assertEquals(GalleryAccessStatus.Authorized, recorder.result);
        // The all-granted path calls back before any dialog is built, so none exists in this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        media.requestGalleryReadWriteAccess("Pick and save photos", recorder);
        String[] asked = answerPermissionRequest(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        // Both names go to the system, READ included although granted, since the whole list is
        // passed on.
        assertEquals(2, asked.length);
        assertEquals(GalleryAccessStatus.Authorized, recorder.result);

        media.requestGalleryReadWriteAccess("Pick and save photos", recorder);
        // One denied result among the two makes ConnectorFragment report RESULT_CANCELED, which
        // arrives here as Denied.
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals(GalleryAccessStatus.Denied, recorder.result);
    }

    @Test
    public void captureImageFromCameraReturnsTheScaledCapture() throws IOException {
        // Lets the capture intent resolve to a handler; without one the launch fails, as the next
        // test shows.
        addActivityFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        media.captureImageFromCamera("png", recorder);
        // The fragment is added by a committed transaction, which only runs when the main looper
        // is idled.
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the camera app's part: a 2048x1536 PNG is written where the capture should land.
        Files.write(new File(output.getPath()).toPath(), png(2048, 1536));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);

        Bitmap image = decode(((Asset) recorder.result).getData());
        // The expected size fits 1024 per side keeping aspect: scale = min(1024/2048, 1024/1536) =
        // 0.5, so 2048x1536 becomes 1024x768.
        assertEquals(1024, image.getWidth());
        assertEquals(768, image.getHeight());

        media.captureImageFromCamera("png", recorder);
        idle();
        started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Failed capturing image from camera", recorder.result);
    }

    @Test
    public void captureImageFromCameraFailsWithoutACameraApp() {
        // No handler was registered, so nothing resolves the capture intent and nothing is
        // started.
        media.captureImageFromCamera("png", recorder);
        idle();
        assertEquals("Failed capturing image from camera", recorder.result);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void pickAssetFromGalleryReturnsACopyOfThePickedImage() throws IOException {
        // createGalleryPickIntent("png") gives ACTION_GET_CONTENT with type image/png; registering
        // that same intent lets the pick resolve.
        addActivityFor(IntentUtils.createGalleryPickIntent("png"));
        File picked = new File(activity.getCacheDir(), "picked.png");
        // A 300x1200 image whose file Uri is handed back as the pick below.
        Files.write(picked.toPath(), png(300, 1200));
        media.pickAssetFromGallery("png", "Pick one", recorder);
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        // The picked item comes back as the data Uri of the result Intent.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Bitmap image = decode(((Asset) recorder.result).getData());
        // Only the height exceeds 1024: scale = min(1024/300, 1024/1200) ≈ 0.853, so 300 rounds to
        // 256 and 1200 to 1024.
        assertEquals(256, image.getWidth());
        assertEquals(1024, image.getHeight());

        media.pickAssetFromGallery("png", "Pick one", recorder);
        idle();
        started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Failed getting image from gallery!", recorder.result);
    }

    @Test
    public void saveAssetToGalleryWritesTheFileAndTheMediaStoreEntry() throws IOException {
        byte[] image = png(8, 8);
        // The no-argument onSuccess marks a save, which the Recorder stores as "saved".
        media.saveAssetToGallery("shots", new BytesWrapper(image), recorder);
        assertEquals("saved", recorder.result);

        // The copy is looked for in a folder named by the first argument under the app's external
        // Documents folder.
        File[] saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "shots").listFiles();
        assertEquals(1, saved.length);
        // The saved file must hold the very bytes passed in, with no re-encoding.
        assertTrue(java.util.Arrays.equals(image, Files.readAllBytes(saved[0].toPath())));
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor cursor = activity.getContentResolver().query(images, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith("Pictures/"));
            // IS_PENDING back at 0 means the entry was completed and made visible to other apps.
            assertEquals(0, cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
        }
    }

    @Test
    public void saveAssetToGalleryReportsAFailedMediaStoreInsert() {
        // Puts a provider whose insert returns null in place of MediaStore's for this test.
        Robolectric.setupContentProvider(RefusingProvider.class, MediaStore.AUTHORITY);
        media.saveAssetToGallery("shots", new BytesWrapper(png(8, 8)), recorder);
        // A null Uri from insert is reported with this message.
        assertEquals("Failed inserting image to gallery!", recorder.result);
        // Android's resolver throws on an update of a null Uri; Robolectric's only records it.
        assertTrue(shadowOf(activity.getContentResolver()).getUpdateStatements().isEmpty());
    }

    /** A media store that takes no new entries. */
    public static class RefusingProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Clicks OK on the explanation, then answers the system's request with the given results. */
    private String[] answerPermissionRequest(int... results) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK commits the fragment's transaction; idling runs it, so the fragment asks the system.
        idle();
        // Activity.requestPermissions starts an activity for result, which the shadow records; its
        // Intent lists the asked names.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The answer uses the same extras the system returns, so the Activity hands the results to
        // the fragment's onRequestPermissionsResult, index by index with the names.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return names;
    }

    /**
     * Makes the package manager resolve the given intent, so resolveActivity returns non-null and
     * the start is recorded instead of failing.
     */
    private void addActivityFor(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "host.app";
        info.activityInfo.name = "host.app.Handler";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap of the given size encoded as PNG; the tests read back its size or compare
        // its bytes.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static Bitmap decode(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** Keeps the last outcome that any of the listeners reported. */
    private static class Recorder implements IMediaServices.IMediaAssetSelectionListener, IMediaServices.IRequestCameraAccessListener,
            IMediaServices.IRequestGalleryAccessListener, IMediaServices.ISaveAssetToGalleryListener {
        /**
         * Holds an Asset, a status, an error message or "saved"; each test casts it to what it
         * expects.
         */
        Object result;

        /**
         * onSuccess and onComplete are overloaded; Java picks by parameter type, so one object
         * serves all four listener interfaces.
         */
        @Override public void onSuccess(Asset asset) { result = asset; }
        @Override public void onSuccess() { result = "saved"; }
        @Override public void onFailure(String error) { result = error; }
        @Override public void onComplete(CameraAccessStatus status) { result = status; }
        @Override public void onComplete(GalleryAccessStatus status) { result = status; }
    }
}
