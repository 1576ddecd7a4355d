/*
 * Joins list items into one string with the _,_ separator and splits such strings back into lists.
 */
package app.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ListStringUtils {

    public static String joinList(ArrayList arrayList) {
        String result = "";

        for (int index = 0; index < arrayList.size(); index++) {
            result += arrayList.get(index);
            if (index < arrayList.size() - 1) result += "_,_";
        }
        return result;
    }

    /**
     * Null gives an empty list, but an empty string gives one empty element, so an empty list does
     * not survive a join and split; split also drops trailing empty items.
     */
    public static List splitList(String value) {
        String delim = "_,_";
        List<String> list = new ArrayList<String>();
        if (value != null)
            list = new ArrayList<String>(Arrays.asList(value.split(delim)));
        return list;
    }

}
