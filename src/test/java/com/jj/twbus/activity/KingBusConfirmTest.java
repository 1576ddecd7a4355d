/*
 * Tests the KingBus confirm screen: the summary it shows, and what pressing OK does when the site
 * accepts or refuses. confirm builds the screen through KingBusFlow for a fresh passenger and
 * returns the picked seats through a one-slot array, since it already returns the activity.
 * Between the screen's steps, the tests change KingBusMemory.SHARED or hook the app's Volley
 * request queue. They then check the error dialog, the OrderRecorder store and the order on the
 * site.
 */
package com.jj.twbus.activity;

import static com.jj.twbus.activity.KingBusFlow.*;
import static com.jj.twbus.testing.AppFlow.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import app.booking.model.BookingOrder;
import app.booking.model.Flags;
import app.bus.ticket.OrderRecorder;
import com.android.volley.RequestQueue;
import com.jj.twbus.R;
import com.jj.twbus.testing.MainLooper;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import sites.KingBusMemory;
import ticket.booking.BookingStatus;
import ticket.booking.HttpClientManager;
import ticket.booking.StatusMessage;

/** The KingBus confirmation: the summary, OK books (seats, tickets, payment), its refusals. */
@RunWith(RobolectricTestRunner.class)
public class KingBusConfirmTest {

  /** The confirm screen for the first bus of a one-way search, with the first free seats. */
  private static ConfirmViewActivityUBusV2 confirm(String id, int adults, int children, int minutesAhead, List<String>[] seats) throws Exception {
    // With minutesAhead 0 the bus is a day later; otherwise it is today, minutesAhead from now
    // rounded up to ten minutes. For example, 20 means roughly 20 to 29 minutes from now.
    BusSeatViewActivityUBusV2 seatMap = firstBusSeats(fillForm(id, adults, children, slot(minutesAhead == 0 ? 1 : 0, minutesAhead), null));
    // One seat is picked per ticket, taking the first free seats.
    seats[0] = pickSeats(seatMap.findViewById(R.id.seatListListView), adults + children);
    return done(seatMap);
  }

  private static String text(ConfirmViewActivityUBusV2 screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  @Test
  @SuppressWarnings("unchecked")
  public void theSummaryShowsTheChoiceAndASeatTakenMeanwhileIsRefused() throws Exception {
    List<String>[] seats = new List[1];
    ConfirmViewActivityUBusV2 screen = confirm("A600000001", 1, 1, 0, seats);
    BookingOrder order = screen.getIntent().getParcelableExtra("orderObject");
    assertEquals("A600000001", text(screen, R.id.confirmUserIDText));
    assertEquals(MOBILE, text(screen, R.id.confirmUserMobileText));
    assertEquals("台北轉運   ->   頭份", text(screen, R.id.confirmFromToText));
    assertEquals(order.schedule.date + "  " + order.schedule.time, text(screen, R.id.confirmRidingTimeText));
    // The seat text lists every seat followed by two spaces, so each picked seat is looked for by
    // itself.
    assertTrue(text(screen, R.id.confirmSeatNoText).contains(seats[0].get(0) + "  "));
    assertTrue(text(screen, R.id.confirmSeatNoText).contains(seats[0].get(1) + "  "));
    assertEquals("全票*1   孩童票*1", text(screen, R.id.confirmTktTypeText));
    assertEquals("2", text(screen, R.id.confirmAmountText));

    KingBusMemory.Bus coach = coach(order, order.schedule, false);
    // Another passenger books the child's seat on the same coach before OK is pressed, so the
    // booking must fail as sold out and save nothing.
    KingBusMemory.SHARED.book("Z600000009", "0900000000", List.of(new KingBusMemory.Leg(coach, seats[0].subList(1, 2), List.of("1"))));
    screen.findViewById(R.id.confirmOKButton).performClick();
    // null means the error dialog was shown instead of a next screen.
    assertNull(awaitNext(screen));
    assertEquals(StatusMessage.getMessage(BookingStatus.CloudManagerStatusSeatSoldOut, app()), errorMessage(screen));
    assertTrue(new OrderRecorder(app()).loadAll().isEmpty());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void anOrderClosedBeforeItsPaymentBooksNothingAndEachStepSendsTheBrowsersAgent() throws Exception {
    List<String>[] seats = new List[1];
    ConfirmViewActivityUBusV2 screen = confirm("A600000003", 1, 0, 0, seats);
    List<String> agents = userAgents();
    boolean[] paid = new boolean[1];
    // The listener reacts only to the payment page's request: it closes the order when that
    // request is queued and marks it when the request finishes.
    HttpClientManager.getInstance(app()).requestQueue.addRequestEventListener((request, event) -> {
      if (!request.getUrl().contains("ORD_M_1570_Pay.aspx")) return;
      // the order lapses on the site before its payment is chosen
      if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) KingBusMemory.SHARED.openOrders("A600000003", MOBILE).forEach(KingBusMemory.SHARED::cancel);
      if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) paid[0] = true;
    });
    screen.findViewById(R.id.confirmOKButton).performClick();
    MainLooper.idleUntil(() -> paid[0], 20000); // the site's answer handled
    assertEquals(StatusMessage.getMessage(BookingStatus.CloudManagerStatusTicketNoneExist, app()), errorMessage(screen));
    // No ticket screen was started, and no record was saved.
    assertNull(shadowOf(screen).getNextStartedActivity());
    assertTrue(new OrderRecorder(app()).loadAll().isEmpty());
    // The listener was added after the screen was built, so it covers only the requests sent from
    // OK onward.
    assertBrowsersAgent(agents);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void aBusLeavingWithinTwoHoursIsPaidByCardAndHeldAnHour() throws Exception {
    List<String>[] seats = new List[1];
    // The bus leaves today, 20 minutes or more from now, which is within two hours.
    Intent ticket = book(confirm("A600000002", 1, 0, 20, seats));
    BookingOrder booked = ticket.getParcelableExtra("orderObject");
    KingBusMemory.Order order = KingBusMemory.SHARED.order(booked.orderId);
    assertEquals("card", order.payWay);
    assertEquals(seats[0], order.legs.get(0).seats);
    assertEquals(Flags.payByCreditCard, booked.pickupFlag);
    // The fare the app passes on is the site's order amount as a string.
    assertEquals(String.valueOf(order.amount), booked.totalFare);
    assertEquals(booked.orderId, new OrderRecorder(app()).loadAll().get(0).getOrderId());

    start(TicketViewActivity.class, ticket);
    // The main looper is advanced four seconds, so a toast the ticket screen posts after a delay
    // has been shown.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertEquals("提醒您，此票券僅保留一小時，逾期將取消該訂單", ShadowToast.getTextOfLatestToast());
  }
}
