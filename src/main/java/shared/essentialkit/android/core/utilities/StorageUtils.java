package shared.essentialkit.android.core.utilities;

import android.content.Context;

public class StorageUtils {

    /**
     * The app's name, with every character that a folder name can't hold replaced by '_'.
     */
    public static String getAppFolderName(Context context) {
        String name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        return name.replaceAll("[^\\w .-]", "_");
    }
}
