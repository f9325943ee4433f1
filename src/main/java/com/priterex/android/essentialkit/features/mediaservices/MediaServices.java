/*
 * Bridges an activity to the camera, the media gallery and storage permissions. It reports and
 * requests camera and gallery permissions, launches camera and picker intents through
 * ConnectorFragment, and saves image bytes so they show in the gallery. Results of the
 * asynchronous operations go back through a listener passed in with each call, while the
 * access-status getters read the current permission state at once. The capture and pick paths both
 * copy the image as a scaled file under StorageConstants.IMAGE_LOCATION before building an Asset.
 * The only shared state is the activity held in context, which serves intents, permission checks,
 * file locations and the content resolver.
 */
package com.priterex.android.essentialkit.features.mediaservices;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.priterex.android.essentialkit.common.Asset;
import com.priterex.android.essentialkit.common.BytesWrapper;
import com.priterex.android.essentialkit.common.ConnectorFragment;
import com.priterex.android.essentialkit.common.annotations.RunOnUiThread;
import com.priterex.android.essentialkit.common.interfaces.IFeature;
import com.priterex.android.essentialkit.common.interfaces.IFragmentResultListener;

import shared.essentialkit.android.core.constants.StorageConstants;
import shared.essentialkit.android.core.permissions.callbacks.PermissionResultCallback;
import shared.essentialkit.android.core.utilities.ImageUtils;
import shared.essentialkit.android.core.utilities.IntentUtils;
import shared.essentialkit.android.core.utilities.Logger;
import shared.essentialkit.android.core.utilities.PermissionStatus;
import shared.essentialkit.android.core.utilities.PermissionUtils;
import shared.essentialkit.android.core.utilities.StorageUtils;
import shared.essentialkit.android.core.utilities.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MediaServices implements IFeature {

    /**
     * Size limit passed to ImageUtils.copyScaledImage whenever a captured or picked image is
     * copied.
     */
    private final int MAX_IMAGE_SIZE = 1024;

    /**
     * Activity that every operation runs against. It launches intents, answers permission queries,
     * resolves file locations and supplies the content resolver, and it is set once in the
     * constructor.
     */
    private Activity context;

    public MediaServices(Activity activity) {
        this.context = activity;
    }

    /**
     * Converts {@link PermissionStatus}
     * to {@link CameraAccessStatus}
     */
    private CameraAccessStatus convertPermissionStatusToCameraAccessStatus(PermissionStatus p) {
        // Authorized and Denied map one to one, and every other PermissionStatus value becomes
        // NotDetermined.
        if (p == PermissionStatus.Authorized)
            return CameraAccessStatus.Authorized;
        else if (p == PermissionStatus.Denied)
            return CameraAccessStatus.Denied;
        else
            return CameraAccessStatus.NotDetermined;
    }

    /**
     * Converts {@link PermissionStatus}
     * to {@link GalleryAccessStatus}
     */
    private GalleryAccessStatus convertPermissionStatusToGalleryAccessStatus(PermissionStatus p) {
        // Same mapping as the camera variant: Authorized and Denied pass through, and anything
        // else becomes NotDetermined.
        if (p == PermissionStatus.Authorized)
            return GalleryAccessStatus.Authorized;
        else if (p == PermissionStatus.Denied)
            return GalleryAccessStatus.Denied;
        else
            return GalleryAccessStatus.NotDetermined;
    }


    /**
     * Creates a file URI named camera_capture_image under IMAGE_LOCATION and gives it to the
     * camera intent as its output target. When the camera returns, a scaled copy goes to the file
     * looked up by that same location and name. The fixed name is what ties the URI made here to
     * the file checked in onResult. A null listener drops the outcome without any call.
     */
    @RunOnUiThread
    public void captureImageFromCamera(String assetExtension, IMediaServices.IMediaAssetSelectionListener listener) {
        final Uri imageUri = ImageUtils.createFileUri(context, null, 0, StorageConstants.IMAGE_LOCATION, "camera_capture_image");
        Intent intent = IntentUtils.createCameraIntent(context, imageUri);

        if (intent != null) {
            ConnectorFragment.launchIntent(intent, context, new IFragmentResultListener() {
                @Override
                public void onResult(int resultCode, Intent data, boolean isActivityResultAvailable) {
                    File imageFileDestination = ImageUtils.getFile(context, StorageConstants.IMAGE_LOCATION, "camera_capture_image");
                    // All three conditions must hold. For example, RESULT_OK with no file at the
                    // destination still reports failure.
                    if (resultCode == Activity.RESULT_OK && isActivityResultAvailable && imageFileDestination.exists()) {
                        ImageUtils.copyScaledImage(context, MAX_IMAGE_SIZE, imageUri, imageFileDestination);
                        Logger.log("onResult(imageUri) : " + imageUri + " Result : " + resultCode + " Data : " + data);
                        Logger.log("onResult(imageFileDestination) : " + imageFileDestination);
                        // The asset is built from the camera's output URI, while the gallery path
                        // builds it from Uri.fromFile of its copied destination.
                        Asset asset = new Asset.Builder(context).withUri(imageUri).build();
                        if (listener != null) {
                            listener.onSuccess(asset);
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailure("Failed capturing image from camera");
                        }
                    }
                }
            });
        } else {
            // When IntentUtils returns no camera intent, nothing is launched and the failure is
            // reported at once.
            if (listener != null) {
                listener.onFailure("Failed capturing image from camera");
            }
        }
    }

    /* CAMERA ACCESS */

    /**
     * Returns the app access status i.e If app has camera permissions or not.
     */
    public CameraAccessStatus getCameraAccessStatus() {
        PermissionStatus status = PermissionUtils.getPermissionStatus(context, Manifest.permission.CAMERA);
        return convertPermissionStatusToCameraAccessStatus(status);
    }


    /* Gallery/PHOTOS ACCESS */

    public GalleryAccessStatus getGalleryReadAccessStatus() {
        // Reflects READ_EXTERNAL_STORAGE only. Write access is read separately by
        // getGalleryWriteAccessStatus.
        PermissionStatus status = PermissionUtils.getPermissionStatus(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        return convertPermissionStatusToGalleryAccessStatus(status);
    }

    /**
     * Combines the read and write statuses. The result is Authorized only when both are, Denied
     * when either is, and NotDetermined otherwise. For example, read Authorized with write
     * NotDetermined gives NotDetermined, while read NotDetermined with write Denied gives Denied,
     * because Denied is checked before the fallback.
     */
    public GalleryAccessStatus getGalleryReadWriteAccessStatus() {
        GalleryAccessStatus readGalleryAccessStatus = getGalleryReadAccessStatus();
        GalleryAccessStatus writeGalleryAccessStatus = getGalleryWriteAccessStatus();

        if (readGalleryAccessStatus == GalleryAccessStatus.Authorized && writeGalleryAccessStatus == GalleryAccessStatus.Authorized)
            return GalleryAccessStatus.Authorized;
        else if (readGalleryAccessStatus == GalleryAccessStatus.Denied || writeGalleryAccessStatus == GalleryAccessStatus.Denied)
            return GalleryAccessStatus.Denied;
        else
            return GalleryAccessStatus.NotDetermined;
    }

    public GalleryAccessStatus getGalleryWriteAccessStatus() {
        PermissionStatus status = PermissionUtils.getPermissionStatus(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return convertPermissionStatusToGalleryAccessStatus(status);
    }

    @Override
    public String getFeatureName() {
        return "Media Gallery";
    }

    /**
     * Launches a picker filtered by assetExtension. On success it copies the picked image, scaled,
     * to a new file under IMAGE_LOCATION and returns an Asset pointing at that copy rather than at
     * the picked URI.
     */
    @RunOnUiThread
    public void pickAssetFromGallery(String assetExtension, String pickerTitle, IMediaServices.IMediaAssetSelectionListener listener) {
        Intent intent = IntentUtils.createGalleryPickIntent(assetExtension);
        // Counts the activities able to handle the pick intent. With zero or several handlers the
        // intent is wrapped in a chooser titled pickerTitle, and with exactly one it is launched
        // directly without a chooser.
        int size = this.context.getPackageManager().queryIntentActivities(intent, 0).size();
        if (size > 1 || size == 0) {
            intent = Intent.createChooser(intent, pickerTitle);
        }

        if (intent != null) {
            ConnectorFragment.launchIntent(intent, context, new IFragmentResultListener() {
                @Override
                public void onResult(int resultCode, Intent data, boolean isActivityResultAvailable) {
                    if (resultCode == Activity.RESULT_OK && isActivityResultAvailable) {
                        Uri imageUri = data.getData();
                        Logger.log("Image uri : " + imageUri);
                        // Naming the file by System.currentTimeMillis gives each pick its own
                        // file, unless two picks land in the same millisecond.
                        File imageFileDestination = ImageUtils.getFile(context, StorageConstants.IMAGE_LOCATION, System.currentTimeMillis() + "");
                        ImageUtils.copyScaledImage(context, MAX_IMAGE_SIZE, imageUri, imageFileDestination);
                        Asset asset = new Asset.Builder(context).withUri(Uri.fromFile(imageFileDestination)).build();
                        if (listener != null) {
                            listener.onSuccess(asset);
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailure("Failed getting image from gallery!");
                        }
                    }
                }
            });

        } else {
            if (listener != null) {
                listener.onFailure("Failed getting image from gallery!");
            }
        }
    }

    @RunOnUiThread
    public void requestCameraAccess(String explanation, IMediaServices.IRequestCameraAccessListener listener) {
        // Denial reports Denied and grant reports Authorized, so NotDetermined never comes out of
        // this request.
        PermissionUtils.requestPermission(context, Manifest.permission.CAMERA, explanation, new PermissionResultCallback() {
            @Override
            public void onPermissionDenied() {
                listener.onComplete(CameraAccessStatus.Denied);
            }

            @Override
            public void onPermissionGranted() {
                listener.onComplete(CameraAccessStatus.Authorized);
            }
        });
    }

    /**
     * Triggers a media gallery read permission dialog, which when accepted by user will
     * allow the application to access a media gallery.
     * <br/>
     * After the operation completes successfully, the result will be sent using the listener's
     * {@link IMediaServices.IRequestGalleryAccessListener#onComplete(GalleryAccessStatus)} method.
     *
     * @param explanation Description of the dialog that will be shown when requesting permission.
     * @param listener    Callback to be fired on completion of the operation.
     */
    @RunOnUiThread
    public void requestGalleryReadAccess(String explanation, IMediaServices.IRequestGalleryAccessListener listener) {
        PermissionUtils.requestPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE, explanation, new PermissionResultCallback() {
            @Override
            public void onPermissionDenied() {
                listener.onComplete(GalleryAccessStatus.Denied);
            }

            @Override
            public void onPermissionGranted() {
                listener.onComplete(GalleryAccessStatus.Authorized);
            }
        });
    }

    /**
     * Passes READ and WRITE external storage together in one PermissionUtils.requestPermissions
     * call. The listener receives Authorized or Denied from the single callback given for both.
     */
    public void requestGalleryReadWriteAccess(String explanation, IMediaServices.IRequestGalleryAccessListener listener) {

        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        PermissionUtils.requestPermissions(context, permissions, explanation,
                new PermissionResultCallback() {
                    @Override
                    public void onPermissionDenied() {
                        listener.onComplete(GalleryAccessStatus.Denied);
                    }

                    @Override
                    public void onPermissionGranted() {
                        listener.onComplete(GalleryAccessStatus.Authorized);
                    }
                });
    }

    /**
     * Writes the bytes to a PNG file named by the current time in milliseconds, then makes it
     * visible to the gallery. On API 29 and above it inserts a MediaStore entry and copies the
     * file into it; below that it asks the media scanner to scan the file. The listener gets
     * onFailure if writing the bytes or the MediaStore copy fails, and onSuccess otherwise.
     */
    @RunOnUiThread
    public void saveAssetToGallery(String name, BytesWrapper byteArray, IMediaServices.ISaveAssetToGalleryListener listener) {
        String outputFileDirectory = null;

        // The base directory depends on the API level: the app-specific external Documents folder
        // from 29, the public Pictures folder from 19 to 28, and the external storage root before
        // that.
        if (Build.VERSION.SDK_INT >= 29) {
            outputFileDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath();
        } else if (Build.VERSION.SDK_INT >= 19) {
            outputFileDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
        } else {
            outputFileDirectory = Environment.getExternalStorageDirectory().getPath();
        }

        // A non-empty name becomes a subfolder. For example, name "Shots" on API 30 gives the
        // app's Documents folder plus /Shots/, with a file such as 1234.png inside it. An empty
        // name writes directly into the base directory.
        if (!StringUtils.isEmpty(name)) {
            outputFileDirectory = outputFileDirectory + "/" + name + "/";
        } else {
            outputFileDirectory = outputFileDirectory + "/";
        }

        String outputFileName = System.currentTimeMillis() + ".png";
        byte[] data = byteArray.getBytes();
        // A null path counts as a failed write, and gallery registration is skipped.
        String imagePath = ImageUtils.writeBytesToFile(data, data.length, new File(outputFileDirectory), outputFileName, false);

        if (imagePath != null) {
            // register the saved image with the media gallery
            if (Build.VERSION.SDK_INT >= 29) {
                String title = System.currentTimeMillis() + ".png";

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, title);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                // IS_PENDING 1 keeps the entry hidden from other apps while its bytes are copied;
                // the finally block sets it back to 0.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                // RELATIVE_PATH files the gallery entry under Pictures plus the app folder name,
                // regardless of where the bytes were first written.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/" + StorageUtils.getAppFolderName(context));
                Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                // The URI returned here names the new entry, and the copy below writes into it
                // through a file descriptor opened in write mode.
                Uri uriSavedImage = context.getContentResolver().insert(collection, values);
                InputStream in = null;
                ParcelFileDescriptor pfd = null;
                FileOutputStream out = null;
                try {

                    File file = new File(imagePath);
                    in = new FileInputStream(file);
                    pfd = context.getContentResolver().openFileDescriptor(uriSavedImage, "w");
                    out = new FileOutputStream(pfd.getFileDescriptor());
                    // Copies in 2048-byte chunks until read returns no more bytes, which is -1 at
                    // end of stream.
                    byte[] buf = new byte[2048];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.close();
                    in.close();
                    pfd.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A partly copied entry is removed rather than shown in the gallery.
                    if (uriSavedImage != null) {
                        context.getContentResolver().delete(uriSavedImage, null, null);
                        // Clearing the URI also stops the finally block from resetting IS_PENDING
                        // on the entry that was just deleted.
                        uriSavedImage = null;
                    }
                    listener.onFailure("Failed inserting image to gallery!");
                    // The return still runs the finally block, which closes any stream left open
                    // before the method exits.
                    return;
                } finally {
                    // Closes whatever an exception may have left open. For streams already closed
                    // in the try, this repeats the close.
                    try {
                        if (out != null) {
                            out.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                        if (pfd != null) {
                            pfd.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A copied entry never stays pending.
                    if (uriSavedImage != null) {
                        values.clear();
                        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        context.getContentResolver().update(uriSavedImage, values, null, null);
                    }
                }
            } else {
                // Below API 29 the file stays where it was written, and a scan broadcast for its
                // file URI asks the media scanner to index it.
                File savedFile = new File(imagePath);
                Uri fileUri = Uri.fromFile(savedFile);
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(fileUri);
                context.sendBroadcast(scanIntent);
            }
            // Reached after either registration branch. On API 29 and above that is after the
            // finally block has cleared IS_PENDING.
            listener.onSuccess();
        } else {
            listener.onFailure("Failed creating image from byte array");
        }
    }
}
