/*
 * Tests the older records screen with bookings placed through the older flow: listing them,
 * opening a ticket, and cancelling a KingBus or a UBus booking. A booking is made first, then
 * RecordViewActivity is opened with a plain intent. From there it is driven with RecordsFlow's
 * delete press and cancel waits. Each test checks that three things agree: what the screen shows,
 * the records OrderRecorder keeps, and the order or seats KingBusMemory or UBusMemory holds. A
 * UBus cancel needs the captcha shown in the cancel dialog to be typed in.
 */
package com.jj.twbus.activity;

import static com.jj.twbus.activity.KingBusFlow.*;
import static com.jj.twbus.activity.OlderFlow.*;
import static com.jj.twbus.activity.RecordsFlow.awaitCancel;
import static com.jj.twbus.activity.RecordsFlow.confirmCancel;
import static com.jj.twbus.activity.RecordsFlow.pressDelete;
import static com.jj.twbus.activity.RecordsFlow.recordList;
import static com.jj.twbus.testing.AppFlow.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;
import app.bus.ticket.OrderRecorder;
import com.jj.twbus.R;
import com.jj.twbus.testing.AppFlow;
import com.jj.twbus.testing.MainLooper;
import com.jj.twbus.testing.SitesInTaiwan;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import sites.KingBusMemory;
import sites.UBusMemory;
import sites.UBusWebBookingSite;
import ticket.booking.BookingStatus;
import ticket.booking.StatusMessage;

/** The older records screen (RecordViewActivity): the list, a ticket, and cancelling either brand. */
@RunWith(RobolectricTestRunner.class)
public class OlderRecordsTest {
  @Rule public final SitesInTaiwan sites = new SitesInTaiwan();

  /** A UBus booking on the older screens (景美站, the site gives the seats); its order. */
  private static BookingOrder bookUBus(String id) throws Exception {
    // Station 2, 11 o'clock tomorrow, two adults: the bus tap books at once, so its intent carries
    // the order.
    return order(firstBus(uBusList(id, 2, tomorrowAt(11), 2, 0)));
  }

  /** The records screen (nothing in the app starts it: a plain intent). */
  private static RecordViewActivity openRecords() {
    AppFlow.forgetStarted(); // the screens the booking left
    return start(RecordViewActivity.class, new Intent(app(), RecordViewActivity.class));
  }

  /** The first record's delete button, then the code (or the code shown) typed in the UBus cancel dialog, and OK; waits for the outcome. */
  private static void cancelUBus(RecordViewActivity records, String code) {
    // Row 1 is the first record, below the header.
    pressDelete(records, 1);
    Dialog dialog = dialog(records, "CancelTktDialog");
    // The cancel dialog loads a captcha of its own, which must arrive before a code can be typed.
    awaitCaptcha(dialog.findViewById(R.id.captchaButton));
    ((EditText) dialog.findViewById(R.id.captchaEditText)).setText(code != null ? code : UBusWebBookingSite.lastCaptchaShown());
    // Reset so that awaitCancel cannot take a toast from before for this cancel's outcome.
    ShadowToast.reset();
    dialog.findViewById(R.id.uBusDeleteTktOkBtn).performClick();
    awaitCancel(records);
  }

  @Test
  public void theListShowsTheRecordsAndATicketOpens() throws Exception {
    BookingOrder booked = bookUBus("O800000301");
    RecordViewActivity records = openRecords();
    assertEquals(1 + 1, recordList(records).getAdapter().getCount()); // the header, the record
    tap(recordList(records), 1);
    // A record tap starts the ticket for a result, with record mode, the brand and the order in
    // its extras.
    Intent ticket = shadowOf(records).getNextStartedActivityForResult().intent;
    assertTrue(ticket.getBooleanExtra("isRecordMode", false));
    assertEquals(BusBrand.BusTypeUBus, ticket.getSerializableExtra("busType"));
    assertEquals(booked.orderId, order(ticket).orderId);
    TicketViewActivity screen = start(TicketViewActivity.class, ticket);
    // The ticket screen stays open on the record's intent instead of finishing.
    assertFalse(screen.isFinishing());
    // 11:00 is the hour bookUBus picked.
    assertTrue(listText(screen.findViewById(R.id.ticketListView)).contains("11:00"));
  }

