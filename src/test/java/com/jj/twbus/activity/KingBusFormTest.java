/*
 * Drives the KingBus booking form (OrderViewActivityUBusV2) under Robolectric through its rules
 * list, passenger row, station, ticket, date and time pickers, round-trip toggle and Next button.
 * Each test sets up a passenger or preference state, opens the form through the KingBusFlow
 * helpers and checks two things: the text each row shows and the BookingOrder held in orderData.
 * Several tests open the form a second time to prove that choices are kept between launches. Two
 * tests rebuild the activity with killAndReopen, so the picker dialogs must come back without
 * their static state.
 */
package com.jj.twbus.activity;

import static com.jj.twbus.activity.KingBusFlow.*;
import static com.jj.twbus.testing.AppFlow.app;
import static com.jj.twbus.testing.AppFlow.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;
import app.booking.model.StationData;
import app.bus.ticket.UserInfo;
import app.bus.ticket.UserTable;
import app.fenrafen.ui.StationPickerDialog;
import app.fenrafen.ui.TicketTypeDialog2;
import com.jj.twbus.Firebase.BusConfigManager;
import com.jj.twbus.R;
import com.jj.twbus.testing.AppFlow;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import prefs.AppPreferences;

/** The KingBus booking form: rules, user, stations, tickets, dates, times, round trip, Next. */
@RunWith(RobolectricTestRunner.class)
public class KingBusFormTest {

  @Test
  public void theRulesCoverTheFirstLaunchUntilDone() {
    // On a first launch the rules list covers the form and the order list is invisible; the right
    // navigation button closes the rules.
    OrderViewActivityUBusV2 form = openForm();
    ListView rules = form.findViewById(R.id.ruleListView);
    assertEquals(View.VISIBLE, rules.getVisibility());
    assertTrue(rules.getAdapter().getCount() > 0);
    assertEquals(View.INVISIBLE, form.findViewById(R.id.orderViewListView).getVisibility());

    // Closing the rules shows the order list and keeps the same button visible, since that button
    // later toggles round trip.
    form.findViewById(R.id.naviRightBtn).performClick();
    assertEquals(View.GONE, rules.getVisibility());
    assertEquals(View.VISIBLE, form.findViewById(R.id.orderViewListView).getVisibility());
    assertEquals(View.VISIBLE, form.findViewById(R.id.naviRightBtn).getVisibility());
    // A second form must not show the rules again, so the dismissal outlives this activity
    // instance.
    assertEquals(View.GONE, ((ListView) openForm().findViewById(R.id.ruleListView)).getVisibility());
  }

  @Test
  public void theUserRowTakesThePassengerChosen() throws Exception {
    // A second passenger is stored so that choosing it proves the row follows the pick and not the
    // passenger the form starts on (NAME).
    passenger("A200000001");
    UserInfo other = new UserInfo();
    other.setUserName("林美麗");
    other.setUserId("B200000002");
    other.setUserMobile("0987654321");
    new UserTable(app()).insert(other);
    OrderViewActivityUBusV2 form = openForm();
    assertEquals(NAME, rowText(form, 0));

    tapRow(form, 0);
    // The row starts UserViewActivity for a result. The test runs that activity with the same
    // intent and taps the row showing the other name. It then hands the result code and intent
    // back to the form and idles so the row redraws.
    ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
    UserViewActivity users = start(UserViewActivity.class, pick.intent);
    ListView list = users.findViewById(R.id.userListView);
    tap(list, rowShowing(list, "林美麗"));
    shadowOf(form).receiveResult(pick.intent, shadowOf(users).getResultCode(), shadowOf(users).getResultIntent());
    idle();
    assertEquals("林美麗", rowText(form, 0));
    // Besides the shown name, the chosen passenger's id and mobile are copied into
    // orderData.details.
    assertEquals("B200000002", form.orderData.details.userId);
    assertEquals("0987654321", form.orderData.details.userMobile);
  }

