/*
 * Test steps that drive the booking screens as a user would and read back what they show, run
 * against the in-memory KingBus site in KingBusMemory.SHARED. Each step ends with the Intent the
 * current activity started. start builds the next activity from that intent with Robolectric and
 * idles the main looper, so a test chains the form, bus list, seat map, confirm and ticket
 * screens. Waiting goes through awaitNext, which stops at either a started activity or the
 * errorDialog fragment. Row taps on the forms share the static lastTap, so they are spaced by the
 * wall clock across every test in the JVM.
 */
package com.jj.twbus.activity;

import static com.jj.twbus.testing.AppFlow.app;
import static com.jj.twbus.testing.AppFlow.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;
import app.booking.model.BusSchedule;
import app.booking.model.BusType;
import app.bus.ticket.UserInfo;
import app.bus.ticket.UserTable;
import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.jj.twbus.R;
import com.jj.twbus.testing.AppFlow;
import com.jj.twbus.testing.MainLooper;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.robolectric.Robolectric;
import prefs.AppPreferences;
import sites.BookingSites;
import sites.KingBusMemory;
import ticket.booking.HttpClientManager;

/**
 * Drives the KingBus booking screens the way a user does, against the booking sites' stand-in:
 * each step starts the next screen with the intent the previous one sent. The steps the other
 * flows (UBusFlow, OlderFlow, RecordsFlow) take too are here.
 */
final class KingBusFlow {
  private KingBusFlow() {}

  /**
   * Every saved passenger gets this name and mobile number, and the tests compare the screens
   * against them.
   */
  static final String NAME = "王小明", MOBILE = "0912345678";

  /**
   * Wall-clock time of the last form-row tap. It starts at zero, so the first tap never waits.
   */
  private static long lastTap;

  /** Saves a passenger with this ID and ticket number; its row. */
  static long savePassenger(String id, String ticketNumber) {
    UserInfo user = new UserInfo();
    user.setUserName(NAME);
    user.setUserId(id);
    user.setUserMobile(MOBILE);
    user.setTicketNumber(ticketNumber);
    // Returns the database row id, which is the value DEFAULT_USER stores.
    return new UserTable(app()).insert(user).getRowId();
  }

  /** Starts the stand-in and saves a passenger (the default user) with this ID; rules seen. */
  static void passenger(String id) throws Exception {
    BookingSites.startForApp();
    // The passenger becomes the default user with an empty ticket number, and the KBUS first-start
    // flag is cleared.
    AppPreferences.getPreferences(app()).edit().putLong("DEFAULT_USER", savePassenger(id, ""))
        .putBoolean("IS_KBUS_FIRST_TIME_START", false).commit();
  }

  /** Home's row (0 KingBus, 1 UBus) opens the booking form. */
  static OrderViewActivityUBusV2 formFromHome(int row) {
    AppFlow.clickRow(AppFlow.startApp().get().findViewById(R.id.homeListView), row);
    return AppFlow.next(OrderViewActivityUBusV2.class).get();
  }

  /** The booking form as Home's KingBus row opens it. */
  static OrderViewActivityUBusV2 openForm() {
    // Skips Home and opens the form with the KingBus brand extra, as Home's row 0 would.
    return start(OrderViewActivityUBusV2.class,
        new Intent(app(), OrderViewActivityUBusV2.class).putExtra("BusType", BusBrand.BusTypeKingBus));
  }

  static <T extends Activity> T start(Class<T> screen, Intent intent) {
    // A null intent means the previous screen started nothing. Failing here names the screen that
    // was expected.
    assertNotNull(screen.getSimpleName() + " not started", intent);
    T activity = Robolectric.buildActivity(screen, intent).setup().get();
    // setup runs create, start and resume; idling afterwards runs what those steps posted.
    idle();
    return activity;
  }

  /** Taps a row of a booking form (the forms ignore a tap within 500 ms of the last, by the wall clock). */
  static void tapRow(Activity form, int row) {
    // For example, a tap 200 ms after the last one waits 310 ms. Using 510 rather than 500 leaves
    // a small margin.
    long wait = lastTap + 510 - System.currentTimeMillis();
    // This is a real sleep because the forms' guard reads the wall clock, which idling the looper
    // does not move.
    if (wait > 0) sleep(wait);
    AppFlow.clickRow(form.findViewById(R.id.orderViewListView), row);
    lastTap = System.currentTimeMillis();
  }

  static String rowText(Activity form, int row) {
    View shown = AppFlow.rowView(form.findViewById(R.id.orderViewListView), row);
    return ((TextView) shown.findViewById(R.id.middleTextView)).getText().toString();
  }