  @Test
  public void kingBusCancelEndsTheOrderAndRemovesTheRecord() throws Exception {
    BusSeatViewActivity seats = start(BusSeatViewActivity.class, firstBus(kingBusList("O800000302", 1, 0)));
    pickSeats(seats.findViewById(R.id.seatListListView), 1);
    book(done(seats));
    // The site's order is fetched before the cancel so that its open flag can be checked
    // afterwards.
    KingBusMemory.Order order = KingBusMemory.SHARED.order(new OrderRecorder(app()).loadAll().get(0).getOrderId());
    RecordViewActivity records = openRecords();

    pressDelete(records, 1);
    confirmCancel(records);
    assertEquals(records.getString(R.string.tktDeleteSuccess), ShadowToast.getTextOfLatestToast());
    // The cancel closes the order on the site as well as removing the app's record.
    assertFalse(order.open);
    assertTrue(new OrderRecorder(app()).loadAll().isEmpty());
  }

  @Test
  public void uBusCancelWithTheCaptchaGivesTheSeatsBack() throws Exception {
    bookUBus("O800000303");
    // The site's booking for this passenger and phone, whose seat list the cancel must empty.
    UBusMemory.Booking booking = UBusMemory.SHARED.bookings("O800000303", MOBILE).get(0);
    RecordViewActivity records = openRecords();
    cancelUBus(records, null);
    assertTrue(booking.seats.isEmpty());
    assertTrue(new OrderRecorder(app()).loadAll().isEmpty());
    // Only the header row is left.
    assertEquals(1, recordList(records).getAdapter().getCount()); // the header only
  }

  @Test
  public void theCancelDialogOutOfReachOrTurnedAsksAgain() throws Exception {
    bookUBus("O800000305");
    UBusMemory.Booking booking = UBusMemory.SHARED.bookings("O800000305", MOBILE).get(0);
    AppFlow.forgetStarted();
    ActivityController<RecordViewActivity> records =
        Robolectric.buildActivity(RecordViewActivity.class, new Intent(app(), RecordViewActivity.class)).setup();
    AppFlow.idle();

    // the site out of reach: a few tries, then the captcha's button is left to ask again
    String site = System.getProperty("twbus.server");
    // Port 1 on the loopback address is set for the server while the captcha is being loaded.
    System.setProperty("twbus.server", "https://127.0.0.1:1");
    pressDelete(records.get(), 1);
    Dialog dialog = dialog(records.get(), "CancelTktDialog");
    View image = dialog.findViewById(R.id.captchaButton), progress = dialog.findViewById(R.id.progressBar);
    try {
      // Waits for the loading to give up: the image button is shown again and the progress bar is
      // hidden.
      MainLooper.idleUntil(() -> image.getVisibility() == View.VISIBLE && progress.getVisibility() == View.INVISIBLE, 10000);
    } finally {
      // The server is put back in finally, so later steps and tests reach the sites again.
      System.setProperty("twbus.server", site);
    }
    // A tap on the image asks for a new captcha, which now arrives from the restored server.
    image.performClick();
    awaitCaptcha(image);

    // turned: the dialog closes (its OK would act for the screen gone); asked again, it cancels
    records.recreate();
    AppFlow.idle();
    // After the recreate the dialog fragment is gone rather than restored.
    assertNull(records.get().getSupportFragmentManager().findFragmentByTag("CancelTktDialog"));
    // A fresh cancel started from the new screen goes through.
    cancelUBus(records.get(), null);
    assertTrue(booking.seats.isEmpty());
  }

  @Test
  public void aWrongCaptchaSaysSoAndKeepsTheBooking() throws Exception {
    bookUBus("O800000304");
    List<UBusMemory.Booking> bookings = UBusMemory.SHARED.bookings("O800000304", MOBILE);
    RecordViewActivity records = openRecords();
    // A code that does not match the captcha shown.
    cancelUBus(records, "XXXX");
    assertEquals(StatusMessage.getMessage(BookingStatus.CloudManagerStatusCaptchaError, app()), errorMessage(records));
    // Both seats stay booked and the record is kept.
    assertEquals(2, bookings.get(0).seats.size());
    assertEquals(1, new OrderRecorder(app()).loadAll().size());
  }
}
