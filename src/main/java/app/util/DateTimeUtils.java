/*
 * Formats year, month and day values into display strings and turns date and time strings into
 * epoch milliseconds. Int month arguments are zero-based, as Calendar uses them, and
 * toOneBasedMonth shifts them before padMonth and padDay add leading zeros; -1 marks a part that
 * is not set. Weekday names from Calendar or from callers pass through getLocalizedWeekday, which
 * picks short Chinese or English forms from the default locale's language.
 */
package app.util;

import java.util.Calendar;
import java.util.Locale;

public abstract class DateTimeUtils {

    /**
     * The date part is built only when all three parts are set, but a recognised weekday is
     * appended regardless, so an unset date with Monday gives " (週一)" or " (Mon)" with a leading
     * space.
     */
    public static String formatDateWithWeekday(int year, int month, int day, String weekday) {
        String strFinalDate = "";
        if (year != -1 && month != -1 && day != -1) {
            month = toOneBasedMonth(month);
            strFinalDate = String.valueOf(year) + "/" + padMonth(month) + "/" + padDay(day);
        }
        if (!getLocalizedWeekday(weekday).equalsIgnoreCase("")) {
            strFinalDate += " (" + getLocalizedWeekday(weekday) + ")";
        }

        return strFinalDate;
    }


    /**
     * Yields a string with a trailing space, or null when any part is negative; month 0 and day 5
     * become 01 and 05.
     */
    public static String formatDateSlash(int year, int month, int day) {
        String strFinalDate = null;
        if (year > -1 && month > -1 && day > -1) {
            month = toOneBasedMonth(month);
            strFinalDate = String.valueOf(year) + "/" + padMonth(month) + "/" + padDay(day) + " ";
        }
        return strFinalDate;
    }

    /**
     * Returns null when either part is empty; a null argument throws.
     */
    public static String joinWithParens(String str1, String str2) {
        if (!str1.equalsIgnoreCase("") && !str2.equalsIgnoreCase("")) {
            return str1 + "(" + str2 + ")";
        }
        return null;
    }

    /**
     * Expects the date as yyyyMMdd and the time with the hour in characters 0-1 and the minute in
     * 3-4, such as 14:30. set leaves the seconds and milliseconds of the current moment in place,
     * so two calls with the same input can differ by up to a minute.
     */
    public static long parseDateTimeMillis(String date, String time) {
        int year, month, day;
        int hour, minute;
        year = Integer.valueOf(date.substring(0, 4));
        month = Integer.valueOf(date.substring(4, 6)) - 1;
        day = Integer.valueOf(date.substring(6, 8));

        hour = Integer.valueOf(time.substring(0, 2));
        minute = Integer.valueOf(time.substring(3, 5));
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    /**
     * Pads only 1 to 9, so 7 becomes 07, while 0 and negatives stay as they are.
     */
    public static String padDay(int lValue) {
        String out = "";
        if (lValue > 0 && lValue < 10) {
            out = "0" + String.valueOf(lValue);
        } else {
            out = String.valueOf(lValue);
        }
        return out;
    }

    /**
     * Accepts full English names in any case or the Chinese 星期 forms; anything else, including an
     * abbreviation, returns an empty string, and null throws. The Chinese output is chosen when
     * the default locale's display language contains Tw, zh or 中文.
     */
    public static String getLocalizedWeekday(String weekday) {
        String lang = Locale.getDefault().getDisplayLanguage();
        if (weekday.equalsIgnoreCase("Sunday") || weekday.equalsIgnoreCase("星期日"))
            return (lang.contains("Tw") || lang.contains("zh") || lang.contains("中文")) ? "週日" : "Sun";
        else if (weekday.equalsIgnoreCase("Monday") || weekday.equalsIgnoreCase("星期一"))
            return (lang.contains("Tw") || lang.contains("zh") || lang.contains("中文")) ? "週一" : "Mon";
        else if (weekday.equalsIgnoreCase("Tuesday") || weekday.equalsIgnoreCase("星期二"))
            return (lang.contains("Tw") || lang.contains("zh") || lang.contains("中文")) ? "週二" : "Tue";
        else if (weekday.equalsIgnoreCase("Wednesday") || weekday.equalsIgnoreCase("星期三"))
            return (lang.contains("Tw") || lang.contains("zh") || lang.contains("中文")) ? "週三" : "Wed";
        else if (weekday.equalsIgnoreCase("Thursday") || weekday.equalsIgnoreCase("星期四"))
            return (lang.contains("Tw") || lang.contains("zh") || lang.contains("中文")) ? "週四" : "Thu";
        else if (weekday.equalsIgnoreCase("Friday") || weekday.equalsIgnoreCase("星期五"))
            return (lang.contains("Tw") || lang.contains("zh") || lang.contains("中文")) ? "週五" : "Fri";
        else if (weekday.equalsIgnoreCase("Saturday") || weekday.equalsIgnoreCase("星期六"))
            return (lang.contains("Tw") || lang.contains("zh") || lang.contains("中文")) ? "週六" : "Sat";
        else
            return "";
    }

    /**
     * Month is zero-based; the long weekday name of the default locale is mapped, so a locale
     * whose names match neither English nor the 星期 forms gives an empty string.
     */
    public static String getLocalizedWeekdayOf(int year, int month, int day) {
        String strLocalizedWeekday = "";
        if (year > -1 && month > -1 && day > -1) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day);
            strLocalizedWeekday = getLocalizedWeekday(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
        }
        return strLocalizedWeekday;
    }