  static Dialog dialog(FragmentActivity activity, String tag) {
    // Pending transactions are run first, because a dialog shown just now cannot be found until
    // they commit.
    activity.getSupportFragmentManager().executePendingTransactions();
    DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    assertNotNull(tag, dialog);
    return dialog.getDialog();
  }

  static void clickPositive(Dialog dialog) {
    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling lets the button's handler and the dialog's dismissal run.
    idle();
  }

  /** Stations by their places in the picker (from; to among the from station's stops). */
  static void pickStations(OrderViewActivityUBusV2 form, int from, int to) {
    // The picker opens at the indexes stored in preferences, so writing them before the tap
    // selects the pair, and OK accepts it.
    AppPreferences.getPreferences(app()).edit().putInt("KBUS_FROM_STATION_IDX", from).putInt("KBUS_TO_STATION_IDX", to).commit();
    tapRow(form, 1);
    clickPositive(dialog(form, "kBusStationPicker"));
  }

  /** Taps + on the adult and child rows, starting from the counts the picker opens with, then OK. */
  static void pickTickets(FragmentActivity form, int adults, int children) {
    tapRow(form, 2);
    Dialog dialog = dialog(form, "ticketTypePicker");
    ListView types = dialog.findViewById(R.id.ticketTypeList);
    // Row 0 is adults and row 1 children; each tap adds one to the count the picker starts with.
    for (int i = 0; i < adults; i++) row(types, 0).findViewById(R.id.tktTypeAdd).performClick();
    for (int i = 0; i < children; i++) row(types, 1).findViewById(R.id.tktTypeAdd).performClick();
    dialog.findViewById(R.id.ticketTypeOKBtn).performClick();
    idle();
  }

  /** The list's row at a position (header rows included), after laying the list out. */
  static View row(ListView list, int position) {
    // The list has no window, so it is measured 1080 by 20000 and laid out to create its rows as
    // children. The position is then shifted by the first visible position to find the child
    // index.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 20000);
    return list.getChildAt(position - list.getFirstVisiblePosition());
  }

  /** Taps a list row the way a user does. */
  static void tap(ListView list, int position) {
    // Passes the row view, its position and its id, as a real tap on that row would.
    list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    idle();
  }

  /** The date row (3, or 5 for the return) set to today plus dayOffset. */
  static void pickDate(FragmentActivity form, int row, int dayOffset) {
    tapRow(form, row);
    // The date list's position is the day offset, with 0 meaning today.
    tap((ListView) dialog(form, "datePicker").findViewById(R.id.dateListListView), dayOffset);
  }

  /** The time row (4, or 6 for the return) set to hour:minute (minutes by tens). */
  static void pickTime(OrderViewActivityUBusV2 form, int row, int hour, int minute) {
    tapRow(form, row);
    Dialog dialog = dialog(form, "KBusTimeDialog");
    ((NumberPicker) dialog.findViewById(R.id.hourPicker)).setValue(hour);
    ((NumberPicker) dialog.findViewById(R.id.minPicker)).setValue(minute / 10);
    clickPositive(dialog);
  }

  /** A departure a search may ask for: days ahead, minutesAhead from now, rounded up to ten minutes. */
  static Calendar slot(int days, int minutesAhead) {
    Calendar at = Calendar.getInstance();
    at.add(Calendar.DAY_OF_MONTH, days);
    // Adding 9 and then dropping the ones digit rounds up to ten minutes. For example, 10:31 plus
    // 20 is 10:51, plus 9 is 11:00, which stays 11:00; 10:40 plus 0 is 10:49, which drops to
    // 10:40.
    at.add(Calendar.MINUTE, minutesAhead + 9);
    at.set(Calendar.MINUTE, at.get(Calendar.MINUTE) / 10 * 10);
    return at;
  }

