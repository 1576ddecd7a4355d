/*
 * Treats null, empty, and the exact texts None and null as missing.
 */
package app.util;

public abstract class StringUtils {

    public static boolean isNullOrEmpty(String item) {
        if (item == null || item.isEmpty() || item.equals("None") || item.equals("null")) {
            return true;
        }
        return false;
    }
}
