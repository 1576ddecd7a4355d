/*
 * Books KingBus and UBus trips through the older screens, from the older form's search to the
 * ticket. Each test fills the form through OlderFlow, opens the bus list and taps its first bus.
 * It then follows the intent each screen starts and checks which screen class that intent names.
 * Each booking is checked two ways: against the app's record, read back with OrderRecorder, and
 * against the order the in-memory site keeps, such as KingBusMemory.SHARED. Every test books for
 * its own passenger ID and takes the first saved record as its booking.
 */
package com.jj.twbus.activity;

import static com.jj.twbus.activity.KingBusFlow.*;
import static com.jj.twbus.activity.OlderFlow.*;
import static com.jj.twbus.testing.AppFlow.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import app.booking.model.BookingOrder;
import app.booking.model.StationDirectory;
import app.bus.ticket.BookingInfo;
import app.bus.ticket.OrderRecorder;
import com.jj.twbus.R;
import com.jj.twbus.testing.SitesInTaiwan;
import java.util.Calendar;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import sites.KingBusMemory;
import ticket.booking.BookingStatus;
import ticket.booking.StatusMessage;

/** The older bus list, seat and confirm screens, from the older form's search to the ticket. */
@RunWith(RobolectricTestRunner.class)
public class OlderBookingTest {
  @Rule public final SitesInTaiwan sites = new SitesInTaiwan();

  @Test
  public void kingBusBusChoiceOpensTheOlderSeatScreen() throws Exception {
    // For KingBus, a bus tap leads to the seat screen rather than straight to a ticket, and the
    // order it carries must already hold a seat map with seats to pick from.
    Intent seats = firstBus(kingBusList("O800000201", 1, 0));
    assertEquals(BusSeatViewActivity.class.getName(), seats.getComponent().getClassName());
    assertTrue(order(seats).seatMap.seats.size() > 0);
  }

  @Test
  public void kingBusSeatsAndConfirmBookAndOpenTheTicket() throws Exception {
    // Two seats are picked, one for the adult and one for the child of this search.
    BusSeatViewActivity seats = start(BusSeatViewActivity.class, firstBus(kingBusList("O800000202", 1, 1)));
    List<String> picked = pickSeats(seats.findViewById(R.id.seatListListView), 2);
    Intent ticket = book(done(seats));
    assertEquals(TicketViewActivity.class.getName(), ticket.getComponent().getClassName());

    // The app's record gives the order ID under which the site keeps its own copy, so the seats
    // picked on screen can be compared with the seats the site booked on the first leg.
    BookingInfo record = new OrderRecorder(app()).loadAll().get(0);
    KingBusMemory.Order placed = KingBusMemory.SHARED.order(record.getOrderId());
    assertEquals(picked, placed.legs.get(0).seats);
    // The order number the site gave must appear in the ticket list's rows.
    assertTrue(listText(ticket(ticket)).contains(placed.number));
  }

  @Test
  public void aConfirmPausedAndResumedStillOpensTheTicket() throws Exception {
    BusSeatViewActivity seats = start(BusSeatViewActivity.class, firstBus(kingBusList("O800000206", 1, 0)));
    pickSeats(seats.findViewById(R.id.seatListListView), 1);
    // The right navigation button leads on to the confirm screen, which is then built by hand so
    // its lifecycle can be driven.
    seats.findViewById(R.id.naviRightBtn).performClick();
    ConfirmViewActivity confirm = Robolectric.buildActivity(ConfirmViewActivity.class, shadowOf(seats).getNextStartedActivity())
        .setup().pause().resume().get(); // partly covered, then in front again
    // After the pause and resume, confirming must still reach the ticket screen.
    assertEquals(TicketViewActivity.class.getName(), book(confirm).getComponent().getClassName());
  }

