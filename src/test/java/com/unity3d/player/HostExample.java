/*
 * Calls three parts of the app under Robolectric as their callers would and prints what each
 * returns, asserting nothing. MediaServices reports camera access and saves a red PNG, after which
 * the external image store is listed. A temporary folder with one pack, textures, is named by the
 * assetpacks.dir property before the pack manager is called and the main looper idled. Two SIMs
 * set on the shadow SubscriptionManager are then read back through SubscriptionInfoProvider. The
 * three steps share only the Activity built first.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.SubscriptionManager;

import com.priterex.android.essentialkit.common.BytesWrapper;
import com.priterex.android.essentialkit.features.mediaservices.IMediaServices;
import com.priterex.android.essentialkit.features.mediaservices.MediaServices;
import com.yandex.metrica.impl.subscription.SubscriptionInfoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The example: plays the hosts' part under Robolectric, calling each part once the way its host
 * does and printing what comes back. Started by `mvn test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Media services, as the engine's scripts call them.
        MediaServices media = new MediaServices(activity);
        System.out.println("Camera access status: " + media.getCameraAccessStatus());
        // Filling a 16 by 8 bitmap with red gives real PNG bytes to save; the quality of 100 is
        // ignored because PNG is lossless.
        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        media.saveAssetToGallery("example", new BytesWrapper(png.toByteArray()), new IMediaServices.ISaveAssetToGalleryListener() {
            @Override
            public void onSuccess() {
                // Prints the PNG's byte count and the files in the example folder under the app's
                // external Documents directory.
                File folder = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "example");
                System.out.println("Saved " + png.size() + " bytes: " + Arrays.toString(folder.listFiles()));
            }

            @Override
            public void onFailure(String error) {
                System.out.println("Save failed: " + error);
            }
        });
        // Each row of the primary external image volume prints as its relative path joined
        // directly to its display name; getColumnIndexOrThrow throws if either column is missing.
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
            while (cursor.moveToNext()) {
                System.out.println("Media store entry: " + cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                        + cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            }
        }

        // Asset packs, as the engine's player calls them, from a folder of packs made here.
        File packs = Files.createTempDirectory("packs").toFile();
        File pack = new File(packs, "textures");
        pack.mkdirs();
        // The pack totals 2000 bytes, and the AssetPackManager stub copies one file per step, so
        // progress rises by 1500 or by 500 in the order the folder lists the files.
        Files.write(new File(pack, "stone.bin").toPath(), new byte[1500]);
        Files.write(new File(pack, "grass.bin").toPath(), new byte[500]);
        // The AssetPackManager stub reads this property on every lookup and serves no pack while
        // it is unset, so it is set before any pack is asked for.
        System.setProperty("assetpacks.dir", packs.getPath());
        d packManager = AssetPackManagerWrapper.getInstance(activity);
        packManager.a(new String[]{"textures"}, (name, status, totalBytes, bytesDownloaded, progress, errorCode) ->
                System.out.println("Pack " + name + ": status " + status + ", " + bytesDownloaded + " of " + totalBytes + " bytes, error " + errorCode));
        // Messages posted to the main looper, such as the stub's copy steps and state updates, run
        // only once it is idled, so this must come before the location is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Pack location: " + packManager.a("textures") + " " + Arrays.toString(new File(packManager.a("textures")).list()));

        // SIM subscriptions, as the device facts SDK asks for them, of two SIMs set on the host.
        SubscriptionManager subscriptions = activity.getSystemService(SubscriptionManager.class);
        shadowOf(subscriptions).setActiveSubscriptionInfoList(List.of(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setMcc("262").setMnc("01")
                        .setDataRoaming(SubscriptionManager.DATA_ROAMING_DISABLE).setCarrierName("First").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setMcc("310").setMnc("260")
                        .setDataRoaming(SubscriptionManager.DATA_ROAMING_ENABLE).setCarrierName("Second").buildSubscriptionInfo()));
        // SubscriptionInfoProviderTest expects such SIMs back with MCC and MNC as numbers, so 01
        // becomes 1, and with roaming as a boolean.
        System.out.println("Active subscriptions: " + SubscriptionInfoProvider.getActiveSubscriptions(activity));
    }
}
