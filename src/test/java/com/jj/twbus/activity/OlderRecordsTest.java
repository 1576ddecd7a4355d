package com.jj.twbus.activity;

import static com.jj.twbus.activity.KingBusFlow.*;
import static com.jj.twbus.activity.OlderBookingTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;
import app.bus.ticket.OrderRecorder;
import com.jj.twbus.R;
import com.jj.twbus.testing.MainLooper;
import java.util.List;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import sites.KingBusMemory;
import sites.UBusMemory;
import sites.UBusWebBookingSite;
import ticket.booking.BookingStatus;
import ticket.booking.StatusMessage;

/** The older records screen (RecordViewActivity): the list, a ticket, and cancelling either brand. */
@RunWith(RobolectricTestRunner.class)
public class OlderRecordsTest {
  private static final TimeZone ZONE = TimeZone.getDefault();

  @Before
  public void inTaiwan() {
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei")); // the sites' clock
  }

  @After
  public void back() {
    TimeZone.setDefault(ZONE);
  }

  /** A UBus booking on the older screens (景美站, the site gives the seats); its order. */
  private static BookingOrder bookUBus(String id) throws Exception {
    return order(firstBus(uBusList(id, 2, tomorrowAt(11), 2, 0)));
  }

  /** The records screen (nothing in the app starts it: a plain intent). */
  private static RecordViewActivity openRecords() {
    while (shadowOf(com.jj.twbus.testing.AppFlow.app()).getNextStartedActivity() != null) {} // the screens the booking left
    return start(RecordViewActivity.class, new Intent(app(), RecordViewActivity.class));
  }

  private static ListView list(RecordViewActivity records) {
    return records.findViewById(R.id.recordListView);
  }

  /** The row's delete button, pressed and released by a finger; the cancel dialog it opens. */
  private static Dialog pressDelete(RecordViewActivity records, int position) {
    View button = row(list(records), position).findViewById(R.id.recordDeleteBtn);
    button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    idle();
    return dialog(records, "CancelTktDialog");
  }

  /** Types the code (or the code shown) in the UBus cancel dialog and taps OK; waits for the outcome. */
  private static void cancelUBus(RecordViewActivity records, Dialog dialog, String code) {
    OlderFlow.awaitCaptcha(dialog.findViewById(R.id.captchaButton));
    ((EditText) dialog.findViewById(R.id.captchaEditText)).setText(code != null ? code : UBusWebBookingSite.lastCaptchaShown());
    ShadowToast.reset();
    dialog.findViewById(R.id.uBusDeleteTktOkBtn).performClick();
    String deleted = records.getString(R.string.tktDeleteSuccess);
    MainLooper.idleUntil(() -> deleted.equals(ShadowToast.getTextOfLatestToast())
        || records.getFragmentManager().findFragmentByTag("errorDialog") != null, 20000);
  }

  @Test
  public void theListShowsTheRecordsAndATicketOpens() throws Exception {
    BookingOrder booked = bookUBus("O800000301");
    RecordViewActivity records = openRecords();
    assertEquals(1 + 1, list(records).getAdapter().getCount()); // the header, the record
    tap(list(records), 1);
    Intent ticket = shadowOf(records).getNextStartedActivityForResult().intent;
    assertTrue(ticket.getBooleanExtra("isRecordMode", false));
    assertEquals(BusBrand.BusTypeUBus, ticket.getSerializableExtra("busType"));
    assertEquals(booked.orderId, order(ticket).orderId);
    TicketViewActivity screen = start(TicketViewActivity.class, ticket);
    assertFalse(screen.isFinishing());
    assertTrue(listText(screen.findViewById(R.id.ticketListView)).contains("11:00"));
  }

  @Test
  public void kingBusCancelEndsTheOrderAndRemovesTheRecord() throws Exception {
    BusSeatViewActivity seats = start(BusSeatViewActivity.class, firstBus(kingBusList("O800000302", 1, 0)));
    pickSeats(seats.findViewById(R.id.seatListListView), 1);
    seats.findViewById(R.id.naviRightBtn).performClick();
    ConfirmViewActivity confirm = start(ConfirmViewActivity.class, shadowOf(seats).getNextStartedActivity());
    confirm.findViewById(R.id.confirmOKButton).performClick();
    expectNext(confirm);
    KingBusMemory.Order order = KingBusMemory.SHARED.order(new OrderRecorder(app()).loadAll().get(0).getOrderId());
    RecordViewActivity records = openRecords();

    ShadowToast.reset();
    clickPositive(pressDelete(records, 1));
    MainLooper.idleUntil(() -> records.getString(R.string.tktDeleteSuccess).equals(ShadowToast.getTextOfLatestToast()), 20000);
    assertFalse(order.open);
    assertTrue(new OrderRecorder(app()).loadAll().isEmpty());
  }

  @Test
  public void uBusCancelWithTheCaptchaGivesTheSeatsBack() throws Exception {
    BookingOrder booked = bookUBus("O800000303");
    UBusMemory.Booking booking = UBusMemory.SHARED.bookings("O800000303", MOBILE).get(0);
    RecordViewActivity records = openRecords();
    cancelUBus(records, pressDelete(records, 1), null);
    assertTrue(booking.seats.isEmpty());
    assertTrue(new OrderRecorder(app()).loadAll().isEmpty());
    assertEquals(1, list(records).getAdapter().getCount()); // the header only
  }

  @Test
  public void aWrongCaptchaSaysSoAndKeepsTheBooking() throws Exception {
    bookUBus("O800000304");
    List<UBusMemory.Booking> bookings = UBusMemory.SHARED.bookings("O800000304", MOBILE);
    RecordViewActivity records = openRecords();
    Dialog dialog = pressDelete(records, 1);
    cancelUBus(records, dialog, "XXXX");
    assertEquals(StatusMessage.getMessage(BookingStatus.CloudManagerStatusCaptchaError, app()), errorMessage(records));
    assertEquals(2, bookings.get(0).seats.size());
    assertEquals(1, new OrderRecorder(app()).loadAll().size());
  }
}
