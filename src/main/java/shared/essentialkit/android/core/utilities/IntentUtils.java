package shared.essentialkit.android.core.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

public class IntentUtils {

    /**
     * An image capture intent that writes to the Uri, or null when no activity can take it.
     */
    public static Intent createCameraIntent(Context context, Uri output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
    }

    /**
     * An intent that picks an image of the extension's type, or of any type when the extension is
     * unknown.
     */
    public static Intent createGalleryPickIntent(String assetExtension) {
        String mimeType = StringUtils.isEmpty(assetExtension) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(assetExtension);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType != null && mimeType.startsWith("image/") ? mimeType : "image/*");
        return intent;
    }
}
