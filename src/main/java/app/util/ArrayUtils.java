/*
 * Finds the first array entry equal to a given text, ignoring case.
 */
package app.util;

public abstract class ArrayUtils {

    public static int indexOfIgnoreCase(String[] values, String defaultSelected, int index) {
        // An empty or unmatched selection returns the fallback index unchanged.
        if (!defaultSelected.equalsIgnoreCase("")) {
            for (int i = 0; i < values.length; i++) {
                if (values[i].toString().equalsIgnoreCase(defaultSelected)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }
}