    /**
     * Always builds the string; when any part is -1 the month stays unshifted and -1 appears in
     * the output, so year -1 with month 2 and day 5 gives -1/02/05.
     */
    public static String formatDate(int year, int monthOfYear, int dayOfMonth) {
        if (year != -1 && monthOfYear != -1 && dayOfMonth != -1) {
            monthOfYear = toOneBasedMonth(monthOfYear);
        }
        return String.valueOf(year) + "/" + padMonth(monthOfYear) + "/" + padDay(dayOfMonth);
    }

    /**
     * Same padding rule as padDay.
     */
    public static String padMonth(final int l_value) {
        String out = "";
        if (l_value > 0 && l_value < 10) {
            out = "0" + String.valueOf(l_value);
        } else {
            out = String.valueOf(l_value);
        }
        return out;
    }

    /**
     * Expects yyyy-MM-dd with a one-based month and an HH:mm time. 24:00 is pulled back to 23:59
     * of the same day rather than letting Calendar roll it into the next day; seconds and
     * milliseconds carry over from the current moment.
     */
    public static long toDeadlineMillis(String date, String time) {
        int year, month, day;
        int hour, minute;
        year = Integer.valueOf(date.substring(0, 4));
        month = Integer.valueOf(date.substring(5, 7));
        day = Integer.valueOf(date.substring(8, 10));

        hour = Integer.valueOf(time.substring(0, 2));
        minute = Integer.valueOf(time.substring(3, 5));

        Calendar calendar = Calendar.getInstance();
        if (hour == 24 && minute == 0) {
            hour = 23;
            minute = 59;
        }
        calendar.set(year, month - 1, day, hour, minute);
        calendar.getTime();
        return calendar.getTimeInMillis();
    }

    /**
     * An empty date returns the current time; otherwise the milliseconds are left from the current
     * moment.
     */
    public static Long toEndOfDayMillis(String date) {
        Calendar calendar = Calendar.getInstance();
        if (!date.equals("")) {
            int year, month, day;
            int hour, minute;
            year = Integer.valueOf(date.substring(0, 4));
            month = Integer.valueOf(date.substring(5, 7));
            day = Integer.valueOf(date.substring(8, 10));

            hour = 23;
            minute = 59;
            calendar.set(year, month - 1, day, hour, minute, 59);  //把calendar設定為23:59:59
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Builds yyyyMMdd from a zero-based month, so month 11 and day 3 end in 1203; null when any
     * part is -1.
     */
    public static String formatDateCompact(int year, int monthOfYear, int dayOfMonth) {
        String strFinalDate = null;
        if (year != -1 && monthOfYear != -1 && dayOfMonth != -1) {
            monthOfYear = toOneBasedMonth(monthOfYear);
            strFinalDate = String.valueOf(year) + padMonth(monthOfYear) + padDay(dayOfMonth);
        }
        return strFinalDate;
    }

    /**
     * Full weekday name in the default locale for a zero-based month, or an empty string when any
     * part is negative.
     */
    public static String getWeekdayName(int year, int month, int day) {

        Calendar calendar = Calendar.getInstance();
        String strWeekdayName = "";
        if (year > -1 && month > -1 && day > -1) {
            calendar.set(year, month, day);
            strWeekdayName = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        }
        return strWeekdayName;
    }

    /**
     * Reads yyyy-MM-dd, shifts the month back to zero-based and wraps the localized short weekday
     * in parentheses; null gives an empty string, and an unrecognised name gives ().
     */
    public static String formatWeekdayParen(final String strDate) {
        return (strDate != null) ? "(" + getLocalizedWeekday(getWeekdayName(Integer.valueOf(strDate.substring(0, 4)), Integer.valueOf(strDate.substring(5, 7)) - 1, Integer.valueOf(strDate.substring(8, 10)))) + ")" : "";
    }

    /**
     * Shifts 0 to 11 up by one and passes anything else through, so -1 stays -1 and 12 stays 12.
     */
    public static int toOneBasedMonth(int month) {
        if (month > -1 && month < 12) {
            return month + 1;
        } else {
            return month;
        }
    }
}
