/*
 * Permission state; Denied means asked before, NotDetermined never asked, neither granted.
 */
package shared.essentialkit.android.core.utilities;

public enum PermissionStatus {
    Authorized,
    Denied,
    NotDetermined
}
