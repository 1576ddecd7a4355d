/*
 * Books UBus trips end to end through the app's activities. UBusFlow and KingBusFlow tap through
 * the screens, and UBusMemory.SHARED plays the booking site. The tests cover the form keeping its
 * choices, the bus list, a full last bus, seat picking, and a full booking with its ticket and
 * saved record. They also cover the site's refusals: a departure within the hour, a seat taken
 * meanwhile, and the open-booking limit. anotherPersonBooks places other IDs' bookings on the site
 * through BookingManager before or during a flow, so the app's screens meet them. Dates come from
 * day(n), counted from the current clock.
 */
package com.jj.twbus.activity;

import static com.jj.twbus.activity.KingBusFlow.dialog;
import static com.jj.twbus.activity.KingBusFlow.formFromHome;
import static com.jj.twbus.activity.KingBusFlow.pickTickets;
import static com.jj.twbus.activity.KingBusFlow.rowText;
import static com.jj.twbus.activity.KingBusFlow.tapRow;
import static com.jj.twbus.activity.UBusFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import app.booking.model.BookingOrder;
import app.booking.model.StationDirectory;
import app.bus.ticket.BookingInfo;
import app.bus.ticket.OrderRecorder;
import com.jj.twbus.Firebase.BusConfigManager;
import com.jj.twbus.R;
import com.jj.twbus.testing.AppFlow;
import com.jj.twbus.testing.Browser;
import com.jj.twbus.testing.MainLooper;
import com.jj.twbus.testing.SitesInTaiwan;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sites.UBusMemory;
import ticket.booking.BookingManager;
import ticket.booking.BookingStatus;

