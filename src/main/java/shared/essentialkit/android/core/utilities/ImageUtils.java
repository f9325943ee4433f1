package shared.essentialkit.android.core.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /**
     * The named file in the given folder of the app's own storage; the folder is created.
     */
    public static File getFile(Context context, String folder, String name) {
        File directory = new File(context.getFilesDir(), folder);
        directory.mkdirs();
        return new File(directory, name);
    }

    /**
     * Writes the data, when there is any, to getFile(...) and returns that file's Uri.
     */
    public static Uri createFileUri(Context context, byte[] data, int length, String folder, String name) {
        File file = getFile(context, folder, name);
        if (data != null) {
            writeBytesToFile(data, length, file.getParentFile(), name, false);
        }
        return Uri.fromFile(file);
    }

    /**
     * Decodes the image behind the source Uri, scales it down so that neither side exceeds maxSize
     * (keeping its aspect; a smaller image keeps its size) and writes it as a PNG to the destination,
     * which may be the source file itself.
     */
    public static void copyScaledImage(Context context, int maxSize, Uri source, File destination) {
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Logger.log("Failed reading image " + source + " : " + e);
            return;
        }
        if (bitmap == null) {
            Logger.log("Failed decoding image " + source);
            return;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > maxSize || height > maxSize) {
            float scale = Math.min((float) maxSize / width, (float) maxSize / height);
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
        }

        try (FileOutputStream out = new FileOutputStream(destination)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.log("Failed writing image " + destination + " : " + e);
        }
    }

    /**
     * Writes length bytes of the data to the named file in the folder, creating the folder.
     * Returns the file's path, or null when writing failed.
     */
    public static String writeBytesToFile(byte[] data, int length, File folder, String name, boolean append) {
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(data, 0, length);
            return file.getPath();
        } catch (IOException e) {
            Logger.log("Failed writing " + file + " : " + e);
            return null;
        }
    }
}
