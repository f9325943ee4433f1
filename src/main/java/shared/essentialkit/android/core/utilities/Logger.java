/*
 * Sends every message to Logcat at debug level under one tag.
 */
package shared.essentialkit.android.core.utilities;

import android.util.Log;

public class Logger {

    private static final String TAG = "EssentialKit";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
