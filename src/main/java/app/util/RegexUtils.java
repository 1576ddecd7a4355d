/*
 * Scans every match of a pattern and returns the chosen group of the last one, or null when
 * nothing matches.
 */
package app.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class RegexUtils {

    public static String findLastGroup(String string, String regex, int group) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(string.toString());
        String temp = null;
        while (matcher.find()) {
            temp = matcher.group(group);
        }
        return temp;
    }
}