  static void pickDateTime(OrderViewActivityUBusV2 form, boolean isReturn, Calendar at) {
    // Both days are measured noon to noon and rounded, so a day of 23 or 25 hours still counts as
    // one day.
    long days = Math.round((noon(at) - noon(Calendar.getInstance())) / 86400000.0);
    pickDate(form, isReturn ? 5 : 3, (int) days);
    pickTime(form, isReturn ? 6 : 4, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
  }

  private static long noon(Calendar c) {
    // Works on a clone, so the caller's Calendar is left unchanged.
    Calendar day = (Calendar) c.clone();
    day.set(Calendar.HOUR_OF_DAY, 12);
    day.set(Calendar.MINUTE, 0);
    return day.getTimeInMillis();
  }

  /** A filled form: the passenger's, the first station pair, tickets, dates (a return when back). */
  static OrderViewActivityUBusV2 fillForm(String id, int adults, int children, Calendar at, Calendar back) throws Exception {
    passenger(id);
    OrderViewActivityUBusV2 form = openForm();
    if (back != null) {
      // Round trip is set first, so the return rows 5 and 6 are in use when the dates are picked
      // below.
      form.findViewById(R.id.naviRightBtn).performClick();
      idle();
    }
    pickStations(form, 0, 0);
    pickTickets(form, adults, children);
    pickDateTime(form, false, at);
    if (back != null) pickDateTime(form, true, back);
    return form;
  }

  /** Taps Next on a booking form (the clock past its guard: it ignores taps within 150 ms of the last). */
  static void pressNext(Activity form) {
    // Advances the looper's clock by 200 ms, which passes the 150 ms guard.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    form.findViewById(R.id.nextBtn).performClick();
  }

  /** Taps Next and waits for the search's end: the bus list's intent, or null with an error shown. */
  static Intent next(Activity form) {
    pressNext(form);
    return awaitNext(form);
  }

  /** Taps Next and returns the bus list's intent the search ends with. */
  static Intent search(Activity form) {
    pressNext(form);
    return expectNext(form);
  }

  /** The search, then the list's first bus: its seat map. */
  static BusSeatViewActivityUBusV2 firstBusSeats(OrderViewActivityUBusV2 form) {
    BusListViewActivityUBusV2 buses = start(BusListViewActivityUBusV2.class, search(form));
    // Row 1 is the first bus after the header.
    tap(buses.findViewById(R.id.buslistListView), 1);
    return start(BusSeatViewActivityUBusV2.class, expectNext(buses));
  }

  /** A round trip's search, then the first four-row coach each way: their seat maps (the tabs, outbound first). */
  static BusSeatViewActivityUBusV2 fourRowSeatsBothWays(OrderViewActivityUBusV2 form) {
    Intent found = search(form);
    BookingOrder search = order(found);
    BusListViewActivityUBusV2 buses = start(BusListViewActivityUBusV2.class, found);
    List<ListView> legs = tabLists(buses);
    tap(legs.get(0), busRow(search.departSchedules, BusType.kBusTypeFourRow));
    tap(legs.get(1), busRow(search.returnSchedules, BusType.kBusTypeFourRow));
    // Done is pressed only after both legs are tapped; with one leg it is hidden.
    buses.findViewById(R.id.naviRightBtn).performClick();
    return start(BusSeatViewActivityUBusV2.class, expectNext(buses));
  }

  /** Done on the seat map opens the confirm screen. */
  static ConfirmViewActivityUBusV2 done(BusSeatViewActivityUBusV2 seats) {
    seats.findViewById(R.id.naviRightBtn).performClick();
    return start(ConfirmViewActivityUBusV2.class, shadowOf(seats).getNextStartedActivity());
  }

  /** OK on a confirm screen books; the ticket screen's intent. */
  static Intent book(Activity confirm) {
    confirm.findViewById(R.id.confirmOKButton).performClick();
    return expectNext(confirm);
  }

  /** Waits until the activity starts another one (returned) or shows its error dialog (null). */
  static Intent awaitNext(Activity activity) {
    Intent[] next = new Intent[1];
    // Stops at whichever comes first: a started activity, or the framework-fragment errorDialog,
    // with a limit of 20000 ms. The intent is kept in the array because getNextStartedActivity
    // hands each intent out once.
    MainLooper.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
        || activity.getFragmentManager().findFragmentByTag("errorDialog") != null, 20000);
    return next[0];
  }

  /** Waits for the activity to start the next screen; an error shown instead fails the test. */
  static Intent expectNext(Activity activity) {
    Intent next = awaitNext(activity);
    // The failure carries the dialog's message, so a site refusal shows up in the test report.
    if (next == null) throw new AssertionError(activity.getClass().getSimpleName() + ": " + errorMessage(activity));
    return next;
  }

  /** The message of the error dialog the activity shows. */
  static String errorMessage(Activity activity) {
    android.app.DialogFragment error = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("errorDialog");
    assertNotNull("error dialog", error);
    // Idles so the dialog has been built before its message is read.
    idle();
    return String.valueOf(shadowOf((AlertDialog) error.getDialog()).getMessage());
  }

  /** Taps OK on the error dialog the activity shows. */
  static void errorOk(Activity activity) {
    android.app.DialogFragment error = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("errorDialog");
    clickPositive(error.getDialog());
    // Runs the transactions so the dialog is removed; otherwise the next awaitNext would stop at
    // the old dialog at once.
    activity.getFragmentManager().executePendingTransactions();
  }

  static BookingOrder order(Intent intent) {
    return intent.getParcelableExtra("orderObject");
  }