  @Test
  public void eachChoiceIsShownSavedAndRestoredOnTheNextLaunch() throws Exception {
    passenger("A200000003");
    OrderViewActivityUBusV2 form = openForm();
    // A one-way form has 5 rows. After the toggle the round-trip form has 7, with return date and
    // return time as rows 5 and 6, and the title changes.
    assertEquals(5, ((ListView) form.findViewById(R.id.orderViewListView)).getAdapter().getCount());
    form.findViewById(R.id.naviRightBtn).performClick();
    assertEquals(7, ((ListView) form.findViewById(R.id.orderViewListView)).getAdapter().getCount());
    assertEquals(app().getString(R.string.orderkingBusRoundTrip), ((TextView) form.findViewById(R.id.naviTitleText)).getText());
    // Rows run 0 user, 1 stations, 2 tickets, 3 date, 4 time, 5 return date, 6 return time. The
    // picks are station 2 to its stop 1, one adult and one child, a date 3 days ahead at 10:30,
    // and a return 4 days ahead at 18:20.
    pickStations(form, 2, 1);
    pickTickets(form, 1, 1);
    pickDate(form, 3, 3);
    pickTime(form, 4, 10, 30);
    pickDate(form, 5, 4);
    pickTime(form, 6, 18, 20);

    String from = StationData.getStationName(2), to = StationData.getRouteStop(2, 1);
    // The two date rows are read back from the first form instead of being spelled out; every
    // other row is compared with an exact text.
    String[] rows = {NAME, from + " -> " + to, "全票x1 孩童票x1", rowText(form, 3), "10 : 30", rowText(form, 5), "18 : 20"};
    OrderViewActivityUBusV2 again = openForm();
    for (int row = 0; row < rows.length; row++) assertEquals(rows[row], rowText(again, row));
    // The form that made the choices and the reopened one must hold the same order: round trip,
    // station codes looked up from the shown names, 2 tickets, and dates matching day().
    for (BookingOrder order : new BookingOrder[]{form.orderData, again.orderData}) {
      assertTrue(order.isRoundTrip);
      assertEquals(StationData.getStationCode(from), order.kRoute.fromStationCode);
      assertEquals(StationData.getStationCode(to), order.kRoute.toStationCode);
      assertEquals(2, order.ticketCount.kBusTotal);
      assertEquals(day(3), order.tripInfo.date);
      assertEquals("10", order.tripInfo.hour);
      assertEquals("30", order.tripInfo.minute);
      assertEquals(day(4), order.returnTrip.date);
      assertEquals("18", order.returnTrip.hour);
      assertEquals("20", order.returnTrip.minute);
    }
    // Toggling round trip off on the restored form drops back to 5 rows and clears isRoundTrip.
    again.findViewById(R.id.naviRightBtn).performClick();
    assertFalse(again.orderData.isRoundTrip);
    assertEquals(5, ((ListView) again.findViewById(R.id.orderViewListView)).getAdapter().getCount());
  }

  /**
   * Calendar.add rolls the month and year over, so one day past a month's last day gives the 1st
   * of the next month, formatted as yyyy/MM/dd in the default time zone.
   */
  private static String day(int daysAhead) {
    Calendar day = Calendar.getInstance();
    day.add(Calendar.DAY_OF_MONTH, daysAhead);
    return String.format("%1$tY/%1$tm/%1$td", day);
  }

  @Test
  public void ticketsAreAdultsAndChildrenAtMostFour() throws Exception {
    passenger("A200000004");
    OrderViewActivityUBusV2 form = openForm();
    // Five adults and one child are asked for, but the total stops at 4: the form keeps 4 adults
    // and drops the child.
    pickTickets(form, 5, 1);
    assertEquals("全票x4", rowText(form, 2));
    assertEquals(4, form.orderData.ticketCount.kBusTotal);
    assertEquals(0, form.orderData.ticketCount.childCount);
  }

  @Test
  public void aFormPausedAndResumedStillOpensItsPickers() throws Exception {
    passenger("A200000006");
    // Pausing and then resuming the form must leave its pickers working on the resumed instance.
    OrderViewActivityUBusV2 form = Robolectric.buildActivity(OrderViewActivityUBusV2.class,
        new Intent(app(), OrderViewActivityUBusV2.class).putExtra("BusType", BusBrand.BusTypeKingBus))
        .setup().pause().resume().get(); // partly covered, then in front again
    pickTickets(form, 1, 0);
    assertEquals("全票x1", rowText(form, 2));
  }

