/*
 * Makes bookings through the newer screens and then works the records screen, which openRecords
 * reaches through Home's Record row. The KingBus and UBus bookers leave the records the list
 * shows. pressDelete, confirmCancel and awaitCancel carry out a cancel in the order a person
 * would, and take any Activity, so that the older records screen can use them as well. Order
 * matters: in one test a UBus booking must come before any KingBus booking, and openRecords must
 * come after all of them.
 */
package com.jj.twbus.activity;

import static com.jj.twbus.activity.KingBusFlow.*;
import static com.jj.twbus.testing.AppFlow.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import androidx.fragment.app.FragmentActivity;
import app.bus.ticket.OrderRecorder;
import com.jj.twbus.HomeActivity;
import com.jj.twbus.R;
import com.jj.twbus.testing.AppFlow;
import com.jj.twbus.testing.MainLooper;
import java.util.Calendar;
import java.util.List;
import org.robolectric.shadows.ShadowToast;
import ticket.booking.BookingStatus;
import ticket.booking.StatusMessage;

/**
 * Bookings made through the app's screens against the booking sites' stand-in (the KingBus and
 * UBus booking flows of KingBusFlow and UBusFlow), then the records screen as Home's Record
 * row opens it, and a cancel's steps as a person takes them.
 */
final class RecordsFlow {
  private RecordsFlow() {}

  /**
   * A KingBus one-way booking on the first bus from the given time: one adult more than the form
   * restores (none on the first booking of a test), a seat each.
   */
  static void bookKingBus(String id, Calendar at) throws Exception {
    BusSeatViewActivityUBusV2 seats = firstBusSeats(fillForm(id, 1, 0, at, null));
    // One seat per KingBus ticket the order counts, which includes any adult the form restored.
    pickSeats(seats.findViewById(R.id.seatListListView), order(seats.getIntent()).ticketCount.kBusTotal);
    book(done(seats));
  }

  /** A KingBus round trip of one adult, out tomorrow and back the day after, on four-row coaches. */
  static void bookKingBusRoundTrip(String id) throws Exception {
    // Tomorrow's outbound and the next day's return; each direction has its own seat list on a
    // tab.
    BusSeatViewActivityUBusV2 seats = fourRowSeatsBothWays(fillForm(id, 1, 0, slot(1, 0), slot(2, 0)));
    List<ListView> maps = tabLists(seats);
    pickSeats(maps.get(0), 1);
    pickSeats(maps.get(1), 1);
    book(done(seats));
  }

  /**
   * A UBus booking of full-fare seats on the bus at the given time (the phone in Taiwan). It picks
   * the first saved passenger, so it comes before any KingBus booking of the same test.
   */
  static void bookUBus(String id, int daysAhead, int hour, int minute, String... seats) {
    // seats.length full-fare tickets and no children, with the named seats chosen on the way to
    // the confirm screen.
    ConfirmViewActivityUBusV2 confirm = UBusFlow.toConfirm(UBusFlow.openFirstBus(UBusFlow.fillForm(id, seats.length, 0, daysAhead, hour, minute)), seats);
    confirm.findViewById(R.id.confirmOKButton).performClick();
    // Waits for the ticket screen to start, then takes the intent that started it.
    MainLooper.idleUntil(() -> AppFlow.started(TicketViewActivity.class), 10000);
    AppFlow.nextIntent(TicketViewActivity.class);
  }

  /** Home's Record row opens the records screen. */
  static RecordViewActivityV2 openRecords() {
    AppFlow.forgetStarted(); // the screens the bookings left
    // Home is started fresh; its row 2 opens the records.
    HomeActivity home = AppFlow.startApp().get();
    AppFlow.clickRow(home.findViewById(R.id.homeListView), 2);
    return AppFlow.next(RecordViewActivityV2.class).get();
  }

  static ListView recordList(Activity records) {
    return records.findViewById(R.id.recordListView);
  }

  /** A tap on a record opens its ticket screen in record mode (for a result). */
  static TicketViewActivity openTicket(RecordViewActivityV2 records, int position, Intent[] sent) {
    AppFlow.clickRow(recordList(records), position);
    // The intent is handed back through sent so the caller can check its extras.
    sent[0] = shadowOf(records).getNextStartedActivityForResult().intent;
    return start(TicketViewActivity.class, sent[0]);
  }

  /** The row's delete button, pressed and released by a finger. */
  static void pressDelete(Activity records, int position) {
    View button = row(recordList(records), position).findViewById(R.id.recordDeleteBtn);
    // A down and then an up, both at point (0, 0) and time 0, as a finger's touch; the idle
    // afterwards lets the dialog it opens appear.
    button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    idle();
  }

  /** OK on the cancel confirmation, then waits for the outcome. */
  static void confirmCancel(FragmentActivity screen) {
    // Reset first, so that an old toast cannot pass for this cancel's outcome.
    ShadowToast.reset();
    clickPositive(dialog(screen, "CancelTktDialog"));
    awaitCancel(screen);
  }

  /** Waits for a cancel's outcome (the toast reset before): the deleted toast, an error, or the screen leaving. */
  static void awaitCancel(Activity screen) {
    String deleted = screen.getString(R.string.tktDeleteSuccess);
    // Any of three outcomes ends the wait: the deleted toast, the screen finishing, or an error
    // dialog in the platform fragment manager, with a limit of 20000.
    MainLooper.idleUntil(() -> deleted.equals(ShadowToast.getTextOfLatestToast()) || screen.isFinishing()
        || screen.getFragmentManager().findFragmentByTag("errorDialog") != null, 20000);
    // One more idle runs whatever the outcome posted after it.
    idle();
  }

  /**
   * Cancels the first record, a booking the site no longer has (cancelled on its own pages): the
   * app says so, and deletes the record here too.
   */
  static void cancelGoneBooking(RecordViewActivityV2 records) {
    pressDelete(records, 1);
    confirmCancel(records);
    AlertDialog error = AppFlow.platformDialog(records, "errorDialog");
    // The error must be the ticket-does-not-exist status message.
    assertEquals(StatusMessage.getMessage(BookingStatus.CloudManagerStatusTicketNoneExist, records), shadowOf(error).getMessage().toString());
    AppFlow.clickOk(error);
    // After OK both the list and the saved records are empty.
    assertEquals(0, shown(records));
    assertTrue(new OrderRecorder(records).loadAll().isEmpty());
  }

  /** The records the list shows (after its header). */
  static int shown(RecordViewActivityV2 records) {
    // One is taken off for the header row.
    return recordList(records).getAdapter().getCount() - 1;
  }
}
