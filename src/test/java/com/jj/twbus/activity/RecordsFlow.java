package com.jj.twbus.activity;

import static com.jj.twbus.activity.KingBusFlow.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import app.booking.model.BookingOrder;
import app.booking.model.BusType;
import com.jj.twbus.HomeActivity;
import com.jj.twbus.R;
import com.jj.twbus.testing.AppFlow;
import com.jj.twbus.testing.MainLooper;
import java.util.Calendar;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Bookings made through the app's screens against the booking sites' stand-in (the KingBus and
 * UBus booking flows of KingBusFlow and UBusBookingTest), then the records screen as Home's Record
 * row opens it, and a cancel's steps as a person takes them.
 */
final class RecordsFlow {
  private RecordsFlow() {}

  /**
   * A KingBus one-way booking on the first bus from the given time: one adult more than the form
   * restores (none on the first booking of a test), a seat each.
   */
  static void bookKingBus(String id, Calendar at) throws Exception {
    BusListViewActivityUBusV2 buses = start(BusListViewActivityUBusV2.class, search(fillForm(id, 1, 0, at, null)));
    tap(buses.findViewById(R.id.buslistListView), 1);
    Intent chosen = expectNext(buses);
    BusSeatViewActivityUBusV2 seats = start(BusSeatViewActivityUBusV2.class, chosen);
    pickSeats(seats.findViewById(R.id.seatListListView), order(chosen).ticketCount.kBusTotal);
    seats.findViewById(R.id.naviRightBtn).performClick();
    confirm(shadowOf(seats).getNextStartedActivity());
  }

  /** A KingBus round trip of one adult, out tomorrow and back the day after, on four-row coaches. */
  static void bookKingBusRoundTrip(String id) throws Exception {
    Intent found = search(fillForm(id, 1, 0, slot(1, 0), slot(2, 0)));
    BookingOrder search = order(found);
    BusListViewActivityUBusV2 buses = start(BusListViewActivityUBusV2.class, found);
    List<ListView> legs = tabLists(buses);
    tap(legs.get(0), busRow(search.departSchedules, BusType.kBusTypeFourRow));
    tap(legs.get(1), busRow(search.returnSchedules, BusType.kBusTypeFourRow));
    buses.findViewById(R.id.naviRightBtn).performClick();
    BusSeatViewActivityUBusV2 seats = start(BusSeatViewActivityUBusV2.class, expectNext(buses));
    List<ListView> maps = tabLists(seats);
    pickSeats(maps.get(0), 1);
    pickSeats(maps.get(1), 1);
    seats.findViewById(R.id.naviRightBtn).performClick();
    confirm(shadowOf(seats).getNextStartedActivity());
  }

  private static void confirm(Intent confirm) {
    ConfirmViewActivityUBusV2 screen = start(ConfirmViewActivityUBusV2.class, confirm);
    screen.findViewById(R.id.confirmOKButton).performClick();
    expectNext(screen); // the ticket screen's intent
  }

  /**
   * A UBus booking of full-fare seats on the bus at the given time (the phone in Taiwan). It picks
   * the first saved passenger, so it comes before any KingBus booking of the same test.
   */
  static void bookUBus(String id, int daysAhead, int hour, int minute, String... seats) {
    UBusBookingTest flow = new UBusBookingTest();
    ConfirmViewActivityUBusV2 confirm = flow.toConfirm(flow.openFirstBus(flow.fillForm(id, seats.length, 0, daysAhead, hour, minute)), seats);
    confirm.findViewById(R.id.confirmOKButton).performClick();
    MainLooper.idleUntil(() -> flow.started(TicketViewActivity.class), 10000);
    AppFlow.nextIntent(TicketViewActivity.class);
  }

  /** Home's Record row opens the records screen. */
  static RecordViewActivityV2 openRecords() {
    while (shadowOf(AppFlow.app()).getNextStartedActivity() != null) {} // the screens the bookings left
    HomeActivity home = AppFlow.startApp().get();
    AppFlow.clickRow(home.findViewById(R.id.homeListView), 2);
    return AppFlow.next(RecordViewActivityV2.class).get();
  }

  static ListView recordList(RecordViewActivityV2 records) {
    return records.findViewById(R.id.recordListView);
  }

  /** A tap on a record opens its ticket screen in record mode (for a result). */
  static TicketViewActivity openTicket(RecordViewActivityV2 records, int position, Intent[] sent) {
    AppFlow.clickRow(recordList(records), position);
    sent[0] = shadowOf(records).getNextStartedActivityForResult().intent;
    TicketViewActivity ticket = Robolectric.buildActivity(TicketViewActivity.class, sent[0]).setup().get();
    idle();
    return ticket;
  }

  /** The row's delete button, pressed and released by a finger. */
  static void pressDelete(RecordViewActivityV2 records, int position) {
    View button = row(recordList(records), position).findViewById(R.id.recordDeleteBtn);
    button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    idle();
  }

  /** OK on the cancel confirmation, then waits for the outcome: the deleted toast, an error, or the screen leaving. */
  static void confirmCancel(Activity screen) {
    ShadowToast.reset();
    clickPositive(dialog((androidx.fragment.app.FragmentActivity) screen, "CancelTktDialog"));
    String deleted = screen.getString(R.string.tktDeleteSuccess);
    MainLooper.idleUntil(() -> deleted.equals(ShadowToast.getTextOfLatestToast()) || screen.isFinishing()
        || screen.getFragmentManager().findFragmentByTag("errorDialog") != null, 20000);
    idle();
  }

  /** The records the list shows (after its header). */
  static int shown(RecordViewActivityV2 records) {
    return recordList(records).getAdapter().getCount() - 1;
  }
}