  /** The list position (after the header) of the first bus of this coach type. */
  static int busRow(List<BusSchedule> buses, BusType type) {
    for (int i = 0; i < buses.size(); i++) {
      // Adds 1 to skip the list's header; if the timetable has no coach of that type, the test
      // fails.
      if (buses.get(i).busType == type) return i + 1;
    }
    throw new AssertionError("no " + type + " bus");
  }

  /** The stand-in's coach behind a listed bus of the order's outbound (or return) timetable. */
  static KingBusMemory.Bus coach(BookingOrder order, BusSchedule bus, boolean isReturn) {
    // The listed date and time are parsed with the pattern yyyy/MM/dd HH:mm. The return leg swaps
    // the stations, and the first coach in the site's timetable at that departure is taken.
    LocalDateTime departure = LocalDateTime.parse(bus.date + " " + bus.time, DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm"));
    return isReturn
        ? KingBusMemory.SHARED.timetable(order.kRoute.toStationCode, order.kRoute.fromStationCode, departure).get(0)
        : KingBusMemory.SHARED.timetable(order.kRoute.fromStationCode, order.kRoute.toStationCode, departure).get(0);
  }

  /** The lists of a pager's fragments (round-trip tabs), outbound first. */
  static List<ListView> tabLists(FragmentActivity activity) {
    List<ListView> lists = new ArrayList<>();
    for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
      // Fragments without a view are skipped, and the rest keep the manager's order.
      if (tab.getView() != null) lists.add(tab.getView().findViewById(R.id.busRoundTripListView));
    }
    return lists;
  }

  /** The seat buttons of a seat map, in list order. */
  static List<Button> seatButtons(ListView seatList) {
    // Lays the list out first so its rows exist as children.
    row(seatList, 0);
    List<Button> buttons = new ArrayList<>();
    for (int i = 0; i < seatList.getChildCount(); i++) collect(seatList.getChildAt(i), buttons);
    return buttons;
  }

  private static void collect(View view, List<Button> out) {
    // Collects only visible buttons, depth first, so the result follows the rows' order.
    if (view instanceof Button && view.getVisibility() == View.VISIBLE) out.add((Button) view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
  }

  /** Taps the first free seats of a seat map; returns their numbers. */
  static List<String> pickSeats(ListView seatList, int count) {
    List<String> picked = new ArrayList<>();
    for (Button seat : seatButtons(seatList)) {
      // Disabled buttons are taken seats. After count seats the loop keeps going but adds nothing
      // more.
      if (picked.size() < count && seat.isEnabled()) {
        seat.performClick();
        // The seat text is padded to two digits; for example, "9" becomes "09", the form the tests
        // compare with the site's seats.
        picked.add(String.format("%02d", Integer.parseInt(seat.getText().toString())));
      }
    }
    idle();
    return picked;
  }

  /** The position of the first list row showing this text. */
  static int rowShowing(ListView list, String text) {
    row(list, 0);
    for (int i = 0; i < list.getChildCount(); i++) {
      List<String> shown = new ArrayList<>();
      texts(list.getChildAt(i), shown);
      // The child index plus the first visible position gives the adapter position.
      if (shown.contains(text)) return list.getFirstVisiblePosition() + i;
    }
    throw new AssertionError(text + " not in the list");
  }

  /** Every text a list shows, rows laid out. */
  static String listText(ListView list) {
    row(list, 0);
    List<String> out = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) texts(list.getChildAt(i), out);
    // Texts are joined with " | ", so neighbouring texts such as a ticket type and its seat read
    // as "type | seat" in the tests' checks.
    return String.join(" | ", out);
  }

  private static void texts(View view, List<String> out) {
    if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
  }

  /** From now on, the User-Agent header of each request the app queues (the queue the KingBus steps use). */
  static List<String> userAgents() {
    List<String> agents = new ArrayList<>();
    // The listener is not removed here, so it records every request queued for the rest of the
    // test.
    HttpClientManager.getInstance(app()).requestQueue.addRequestEventListener((request, event) -> {
      try {
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) agents.add(String.valueOf(request.getHeaders().get("User-Agent")));
      } catch (AuthFailureError e) {
        // getHeaders can throw AuthFailureError, which fails the test.
        throw new AssertionError(e);
      }
    });
    return agents;
  }

  /** Each of these is the agent of the app's browser. */
  static void assertBrowsersAgent(List<String> agents) {
    assertFalse(agents.isEmpty());
    // A new WebView's default agent is what each request must send.
    for (String agent : agents) assertEquals(new android.webkit.WebView(app()).getSettings().getUserAgentString(), agent);
  }

  static void sleep(long millis) {
    try {
      // This is a real sleep; an interrupt fails the test.
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