  @Test
  public void thePickersComeBackAfterTheAppWasKilledBehindThem() throws Exception {
    passenger("A200000007");
    Intent intent = new Intent(app(), OrderViewActivityUBusV2.class).putExtra("BusType", BusBrand.BusTypeKingBus);
    ActivityController<OrderViewActivityUBusV2> form = Robolectric.buildActivity(OrderViewActivityUBusV2.class, intent).setup();
    // The station indexes are stored before the picker opens; after the rebuild, the restored
    // picker's OK must yield exactly station 2 to stop 1.
    AppPreferences.getPreferences(app()).edit().putInt("KBUS_FROM_STATION_IDX", 2).putInt("KBUS_TO_STATION_IDX", 1).commit();
    tapRow(form.get(), 1);
    // killAndReopen clears the listed dialog classes' statics, so the dialog found by tag
    // afterwards must work from its saved state alone.
    form = AppFlow.killAndReopen(form, StationPickerDialog.class, TicketTypeDialog2.class); // the pickers' statics go with the app
    clickPositive(dialog(form.get(), "kBusStationPicker"));
    assertEquals(StationData.getStationName(2) + " -> " + StationData.getRouteStop(2, 1), rowText(form.get(), 1));

    tapRow(form.get(), 2);
    ListView types = dialog(form.get(), "ticketTypePicker").findViewById(R.id.ticketTypeList);
    // One adult and one child are added in the open picker before the kill; the restored picker's
    // OK must keep both counts.
    row(types, 0).findViewById(R.id.tktTypeAdd).performClick();
    row(types, 1).findViewById(R.id.tktTypeAdd).performClick();
    form = AppFlow.killAndReopen(form, StationPickerDialog.class, TicketTypeDialog2.class); // the pickers' statics go with the app
    dialog(form.get(), "ticketTypePicker").findViewById(R.id.ticketTypeOKBtn).performClick();
    idle();
    assertEquals("全票x1 孩童票x1", rowText(form.get(), 2));
  }

  @Test
  public void theDatesRunFromTodayToTheBookingLimit() throws Exception {
    passenger("A200000005");
    OrderViewActivityUBusV2 form = openForm();
    tapRow(form, 3);
    // The date list starts today and has kbusBookingDateLimitDays rows, so a limit of 30 gives
    // rows 0 to 29 and the last row is 29 days ahead.
    ListView dates = dialog(form, "datePicker").findViewById(R.id.dateListListView);
    int last = BusConfigManager.kbusBookingDateLimitDays - 1;
    assertEquals(last + 1, dates.getCount());
    tap(dates, last);
    assertEquals(day(last), form.orderData.tripInfo.date);
  }

  @Test
  public void aDateThatHasPassedShowsThePromptWhenTheRowsAreDrawnAgain() throws Exception {
    passenger("A200000006");
    TimeZone zone = TimeZone.getDefault();
    try {
      // The date is picked with "today" in UTC-11. Switching to UTC+14 puts the same instant 25
      // hours later on the clock, so the picked date now lies in the past.
      TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Pago_Pago"));
      OrderViewActivityUBusV2 form = openForm();
      pickDate(form, 3, 0);
      // The row's first ten characters are the date in day()'s format; more text may follow it.
      assertEquals(day(0), rowText(form, 3).substring(0, 10));
      TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati")); // the form left open past midnight
      form.findViewById(R.id.naviRightBtn).performClick(); // round trip: the rows drawn again
      idle();
      // Redrawing the rows blanks the passed date, and an empty text leaves the row showing its
      // prompt.
      assertEquals("", rowText(form, 3));
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void nextWithRowsLeftEmptySaysWhich() throws Exception {
    // With the first launch marked done the rules are skipped, so the right button switches
    // straight to round trip. No passenger is set, so every row starts empty.
    AppPreferences.getPreferences(app()).edit().putBoolean("IS_KBUS_FIRST_TIME_START", false).commit();
    OrderViewActivityUBusV2 form = openForm();
    form.findViewById(R.id.naviRightBtn).performClick();
    pressNext(form);
    idle();
    TextView message = form.findViewById(R.id.msgView);
    // The message names every empty row in a fixed order, user first and the return pair last. No
    // dialog opens and no next activity starts.
    assertEquals("user,date,stations,tickets,time,return date,return time should be completed", message.getText().toString());
    assertNull(ShadowDialog.getLatestDialog());
    assertNull(shadowOf(form).getNextStartedActivity());
  }
}
