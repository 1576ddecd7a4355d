/*
 * Because the month is zero-based, March arrives as 2, alongside the weekday text.
 */
package callback;

/** DateListDialog's pick: year, zero-based month, day of month and weekday name. */
public interface DatePickedCallback {
  void onDatePicked(int year, int month, int day, String dayOfWeek);
}
