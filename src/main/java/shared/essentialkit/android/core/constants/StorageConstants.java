package shared.essentialkit.android.core.constants;

public class StorageConstants {
    /**
     * Folder for images in the app's own storage.
     */
    public static final String IMAGE_LOCATION = "images";
}
