/*
 * Treats null and a zero-length string alike as empty.
 */
package shared.essentialkit.android.core.utilities;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