/**
 * A UBus booking through the app's screens from Home's UBus row, against the stand-in of the UBus
 * booking site. The phone is in Taiwan (its clock zone is Taipei's). Each test books on its own
 * bus and under its own ID, since the site keeps its buses and bookings while the JVM runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Browser.class)
public class UBusBookingTest {
  /**
   * Applied around every test of this class.
   */
  @Rule public final SitesInTaiwan sites = new SitesInTaiwan();
  private final Application app = AppFlow.app();

  @Test
  public void theFormTakesEachChoiceAndRestoresThemOnTheNextLaunch() {
    // formFromHome(1) opens the form from Home's row 1 with its rules list showing. The right
    // button hides the list, leaving five rows: user 0, stations 1, tickets 2, date 3, time 4. The
    // helpers below tap those positions.
    OrderViewActivityUBusV2 form = formFromHome(1);
    assertEquals(View.VISIBLE, form.findViewById(R.id.ruleListView).getVisibility());
    form.findViewById(R.id.naviRightBtn).performClick(); // the rules read
    assertEquals(View.GONE, form.findViewById(R.id.ruleListView).getVisibility());
    assertEquals(View.INVISIBLE, form.findViewById(R.id.naviRightBtn).getVisibility()); // one way only
    assertEquals(5, ((ListView) form.findViewById(R.id.orderViewListView)).getAdapter().getCount());

    pickUser(form, "F123456789");
    pickStations(form, 1, 0); // 台北轉運站, then 台中區 東勢站
    pickTickets(form, 1, 1);
    tapRow(form, 3);
    ListView days = dialog(form, "datePicker").findViewById(R.id.dateListListView);
    // Clicking position 2 of the date list picks the day two days ahead, which is why the relaunch
    // checks compare against day(2).
    assertEquals(BusConfigManager.ubusBookingDateLimitDays, days.getAdapter().getCount()); // today on, to the UBus limit
    AppFlow.clickRow(days, 2);
    pickTime(form, 8, 30);

    // Finishing and reopening the form checks that each choice is kept. The rules stay hidden, and
    // both the rows and orderData come back with the values picked above.
    form.finish();
    OrderViewActivityUBusV2 again = formFromHome(1);
    assertEquals(View.GONE, again.findViewById(R.id.ruleListView).getVisibility());
    assertEquals("王小明", rowText(again, 0));
    assertEquals("台北轉運站 -> 東勢站", rowText(again, 1));
    assertEquals(app.getString(R.string.ticketAdultTitle) + "1 " + app.getString(R.string.ticketChildTitle) + "1", rowText(again, 2));
    assertTrue(rowText(again, 3).startsWith(String.format(Locale.ROOT, "%tY/%<tm/%<td", day(2))));
    assertEquals("08 : 30", rowText(again, 4));
    BookingOrder order = again.orderData;
    // The riding codes are fixed strings, while the alighting station code is looked up by name
    // through StationDirectory.
    assertEquals(Arrays.asList("01", "046002", "02", StationDirectory.getStationCode("東勢站")),
        Arrays.asList(order.uRoute.ridingAreaCode, order.uRoute.ridingStationCode, order.uRoute.dismountAreaCode, order.uRoute.dismountStationCode));
    assertEquals(yyyyMMdd(day(2)), order.tripInfo.date);
    // One adult plus one child gives a uBusTotal of 2.
    assertEquals(2, order.ticketCount.uBusTotal);

    // The four-argument pickStations also moves the boarding station to index 3 of the first area.
    // Only the alighting codes are then checked against the names the row shows.
    pickStations(again, 3, 1, 0); // 新店站, then its second area (嘉南區) and its first stop
    assertEquals("新店站 -> 嘉義北港路站", rowText(again, 1));
    assertEquals(Arrays.asList("05", StationDirectory.getStationCode("嘉義北港路站")),
        Arrays.asList(again.orderData.uRoute.dismountAreaCode, again.orderData.uRoute.dismountStationCode));
  }

  @Test
  public void searchListsTheBusesFromTheChosenTime() {
    // ID, 1 adult, 0 children, tomorrow, 21:00.
    OrderViewActivityUBusV2 form = fillForm("S123456789", 1, 0, 1, 21, 0);
    BusListViewActivityUBusV2 buses = openBusList(form);
    ListView list = buses.findViewById(R.id.buslistListView);
    // Half-hour buses from 21:00 to 23:30 make six rows.
    assertEquals(1 + 6, list.getAdapter().getCount()); // the header, then 21:00 to 23:30
    View first = list.getAdapter().getView(1, null, list);
    assertEquals("21:00", ((TextView) first.findViewById(R.id.uBusTimeTextView)).getText().toString());
    // An unbooked bus shows 28 seats left, the seat count the full-bus test fills.
    assertTrue(((TextView) first.findViewById(R.id.uBusRemaingingSeatsTextView)).getText().toString().contains("28"));
  }

  @Test
  public void noBusWithAFreeSeatShowsItsMessage() {
    // Fills seats 1 to 28 of tomorrow's 23:30 bus under another ID. A search from 23:30 then finds
    // no bus with a free seat, so Next shows the error instead of starting the bus list.
    String[] everySeat = new String[28];
    for (int i = 0; i < 28; i++) everySeat[i] = String.valueOf(i + 1);
    anotherPersonBooks("N987654321", day(1), 23, 30, everySeat); // the last bus of the day is full
    OrderViewActivityUBusV2 form = fillForm("N123456789", 1, 0, 1, 23, 30);
    assertEquals(app.getString(R.string.msgBusesWithoutSeatError), errorOn(form, R.id.nextBtn));
    assertNull(shadowOf(app).peekNextStartedActivity());
  }

  @Test
  public void aBusOpensItsSeatsWithTakenOnesDisabledAndTakesSeatsUpToTheTickets() {
    // Seat 5 is taken first, so the map shows it disabled. With two adults, Done stays disabled
    // after one seat and enables at two. The confirm screen lists the seats each followed by two
    // spaces.
    anotherPersonBooks("T987654321", day(1), 9, 0, "5");
    BusSeatViewActivityUBusV2 seats = openFirstBus(fillForm("T123456789", 2, 0, 1, 9, 0));
    assertFalse(seat(seats, "5").isEnabled());
    View done = seats.findViewById(R.id.naviRightBtn);
    seat(seats, "1").performClick();
    assertFalse(done.isEnabled());
    seat(seats, "2").performClick();
    seat(seats, "3").performClick(); // a third seat for two tickets is not taken
    assertEquals(app.getString(R.string.busSeatSelected) + "(2/2)",
        ((TextView) seats.findViewById(R.id.seatListSelectedSeatCounterTextView)).getText().toString());
    assertTrue(done.isEnabled());
    done.performClick();
    ConfirmViewActivityUBusV2 confirm = follow(ConfirmViewActivityUBusV2.class);
    assertEquals("1  2  ", text(confirm, R.id.confirmSeatNoText));
  }

  @Test
  public void aBookingRunsFromHomeToTheTicketAndIsRecorded() {
    // One adult and one child at 08:00 tomorrow on seats 1 and 2, alighting at the first area's
    // second station. The fares add up as 150 for the adult plus 75 for the child, giving 225 on
    // ticket row 3 and in the record.
    ConfirmViewActivityUBusV2 confirm = toConfirm(openFirstBus(fillForm("A123456789", 1, 1, 1, 8, 0)), "1", "2");
    assertEquals("台北轉運站   ->   科技生活館站(竹科站)", text(confirm, R.id.confirmFromToText));

    confirm.findViewById(R.id.confirmOKButton).performClick();
    // Confirming waits on the site's replies. The main looper is therefore run until
    // TicketViewActivity starts, for at most 10000 ms.
    MainLooper.idleUntil(() -> AppFlow.started(TicketViewActivity.class), 10000);
    TicketViewActivity ticket = follow(TicketViewActivity.class);
    ListView rows = ticket.findViewById(R.id.ticketListView);
    String date = String.format(Locale.ROOT, "%tY/%<tm/%<td", day(1));
    assertEquals(date + " 08:00", rowContent(rows, 0, R.id.ticketBaseRowContentTextView));
    assertEquals("台北轉運站-科技生活館站(竹科站)", rowContent(rows, 1, R.id.ticketContentTextView));
    View seatRows = rows.getAdapter().getView(2, null, rows);
    assertEquals(Arrays.asList("全票", "1", "150"), seatRow(seatRows.findViewById(R.id.ubusSeatRow1TextView)));
    assertEquals(Arrays.asList("半票", "2", "75"), seatRow(seatRows.findViewById(R.id.ubusSeatRow2TextView)));
    assertEquals("225", rowContent(rows, 3, R.id.ticketBaseRowContentTextView));
    // Row 6 holds the trip date, its short weekday in Taiwan's locale, and 07:30, thirty minutes
    // before the 08:00 departure.
    assertTrue(rowContent(rows, 6, R.id.ticketBaseRowContentTextView).contains(date + "(" + weekday(day(1)) + ") 07:30"));

    // Exactly one booking is saved, with brand, booker ID, seats and total fare.
    List<?> records = new OrderRecorder(app).loadAll();
    assertEquals(1, records.size());
    BookingInfo record = (BookingInfo) records.get(0);
    assertEquals("UBus", record.getBrandTag());
    assertEquals("A123456789", record.getBookerId());
    assertEquals("1_,_2", record.getSeatNumbersOutbound()); // the record joins its lists so
    assertEquals("225", record.getTotalFare());
  }

  @Test
  public void aDepartureWithinTheHourIsRefused() {
    Calendar next = Calendar.getInstance();
    // Rounds the clock up to the next half hour. At 14:10, 30 - 10 % 30 = 20 gives 14:30, and at
    // 14:30 a full 30 is added, giving 15:00.
    next.add(Calendar.MINUTE, 30 - next.get(Calendar.MINUTE) % 30); // the next bus leaves then
    // If rounding crossed midnight, the date row must pick tomorrow (1) rather than today (0).
    int days = next.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR) ? 0 : 1;
    OrderViewActivityUBusV2 form = fillForm("H123456789", 1, 0, days, next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE));
    // The rounded time is at most 30 minutes away, so the first bus falls within the hour and OK
    // is refused.
    ConfirmViewActivityUBusV2 confirm = toConfirm(openFirstBus(form), "1");
    assertEquals(app.getString(R.string.msgBookInOneHour), errorOn(confirm, R.id.confirmOKButton));
    // Runs any pending work before checking that no screen was started after the error.
    AppFlow.idle();
    assertNull(shadowOf(app).peekNextStartedActivity());
  }

  @Test
  public void aSeatTakenMeanwhileShowsSeatSoldOut() {
    // Seat 1 is taken by another ID after the seat map was shown but before OK. The site refuses
    // the booking, and nothing is recorded.
    ConfirmViewActivityUBusV2 confirm = toConfirm(openFirstBus(fillForm("E123456789", 2, 0, 1, 10, 0)), "1", "2");
    anotherPersonBooks("E987654321", day(1), 10, 0, "1");
    assertEquals(app.getString(R.string.msgSendSeatSoldOut), errorOn(confirm, R.id.confirmOKButton));
    assertTrue(new OrderRecorder(app).loadAll().isEmpty());

    AppFlow.clickOk(AppFlow.platformDialog(confirm, "errorDialog"));
    // The other booking is found by ID and the ticket number anotherPersonBooks always sets, then
    // its seat 1 is cancelled directly on the site.
    UBusMemory.SHARED.cancel(UBusMemory.SHARED.bookings("E987654321", "0987654321").get(0).bus, 1, "E987654321");
    confirm.findViewById(R.id.confirmOKButton).performClick(); // OK again, the seat free again
    MainLooper.idleUntil(() -> AppFlow.started(TicketViewActivity.class), 10000);
    // The retry from the same confirm screen books both original seats.
    assertEquals("1_,_2", ((BookingInfo) new OrderRecorder(app).loadAll().get(0)).getSeatNumbersOutbound());
  }

  @Test
  public void theLimitOfOpenBookingsShowsItsMessage() {
    // Three open bookings under the same ID, one seat each on the 11:00 bus, come before the app's
    // own attempt for seat 4.
    for (String seat : new String[] {"1", "2", "3"}) anotherPersonBooks("L123456789", day(1), 11, 0, seat);
    ConfirmViewActivityUBusV2 confirm = toConfirm(openFirstBus(fillForm("L123456789", 1, 0, 1, 11, 0)), "4");
    assertEquals(app.getString(R.string.msgMeetMaxBookingLimit), errorOn(confirm, R.id.confirmOKButton));
    assertTrue(new OrderRecorder(app).loadAll().isEmpty());
  }

  /** Taps the button and waits for the error dialog: its message. */
  private static String errorOn(Activity screen, int button) {
    // Waits, for at most 10000 ms, on the platform FragmentManager rather than the support one,
    // since the error dialog is a platform fragment there.
    screen.findViewById(button).performClick();
    MainLooper.idleUntil(() -> screen.getFragmentManager().findFragmentByTag("errorDialog") != null, 10000);
    return shadowOf(AppFlow.platformDialog(screen, "errorDialog")).getMessage().toString();
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * Renders the adapter row at this position and reads one TextView of it by id.
   */
  private static String rowContent(ListView rows, int position, int id) {
    return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(id)).getText().toString();
  }

  /**
   * A ticket seat row as its type, seat number and price, in that order.
   */
  private static List<String> seatRow(View row) {
    return Arrays.asList(((TextView) row.findViewById(R.id.ubusSeatTypeTextView)).getText().toString(),
        ((TextView) row.findViewById(R.id.ubusSeatNumberTextView)).getText().toString(),
        ((TextView) row.findViewById(R.id.ubusSeatPriceTextView)).getText().toString());
  }

  // ---- another person on the site

  /**
   * Another person books seats on the first bus from the given time on the form's first route
   * (台北轉運站 to 科技生活館站), through the app's own client as their phone would.
   */
  private void anotherPersonBooks(String id, Calendar day, int hour, int minute, String... seats) {
    String from = StationDirectory.getStationName(0, 0);
    BookingOrder order = new BookingOrder();
    // Codes are looked up from the directory, so they match what the form's first choices send.
    order.uRoute.ridingAreaCode = StationDirectory.getDistrictCode((String) StationDirectory.getDistricts().get(0));
    order.uRoute.ridingStationCode = StationDirectory.getStationCode(from);
    order.uRoute.dismountAreaCode = StationDirectory.getDistrictCode((String) StationDirectory.getStationDistricts(from).get(0));
    order.uRoute.dismountStationCode = StationDirectory.getStationCode(StationDirectory.getRouteStation(from, 0, 0));
    order.tripInfo.date = yyyyMMdd(day);
    order.tripInfo.hour = String.format(Locale.ROOT, "%02d", hour);
    order.tripInfo.minute = String.format(Locale.ROOT, "%02d", minute);
    order.details.userId = id;
    order.details.ticketNumber = "0987654321";
    order.ticketCount.adultCount = seats.length;
    order.departSeats = new ArrayList<>(Arrays.asList(seats));
    BookingManager client = BookingManager.getInstance(app);
    client.listener = done -> {}; // Done is set only with a listener
    // Cleared before the first call, so the first wait cannot pass on a value left from elsewhere.
    order.status = null;
    // openBookingPage, selectBus and selectSeat each wait for Done before the next runs, since
    // each works on what the previous step put into order.
    client.openBookingPage(app, order);
    awaitDone(order);
    // The first schedule listed is the first bus at or after hour:minute, the one the app's own
    // flow also opens.
    order.schedule = order.departSchedules.get(0);
    client.selectBus(order);
    awaitDone(order);
    client.selectSeat(order);
    awaitDone(order);
  }

  private static void awaitDone(BookingOrder order) {
    // Runs the main looper until the client reports Done, giving up after 10000 ms.
    MainLooper.idleUntil(() -> order.status == BookingStatus.CloudManagerStatusDone, 10000);
  }

  private static Calendar day(int daysAhead) {
    // day(0) is today and day(1) tomorrow, by the default clock and zone.
    Calendar day = Calendar.getInstance();
    day.add(Calendar.DATE, daysAhead);
    return day;
  }

  private static String yyyyMMdd(Calendar day) {
    // Zero-padded year, month and day with no separators, the form tripInfo.date holds.
    return String.format(Locale.ROOT, "%tY%<tm%<td", day);
  }

  private static String weekday(Calendar day) {
    // Short weekday name in Taiwan's locale, as ticket row 6 shows it.
    return day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.TAIWAN);
  }
}
