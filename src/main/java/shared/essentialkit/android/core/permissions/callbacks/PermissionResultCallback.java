/*
 * Told whether a permission request ended granted or denied.
 */
package shared.essentialkit.android.core.permissions.callbacks;

public interface PermissionResultCallback {
    void onPermissionGranted();

    void onPermissionDenied();
}
