/*
 * Reformats timestamp strings between fixed patterns, mostly from yyyy-MM-dd HH:mm input, and
 * builds a UTC ISO-8601 string from Taipei-local date and time parts. Each method creates its own
 * SimpleDateFormat, parsing with one pattern and formatting with another, so no formatter state is
 * shared between calls. Parse failures print the stack trace and fall back to an empty string, the
 * input itself, or null, depending on the method.
 */
package app.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateFormatUtils {

    /**
     * Keeps only the calendar date, written with slashes; unparseable input returns an empty
     * string.
     */
    public static String toSlashDate(String timeStamp) {
        Date date = null;
        String strDate = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.TAIWAN);
        try {
            date = format.parse(timeStamp);

            format = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
            strDate = format.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return strDate;
    }

    /**
     * Only the first ten characters have dashes turned into slashes, so a time part after them is
     * copied as is; null or shorter text is returned untouched.
     */
    public static String normalizeDateSeparators(String timeStamp) {
        return (timeStamp != null && timeStamp.length() >= 10)
                ? (timeStamp.substring(0, 10)).replace("-", "/") + timeStamp.substring(10) : timeStamp;
    }

    /**
     * Drops the date part and returns HH:mm from the parsed stamp; an unparseable stamp yields an
     * empty string.
     */
    public static String toTimeOnly(String timeStamp) {
        Date date = null;
        String strDate = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.TAIWAN);
        try {
            date = format.parse(timeStamp);

            format = new SimpleDateFormat("HH:mm", Locale.TAIWAN);
            strDate = format.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return strDate;

    }

    public static String toSlashDateTimeWeekday(String timeStamp) {
        Date date = null;
        String strDate = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.TAIWAN);

        try {
            date = format.parse(timeStamp);
            // E gives the short weekday name under the Taiwan locale, placed in parentheses
            // between the date and the time.
            format = new SimpleDateFormat("yyyy/MM/dd(E) HH:mm", Locale.TAIWAN);
            strDate = format.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            // Unlike the sibling methods, a failed parse returns the original text rather than an
            // empty string.
            strDate = timeStamp;
        }

        return strDate;
    }

    /**
     * Current epoch time in milliseconds, as a decimal string.
     */
    public static String nowMillis() {
        Long tsLong = System.currentTimeMillis();
        return tsLong.toString();
    }

    /**
     * Uses the default locale, unlike the methods above, and returns null rather than an empty
     * string when parsing fails.
     */
    public static String toCompactDate(final String strToTransform) {
        String strFinalDate = null;
        Date date = null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            date = format.parse(strToTransform);
            format = new SimpleDateFormat("yyyyMMdd");
            strFinalDate = format.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return strFinalDate;
    }

    /**
     * Strips every colon, so 14:30 becomes 1430; null input throws.
     */
    public static String removeColons(final String strToTransform) {
        return strToTransform.replace(":", "");
    }

    /**
     * The date is read as yyyyMMdd, and the hour and minute are applied in the Asia/Taipei zone;
     * the instant is then written in UTC with a literal Z. Taipei is eight hours ahead of UTC, so
     * hour 09 minute 30 comes out as 01:30:00.000Z on the same date, while hour 03 rolls back to
     * 19:00 on the previous day. Any failure, including a non-numeric hour or minute, returns
     * null.
     */
    public static String toUtcIsoTimestamp(final String dateStr, final String hourOfDay, final String minute) {
        Date d = null;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        try {
            d = format.parse(dateStr);

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
            calendar.setTime(d);
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourOfDay));
            calendar.set(Calendar.MINUTE, Integer.parseInt(minute));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));

            return df.format(calendar.getTime());
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
