package com.jj.twbus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import app.booking.model.BookingOrder;
import app.booking.model.StationDirectory;
import app.bus.ticket.BookingInfo;
import app.bus.ticket.OrderRecorder;
import app.bus.ticket.UserInfo;
import app.bus.ticket.UserTable;
import com.jj.twbus.Firebase.BusConfigManager;
import com.jj.twbus.HomeActivity;
import com.jj.twbus.R;
import com.jj.twbus.testing.AppFlow;
import com.jj.twbus.testing.Browser;
import com.jj.twbus.testing.MainLooper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sites.BookingSites;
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
  private static final TimeZone ZONE = TimeZone.getDefault();
  private final Application app = AppFlow.app();
  private long lastTap;

  @Before
  public void setUp() throws Exception {
    BookingSites.startForApp();
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
  }

  @After
  public void tearDown() {
    TimeZone.setDefault(ZONE);
  }

  @Test
  public void theFormTakesEachChoiceAndRestoresThemOnTheNextLaunch() {
    OrderViewActivityUBusV2 form = openForm();
    assertEquals(View.VISIBLE, form.findViewById(R.id.ruleListView).getVisibility());
    form.findViewById(R.id.naviRightBtn).performClick(); // the rules read
    assertEquals(View.GONE, form.findViewById(R.id.ruleListView).getVisibility());
    assertEquals(View.INVISIBLE, form.findViewById(R.id.naviRightBtn).getVisibility()); // one way only
    assertEquals(5, rows(form).getAdapter().getCount());

    pickUser(form, "F123456789");
    pickStations(form, 1, 0); // 台北轉運站, then 台中區 東勢站
    pickTickets(form, 1, 1);
    tapRow(form, 3);
    ListView days = dialog(form, "datePicker").findViewById(R.id.dateListListView);
    assertEquals(BusConfigManager.ubusBookingDateLimitDays, days.getAdapter().getCount()); // today on, to the UBus limit
    AppFlow.clickRow(days, 2);
    pickTime(form, 8, 30);

    form.finish();
    OrderViewActivityUBusV2 again = openForm();
    assertEquals(View.GONE, again.findViewById(R.id.ruleListView).getVisibility());
    assertEquals("王小明", rowText(again, 0));
    assertEquals("台北轉運站 -> 東勢站", rowText(again, 1));
    assertEquals(app.getString(R.string.ticketAdultTitle) + "1 " + app.getString(R.string.ticketChildTitle) + "1", rowText(again, 2));
    assertTrue(rowText(again, 3).startsWith(String.format(Locale.ROOT, "%tY/%<tm/%<td", day(2))));
    assertEquals("08 : 30", rowText(again, 4));
    BookingOrder order = again.orderData;
    assertEquals(Arrays.asList("01", "046002", "02", StationDirectory.getStationCode("東勢站")),
        Arrays.asList(order.uRoute.ridingAreaCode, order.uRoute.ridingStationCode, order.uRoute.dismountAreaCode, order.uRoute.dismountStationCode));
    assertEquals(yyyyMMdd(day(2)), order.tripInfo.date);
    assertEquals(2, order.ticketCount.uBusTotal);
  }

  @Test
  public void searchListsTheBusesFromTheChosenTime() {
    OrderViewActivityUBusV2 form = fillForm("S123456789", 1, 0, 1, 21, 0);
    BusListViewActivityUBusV2 buses = search(form);
    ListView list = buses.findViewById(R.id.buslistListView);
    assertEquals(1 + 6, list.getAdapter().getCount()); // the header, then 21:00 to 23:30
    View first = list.getAdapter().getView(1, null, list);
    assertEquals("21:00", ((TextView) first.findViewById(R.id.uBusTimeTextView)).getText().toString());
    assertTrue(((TextView) first.findViewById(R.id.uBusRemaingingSeatsTextView)).getText().toString().contains("28"));
  }

  @Test
  public void noBusWithAFreeSeatShowsItsMessage() {
    String[] everySeat = new String[28];
    for (int i = 0; i < 28; i++) everySeat[i] = String.valueOf(i + 1);
    anotherPersonBooks("N987654321", day(1), 23, 30, everySeat); // the last bus of the day is full
    OrderViewActivityUBusV2 form = fillForm("N123456789", 1, 0, 1, 23, 30);
    form.findViewById(R.id.nextBtn).performClick();
    MainLooper.idleUntil(() -> form.getFragmentManager().findFragmentByTag("errorDialog") != null, 10000);
    assertEquals(app.getString(R.string.msgBusesWithoutSeatError), shadowOf(AppFlow.platformDialog(form, "errorDialog")).getMessage().toString());
    assertNull(shadowOf(app).peekNextStartedActivity());
  }

  @Test
  public void aBusOpensItsSeatsWithTakenOnesDisabledAndTakesSeatsUpToTheTickets() {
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
    ConfirmViewActivityUBusV2 confirm = toConfirm(openFirstBus(fillForm("A123456789", 1, 1, 1, 8, 0)), "1", "2");
    assertEquals("台北轉運站   ->   科技生活館站(竹科站)", text(confirm, R.id.confirmFromToText));

    confirm.findViewById(R.id.confirmOKButton).performClick();
    MainLooper.idleUntil(() -> started(TicketViewActivity.class), 10000);
    TicketViewActivity ticket = follow(TicketViewActivity.class);
    ListView rows = ticket.findViewById(R.id.ticketListView);
    String date = String.format(Locale.ROOT, "%tY/%<tm/%<td", day(1));
    assertEquals(date + " 08:00", rowContent(rows, 0, R.id.ticketBaseRowContentTextView));
    assertEquals("台北轉運站-科技生活館站(竹科站)", rowContent(rows, 1, R.id.ticketContentTextView));
    View seatRows = rows.getAdapter().getView(2, null, rows);
    assertEquals(Arrays.asList("全票", "1", "150"), seatRow(seatRows.findViewById(R.id.ubusSeatRow1TextView)));
    assertEquals(Arrays.asList("半票", "2", "75"), seatRow(seatRows.findViewById(R.id.ubusSeatRow2TextView)));
    assertEquals("225", rowContent(rows, 3, R.id.ticketBaseRowContentTextView));
    assertTrue(rowContent(rows, 6, R.id.ticketBaseRowContentTextView).contains(date + "(" + weekday(day(1)) + ") 07:30"));

    List<?> records = new OrderRecorder(app).loadAll();
    assertEquals(1, records.size());
    BookingInfo record = (BookingInfo) records.get(0);
    assertEquals("UBus", record.getBusType());
    assertEquals("A123456789", record.getOrigin());
    assertEquals("1_,_2", record.getSeatData()); // the record joins its lists so
    assertEquals("225", record.getFareType());
  }

  @Test
  public void aDepartureWithinTheHourIsRefused() {
    Calendar next = Calendar.getInstance();
    next.add(Calendar.MINUTE, 30 - next.get(Calendar.MINUTE) % 30); // the next bus leaves then
    int days = next.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR) ? 0 : 1;
    OrderViewActivityUBusV2 form = fillForm("H123456789", 1, 0, days, next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE));
    ConfirmViewActivityUBusV2 confirm = toConfirm(openFirstBus(form), "1");
    confirm.findViewById(R.id.confirmOKButton).performClick();
    AlertDialog refused = AppFlow.platformDialog(confirm, "errorDialog");
    assertEquals(app.getString(R.string.msgBookInOneHour), shadowOf(refused).getMessage().toString());
    AppFlow.idle();
    assertNull(shadowOf(app).peekNextStartedActivity());
  }

  @Test
  public void aSeatTakenMeanwhileShowsSeatSoldOut() {
    ConfirmViewActivityUBusV2 confirm = toConfirm(openFirstBus(fillForm("E123456789", 1, 0, 1, 10, 0)), "1");
    anotherPersonBooks("E987654321", day(1), 10, 0, "1");
    confirm.findViewById(R.id.confirmOKButton).performClick();
    MainLooper.idleUntil(() -> confirm.getFragmentManager().findFragmentByTag("errorDialog") != null, 10000);
    assertEquals(app.getString(R.string.msgSendSeatSoldOut), shadowOf(AppFlow.platformDialog(confirm, "errorDialog")).getMessage().toString());
    assertTrue(new OrderRecorder(app).loadAll().isEmpty());
  }

  @Test
  public void theLimitOfOpenBookingsShowsItsMessage() {
    for (String seat : new String[] {"1", "2", "3"}) anotherPersonBooks("L123456789", day(1), 11, 0, seat);
    ConfirmViewActivityUBusV2 confirm = toConfirm(openFirstBus(fillForm("L123456789", 1, 0, 1, 11, 0)), "4");
    confirm.findViewById(R.id.confirmOKButton).performClick();
    MainLooper.idleUntil(() -> confirm.getFragmentManager().findFragmentByTag("errorDialog") != null, 10000);
    assertEquals(app.getString(R.string.msgMeetMaxBookingLimit), shadowOf(AppFlow.platformDialog(confirm, "errorDialog")).getMessage().toString());
    assertTrue(new OrderRecorder(app).loadAll().isEmpty());
  }

  // ---- the screens, as a person uses them

  /** Home's UBus row opens the booking form. */
  private OrderViewActivityUBusV2 openForm() {
    HomeActivity home = AppFlow.startApp().get();
    AppFlow.clickRow(home.findViewById(R.id.homeListView), 1);
    return AppFlow.next(OrderViewActivityUBusV2.class).get();
  }

  /** The form with the rules read and each choice made; the stations are the dialog's first ones. */
  OrderViewActivityUBusV2 fillForm(String id, int adults, int children, int daysAhead, int hour, int minute) {
    OrderViewActivityUBusV2 form = openForm();
    form.findViewById(R.id.naviRightBtn).performClick();
    pickUser(form, id);
    pickStations(form, 0, 0);
    pickTickets(form, adults, children);
    pickDay(form, daysAhead);
    pickTime(form, hour, minute);
    return form;
  }

  /** The form takes one tap each half second (it ignores quicker ones); a person is that slow. */
  private void tapRow(OrderViewActivityUBusV2 form, int row) {
    long wait = lastTap + 510 - System.currentTimeMillis();
    try {
      if (wait > 0) Thread.sleep(wait); // real time: the form reads the wall clock
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    AppFlow.clickRow(rows(form), row);
    lastTap = System.currentTimeMillis();
  }

  private static ListView rows(Activity form) {
    return form.findViewById(R.id.orderViewListView);
  }

  private static String rowText(Activity form, int row) {
    return ((TextView) rows(form).getChildAt(row).findViewById(R.id.middleTextView)).getText().toString();
  }

  /** A saved passenger, picked on the passengers screen the user row opens. */
  private void pickUser(OrderViewActivityUBusV2 form, String id) {
    UserInfo user = new UserInfo();
    user.setUserName("王小明");
    user.setUserId(id);
    user.setUserMobile("0912345678");
    user.setTicketNumber("0912345678");
    new UserTable(app).insert(user);
    tapRow(form, 0);
    Intent asked = AppFlow.nextIntent(UserViewActivity.class);
    UserViewActivity users = Robolectric.buildActivity(UserViewActivity.class, asked).setup().get();
    AppFlow.clickRow(users.findViewById(R.id.userListView), 0);
    shadowOf(form).receiveResult(asked, shadowOf(users).getResultCode(), shadowOf(users).getResultIntent());
    AppFlow.idle();
  }

  /** The station dialog: the first boarding area and station, then the alighting area and station. */
  private void pickStations(OrderViewActivityUBusV2 form, int alightingArea, int alightingStation) {
    tapRow(form, 1);
    Dialog dialog = dialog(form, "uBusStationPicker");
    dialog.findViewById(R.id.uBusStationPickerOKBtn).performClick();
    AppFlow.idle();
    turnWheel(dialog.findViewById(R.id.uBusToStationPicker), 0, alightingArea);
    turnWheel(dialog.findViewById(R.id.uBusToStationPicker), 1, alightingStation);
    dialog.findViewById(R.id.uBusStationPickerOKBtn).performClick();
    AppFlow.idle();
  }

  private void pickTickets(OrderViewActivityUBusV2 form, int adults, int children) {
    tapRow(form, 2);
    Dialog dialog = dialog(form, "ticketTypePicker");
    ListView kinds = dialog.findViewById(R.id.ticketTypeList);
    for (int i = 0; i < adults; i++) row(kinds, 0).findViewById(R.id.tktTypeAdd).performClick();
    for (int i = 0; i < children; i++) row(kinds, 1).findViewById(R.id.tktTypeAdd).performClick();
    dialog.findViewById(R.id.ticketTypeOKBtn).performClick();
    AppFlow.idle();
  }

  private void pickDay(OrderViewActivityUBusV2 form, int daysAhead) {
    tapRow(form, 3);
    AppFlow.clickRow(dialog(form, "datePicker").findViewById(R.id.dateListListView), daysAhead);
  }

  private void pickTime(OrderViewActivityUBusV2 form, int hour, int minute) {
    tapRow(form, 4);
    Dialog dialog = dialog(form, "KBusTimeDialog");
    ((NumberPicker) dialog.findViewById(R.id.hourPicker)).setValue(hour);
    ((NumberPicker) dialog.findViewById(R.id.minPicker)).setValue(minute / 30);
    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppFlow.idle();
  }

  /** Next: the booking page, then the buses; Done opens the bus list. */
  private BusListViewActivityUBusV2 search(OrderViewActivityUBusV2 form) {
    form.findViewById(R.id.nextBtn).performClick();
    MainLooper.idleUntil(() -> started(BusListViewActivityUBusV2.class), 10000);
    return follow(BusListViewActivityUBusV2.class);
  }

  /** The first bus of the list opens its seat map. */
  BusSeatViewActivityUBusV2 openFirstBus(OrderViewActivityUBusV2 form) {
    BusListViewActivityUBusV2 buses = search(form);
    AppFlow.clickRow(buses.findViewById(R.id.buslistListView), 1);
    MainLooper.idleUntil(() -> started(BusSeatViewActivityUBusV2.class), 10000);
    return follow(BusSeatViewActivityUBusV2.class);
  }

  ConfirmViewActivityUBusV2 toConfirm(BusSeatViewActivityUBusV2 seats, String... numbers) {
    for (String number : numbers) seat(seats, number).performClick();
    seats.findViewById(R.id.naviRightBtn).performClick();
    return follow(ConfirmViewActivityUBusV2.class);
  }

  private static View seat(Activity seats, String number) {
    View seat = AppFlow.findByText(seats.findViewById(R.id.seatListListView), number);
    if (seat == null) throw new AssertionError("no seat " + number);
    return seat;
  }

  boolean started(Class<? extends Activity> screen) {
    Intent next = shadowOf(app).peekNextStartedActivity();
    return next != null && next.getComponent().getClassName().equals(screen.getName());
  }

  /** The screen the app started last, from its intent as the system hands it over (parceled). */
  private static <T extends Activity> T follow(Class<T> screen) {
    Parcel parcel = Parcel.obtain();
    AppFlow.nextIntent(screen).writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    Intent delivered = Intent.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    delivered.setExtrasClassLoader(screen.getClassLoader());
    T activity = Robolectric.buildActivity(screen, delivered).setup().get();
    AppFlow.idle();
    return activity;
  }

  private static Dialog dialog(FragmentActivity activity, String tag) {
    AppFlow.idle();
    return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
  }

  private static View row(ListView list, int position) {
    View row = list.getChildAt(position - list.getFirstVisiblePosition());
    return row != null ? row : list.getAdapter().getView(position, null, list);
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static String rowContent(ListView rows, int position, int id) {
    return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(id)).getText().toString();
  }

  private static List<String> seatRow(View row) {
    return Arrays.asList(((TextView) row.findViewById(R.id.ubusSeatTypeTextView)).getText().toString(),
        ((TextView) row.findViewById(R.id.ubusSeatNumberTextView)).getText().toString(),
        ((TextView) row.findViewById(R.id.ubusSeatPriceTextView)).getText().toString());
  }

  /** Turns one of the two wheels the station picker puts in its container, as a finger does. */
  private static void turnWheel(View container, int wheel, int value) {
    NumberPicker picker = (NumberPicker) ((android.view.ViewGroup) container).getChildAt(wheel);
    int old = picker.getValue();
    picker.setValue(value);
    if (old != value) shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
  }

  // ---- another person on the site

  /**
   * Another person books seats on the first bus from the given time on the form's first route
   * (台北轉運站 to 科技生活館站), through the app's own client as their phone would.
   */
  private void anotherPersonBooks(String id, Calendar day, int hour, int minute, String... seats) {
    String from = StationDirectory.getStationName(0, 0);
    BookingOrder order = new BookingOrder();
    order.uRoute.ridingAreaCode = StationDirectory.getDistrictCode((String) StationDirectory.getDistricts().get(0));
    order.uRoute.ridingStationCode = StationDirectory.getStationCode(from);
    order.uRoute.dismountAreaCode = StationDirectory.getDistrictCode((String) StationDirectory.getStationDistricts(from).get(0));
    order.uRoute.dismountStationCode = StationDirectory.getStationCode(StationDirectory.getRouteStation(from, 0, 0));
    order.tripInfo.date = yyyyMMdd(day);
    order.tripInfo.hour = String.format(Locale.ROOT, "%02d", hour);
    order.tripInfo.minute = String.format(Locale.ROOT, "%02d", minute);
    order.details.detailTwo = id;
    order.details.detailFive = "0987654321";
    order.ticketCount.adultCount = seats.length;
    order.departSeats = new ArrayList<>(Arrays.asList(seats));
    BookingManager client = BookingManager.getInstance(app);
    client.listener = done -> {}; // Done is set only with a listener
    order.status = null;
    client.openBookingPage(app, order);
    awaitDone(order);
    order.schedule = order.departSchedules.get(0);
    client.selectBus(order);
    awaitDone(order);
    client.selectSeat(order);
    awaitDone(order);
  }

  private static void awaitDone(BookingOrder order) {
    MainLooper.idleUntil(() -> order.status == BookingStatus.CloudManagerStatusDone, 10000);
  }

  private static Calendar day(int daysAhead) {
    Calendar day = Calendar.getInstance();
    day.add(Calendar.DATE, daysAhead);
    return day;
  }

  private static String yyyyMMdd(Calendar day) {
    return String.format(Locale.ROOT, "%tY%<tm%<td", day);
  }

  private static String weekday(Calendar day) {
    return day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.TAIWAN);
  }
}
