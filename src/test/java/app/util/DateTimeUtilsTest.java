/*
 * Sets the default locale to Taiwan and the zone to Taipei for each test, then checks
 * DateTimeUtils and DateFormatUtils. DateTimeUtils builds date labels from a year, a 0-based month
 * and a day, and parses date and time strings into epoch millis in the default zone.
 * DateFormatUtils reshapes server time strings into display texts and turns a chosen date and time
 * into a UTC ISO timestamp.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The dates the pickers list and the order, record and ticket screens show and compare, and the UBus
 * site's times as the booking flow sends and shows them (DateFormatUtils); on a phone in Taiwan.
 */
public class DateTimeUtilsTest {

  private Locale locale;
  private TimeZone zone;

  /**
   * Saves the JVM-wide defaults before changing them, because weekday names and parsed times
   * depend on both and other test classes run in the same JVM.
   */
  @Before
  public void setUp() {
    locale = Locale.getDefault();
    zone = TimeZone.getDefault();
    Locale.setDefault(Locale.TAIWAN);
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
  }

  @After
  public void tearDown() {
    // Restores the saved defaults even when a test fails, so the US locale and Tokyo zone some
    // tests set do not carry over.
    Locale.setDefault(locale);
    TimeZone.setDefault(zone);
  }

  /**
   * Epoch millis for a wall-clock time in the current default zone; the month is 1-based here and
   * converted for Calendar, and clear() zeroes the milliseconds so results compare exactly.
   */
  private static long millis(int year, int month, int day, int hour, int minute, int second) {
    Calendar calendar = Calendar.getInstance();
    calendar.clear();
    calendar.set(year, month - 1, day, hour, minute, second);
    return calendar.getTimeInMillis();
  }

  @Test
  public void theDateListShowsEachDayAndMarksThePickedOne() {
    // DateListAdapter: the row text from a Triplet (0-based month) and the weekday the calendar names
    String weekday = DateTimeUtils.getWeekdayName(2030, 2, 10);
    // The month argument is 0-based: 2 means March and 11 December, so the printed month is one
    // higher.
    String row = DateTimeUtils.formatDateWithWeekday(2030, 2, 10, weekday);
    assertEquals("2030/03/10 (週日)", row);
    assertEquals("2030/12/05 (週四)", DateTimeUtils.formatDateWithWeekday(2030, 11, 5, DateTimeUtils.getWeekdayName(2030, 11, 5)));
    // the picked day: KingBus keeps formatDate, UBus formatDateCompact; both must match the row's first ten characters
    assertEquals(row.substring(0, 10), DateTimeUtils.formatDate(2030, 2, 10));
    assertEquals("20300310", DateTimeUtils.formatDateCompact(2030, 2, 10));
    // OrderListAdapter's date row
    assertEquals("2030/03/10 (週日)", DateTimeUtils.joinWithParens(DateTimeUtils.formatDateSlash(2030, 2, 10),
        DateTimeUtils.getLocalizedWeekdayOf(2030, 2, 10)));

    Locale.setDefault(Locale.US);
    // The weekday name follows the default locale at call time, so the same day prints an English
    // abbreviation once the locale is US.
    assertEquals("2030/03/10 (Sun)", DateTimeUtils.formatDateWithWeekday(2030, 2, 10, DateTimeUtils.getWeekdayName(2030, 2, 10)));
  }

  @Test
  public void deadlinesAndDepartureTimesAreReadAsLocalTimes() {
    // the last bookable day from the remote config ends at 23:59:59
    long lastDay = DateTimeUtils.toEndOfDayMillis("2030-01-31");
    // Only whole seconds are compared: lastDay % 1000 strips any millisecond part the end-of-day
    // value carries.
    assertEquals(millis(2030, 1, 31, 23, 59, 59), lastDay - lastDay % 1000);
    // the records' pickup deadline ("24:00" stays on that day) and departure
    assertEquals(millis(2030, 3, 9, 23, 59, 0) / 60000, DateTimeUtils.toDeadlineMillis("2030/03/09", "24:00") / 60000);
    assertEquals(millis(2030, 3, 11, 9, 40, 0) / 60000, DateTimeUtils.toDeadlineMillis("2030-03-11", "09:40") / 60000);
    // the confirm screens' one-hour rule
    assertEquals(millis(2030, 3, 10, 8, 30, 0) / 60000, DateTimeUtils.parseDateTimeMillis("20300310", "08:30") / 60000);
    // the ticket's pickup deadline row
    assertEquals("(週六)", DateTimeUtils.formatWeekdayParen("2030/03/09"));
  }

  @Test
  public void theSearchAsksForTheChosenTimeInUtc() {
    // Taipei is UTC+8, so 09:40 there becomes 01:40Z.
    assertEquals("2030-03-11T01:40:00.000Z", DateFormatUtils.toUtcIsoTimestamp("20300311", "09", "40"));
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo")); // a phone set east of Taipei asks for the same time
    // Read in the device's zone it would be 00:40Z; it stays 01:40Z, so the chosen time is taken
    // as Taipei time.
    assertEquals("2030-03-11T01:40:00.000Z", DateFormatUtils.toUtcIsoTimestamp("20300311", "09", "40"));
  }

  @Test
  public void aBookingsTimesBecomeTheTicketsTexts() {
    // ExpirationTime: the payment deadline and the pickup deadline's date and time
    assertEquals("2030/03/10(週日) 23:59", DateFormatUtils.toSlashDateTimeWeekday("2030-03-10 23:59"));
    // toSlashDate and toTimeOnly split the same "yyyy-MM-dd HH:mm" string into its date and its
    // time.
    assertEquals("2030/03/10", DateFormatUtils.toSlashDate("2030-03-10 23:59"));
    assertEquals("23:59", DateFormatUtils.toTimeOnly("2030-03-10 23:59"));
    // SchTime: the departure text; the schedule date and time in the order id
    assertEquals("2030/03/11 09:40", DateFormatUtils.normalizeDateSeparators("2030-03-11 09:40"));
    assertEquals("20300311", DateFormatUtils.toCompactDate("2030-03-11"));
    assertEquals("0940", DateFormatUtils.removeColons("09:40"));
  }

  @Test
  public void anUnreadableTimeIsShownAsSent() {
    // Text that does not parse comes back unchanged from toSlashDateTimeWeekday but as an empty
    // string from toSlashDate.
    assertEquals("明天", DateFormatUtils.toSlashDateTimeWeekday("明天"));
    assertEquals("", DateFormatUtils.toSlashDate("明天"));
  }
}