  @Test
  public void uBusOneWayBooksFromTheListAndOpensTheTicket() throws Exception {
    // Station 2 of the first area, a bus at 9 tomorrow, one adult and one child: here the bus tap
    // books at once, so the intent it starts is already the ticket's.
    Intent ticket = firstBus(uBusList("O800000203", 2, tomorrowAt(9), 1, 1)); // 景美站: the site gives the seats
    assertEquals(TicketViewActivity.class.getName(), ticket.getComponent().getClassName());
    BookingOrder booked = order(ticket);
    BookingInfo record = new OrderRecorder(app()).loadAll().get(0);
    assertEquals(booked.orderId, record.getUBusOrderId());
    // There is one entry per ticket, joined by _,_, and the fare types come in order, the adult's
    // first and then the child's.
    assertEquals("自由選座_,_自由選座", record.getSeatNumbersOutbound());
    assertEquals("全票_,_半票", record.getSeatTypesOutbound());
    // The fare is stored as digits only, and the record must hold that same string.
    assertTrue(booked.totalFare.matches("\\d+"));
    assertEquals(booked.totalFare, record.getTotalFare());
    // The outbound route is the boarding station, a dash, then the station StationDirectory gives
    // for it at index 0, 0.
    String route = "景美站-" + StationDirectory.getRouteStation("景美站", 0, 0);
    assertEquals(route, record.getOutboundRoute());
    String shown = listText(start(TicketViewActivity.class, ticket).findViewById(R.id.ticketListView));
    // The ticket shows the 9 o'clock hour picked on the form.
    assertTrue(shown.contains("09:00"));
    assertTrue(shown.contains(route));
  }

  @Test
  public void uBusAtATerminalChoosesSeatsAndConfirmsTheBooking() throws Exception {
    // Station 1 with two adults: here the bus tap opens the seat screen instead of booking.
    Intent seatIntent = firstBus(uBusList("O800000204", 1, tomorrowAt(10), 2, 0)); // 市府轉運站: seats are chosen
    assertEquals(BusSeatViewActivity.class.getName(), seatIntent.getComponent().getClassName());
    BusSeatViewActivity seats = start(BusSeatViewActivity.class, seatIntent);
    List<String> picked = pickSeats(seats.findViewById(R.id.seatListListView), 2);
    Intent ticket = book(done(seats));
    assertEquals(TicketViewActivity.class.getName(), ticket.getComponent().getClassName());
    BookingInfo record = new OrderRecorder(app()).loadAll().get(0);
    assertEquals(order(ticket).orderId, record.getUBusOrderId());
    // The stored seat numbers, split back by parseSeatNumbers, count one per seat picked.
    assertEquals(picked.size(), record.parseSeatNumbers(record.getSeatNumbersOutbound()).size());
  }

  @Test
  public void uBusDepartureWithinTheHourIsRefused() throws Exception {
    Calendar next = Calendar.getInstance();
    // Rounds up to the next half hour: at 10:07 it adds 23 minutes, to 10:30, and at exactly 10:30
    // it adds a full 30, to 11:00.
    next.add(Calendar.MINUTE, 30 - next.get(Calendar.MINUTE) % 30); // the next bus leaves then
    Intent seatIntent = firstBus(uBusList("O800000205", 1, next, 1, 0));
    BusSeatViewActivity seats = start(BusSeatViewActivity.class, seatIntent);
    pickSeats(seats.findViewById(R.id.seatListListView), 1);
    ConfirmViewActivity confirm = done(seats);
    confirm.findViewById(R.id.confirmOKButton).performClick();
    // No screen is started after OK, because the booking is refused with the within-one-hour
    // error.
    assertNull(awaitNext(confirm));
    assertEquals(StatusMessage.getMessage(BookingStatus.CloudManagerStatusBookInOneHourError, app()), errorMessage(confirm));
    // A refused booking leaves no record behind.
    assertTrue(new OrderRecorder(app()).loadAll().isEmpty());
  }

  /**
   * Opens the ticket screen for the intent and returns its row list, whose text the tests search.
   */
  private static ListView ticket(Intent ticket) {
    return start(TicketViewActivity.class, ticket).findViewById(R.id.ticketListView);
  }
}
