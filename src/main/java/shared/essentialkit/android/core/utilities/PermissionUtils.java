/*
 * Answers a permission's status from the system check plus a record of past requests, and runs a
 * request as an explanation dialog followed by the system prompt through ConnectorFragment. The
 * record is written when OK is tapped, before the system is asked, so a permission that then stays
 * ungranted reads Denied from then on. The Context passed to a request must be an Activity that
 * can show a dialog and host a fragment.
 */
package shared.essentialkit.android.core.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.priterex.android.essentialkit.common.ConnectorFragment;

import shared.essentialkit.android.core.permissions.callbacks.PermissionResultCallback;

import java.util.Collections;
import java.util.List;

/**
 * Permission status and requests. The names of the permissions asked for once are kept in the
 * app's SharedPreferences, which tells Denied apart from NotDetermined.
 */
public class PermissionUtils {

    private static final String PREFERENCES_NAME = "essentialkit_requested_permissions";

    public static PermissionStatus getPermissionStatus(Context context, String permission) {
        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return PermissionStatus.Authorized;
        }
        // Reached only when not granted: after one tapped OK, a refused CAMERA reads Denied; never
        // shown the dialog, it reads NotDetermined.
        return getPreferences(context).getBoolean(permission, false) ? PermissionStatus.Denied : PermissionStatus.NotDetermined;
    }

    public static void requestPermission(Context context, String permission, String explanation, PermissionResultCallback callback) {
        requestPermissions(context, Collections.singletonList(permission), explanation, callback);
    }

    /**
     * Grants at once when every permission is granted already. Else the explanation is shown, and
     * on its OK the system is asked; granted only when every permission is granted.
     */
    public static void requestPermissions(final Context context, final List<String> permissions, String explanation, final PermissionResultCallback callback) {
        boolean allGranted = true;
        for (String permission : permissions) {
            // &= keeps any false, yet every permission is still checked; an empty list leaves
            // allGranted true and calls back granted.
            allGranted &= getPermissionStatus(context, permission) == PermissionStatus.Authorized;
        }
        if (allGranted) {
            callback.onPermissionGranted();
            return;
        }

        // Not cancelable and with only an OK button, so nothing reaches the callback until OK is
        // tapped.
        new AlertDialog.Builder(context)
                .setMessage(explanation)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    SharedPreferences.Editor editor = getPreferences(context).edit();
                    for (String permission : permissions) {
                        editor.putBoolean(permission, true);
                    }
                    // apply saves in the background, but the in-memory preferences show the change
                    // at once to getPermissionStatus.
                    editor.apply();
                    // The cast fails with ClassCastException for a Context that is not an
                    // Activity.
                    ConnectorFragment.launchPermissionRequest(permissions.toArray(new String[0]), (Activity) context,
                            (resultCode, data, isActivityResultAvailable) -> {
                                if (resultCode == Activity.RESULT_OK) {
                                    callback.onPermissionGranted();
                                } else {
                                    callback.onPermissionDenied();
                                }
                            });
                })
                .show();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
