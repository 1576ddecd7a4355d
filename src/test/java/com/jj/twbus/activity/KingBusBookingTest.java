/*
 * Books KingBus trips from Home through to the ticket screen, one way and round trip, using
 * KingBusFlow's steps. It then checks the order held by KingBusMemory.SHARED against the seats and
 * tickets picked and against the ticket screen's text. bookAndOpenTicket ties the checks together:
 * it books from the confirm screen, requires exactly one saved record, looks the site's order up
 * by that record's id and opens the ticket screen with the intent the app sent. departure and
 * deadline format the order's times as the ticket list shows them, so they can be searched for in
 * its joined text.
 */
package com.jj.twbus.activity;

import static com.jj.twbus.activity.KingBusFlow.*;
import static com.jj.twbus.testing.AppFlow.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import app.booking.model.BookingOrder;
import app.bus.ticket.BookingInfo;
import app.bus.ticket.OrderRecorder;
import com.jj.twbus.R;
import java.util.List;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import sites.KingBusMemory;

/** KingBus bookings from Home to the ticket screen, against the order site's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KingBusBookingTest {

  /** Books on the confirm screen and opens the ticket screen; the record store holds the booking. */
  private static TicketViewActivity bookAndOpenTicket(ConfirmViewActivityUBusV2 confirm, KingBusMemory.Order[] placed) {
    Intent ticket = book(confirm);
    List<BookingInfo> records = new OrderRecorder(app()).loadAll();
    // Exactly one record must be saved; the order is then read from memory by that record's order
    // id.
    assertEquals(1, records.size());
    // The order is handed back through the one-slot array because the method already returns the
    // ticket screen.
    placed[0] = KingBusMemory.SHARED.order(records.get(0).getOrderId());
    // The order id in the ticket intent must match the order number the site holds.
    assertEquals(ticket.<BookingOrder>getParcelableExtra("orderObject").orderId, placed[0].number);
    return start(TicketViewActivity.class, ticket);
  }

  private static String departure(KingBusMemory.Leg leg) {
    // LocalDate prints as yyyy-MM-dd, so the dashes are turned into slashes, and the HH:mm time is
    // appended after a space.
    return leg.bus.departure.toLocalDate().toString().replace('-', '/') + " " + leg.bus.departure.toLocalTime();
  }

  private static String deadline(KingBusMemory.Order order) {
    // Only the date is built here, with a trailing space; the first test checks the deadline's
    // time separately.
    return order.deadline.toLocalDate().toString().replace('-', '/') + " ";
  }

  @Test
  public void oneWayBookingFromHomeShowsTheConfirmedTicket() throws Exception {
    passenger("A100000001");
    OrderViewActivityUBusV2 form = formFromHome(0);
    pickStations(form, 0, 0);
    // One adult and one child; the site stores their ticket types as "1" and "2", in that order.
    pickTickets(form, 1, 1);
    pickDateTime(form, false, slot(1, 0));

    BusSeatViewActivityUBusV2 seats = firstBusSeats(form);
    // Seats are compared as sets, so the order in which they were tapped does not matter.
    List<String> picked = pickSeats(seats.findViewById(R.id.seatListListView), 2);
    KingBusMemory.Order[] placed = new KingBusMemory.Order[1];
    TicketViewActivity ticket = bookAndOpenTicket(done(seats), placed);

    KingBusMemory.Order order = placed[0];
    assertEquals(new TreeSet<>(picked), new TreeSet<>(order.legs.get(0).seats));
    assertEquals(List.of("1", "2"), order.legs.get(0).types);
    // A bus a day ahead is paid at the station, unlike the bus leaving within two hours in
    // KingBusConfirmTest, which is paid by card.
    assertEquals("station", order.payWay);
    String shown = listText(ticket.findViewById(R.id.ticketListView));
    for (String expected : new String[]{departure(order.legs.get(0)), "台北轉運-->頭份", "全票 | " + order.legs.get(0).seats.get(0),
        "孩童票 | " + order.legs.get(0).seats.get(1), String.valueOf(order.amount), NAME, app().getString(R.string.ticketPickupWayDetail),
        order.number, deadline(order), order.deadline.toLocalTime().toString()}) {
      assertTrue(expected + " in " + shown, shown.contains(expected));
    }
  }

  @Test
  public void roundTripBookingFromHomeShowsBothLegs() throws Exception {
    passenger("A100000002");
    OrderViewActivityUBusV2 form = formFromHome(0);
    // The right button makes the form a round trip, which brings in the return rows used at date 5
    // and time 6.
    form.findViewById(R.id.naviRightBtn).performClick();
    pickStations(form, 0, 0);
    pickTickets(form, 2, 0);
    pickDateTime(form, false, slot(1, 0));
    // The return is two days ahead, a day after the outbound leg.
    pickDateTime(form, true, slot(2, 0));

    BusSeatViewActivityUBusV2 seats = fourRowSeatsBothWays(form);
    List<ListView> maps = tabLists(seats);
    List<String> out = pickSeats(maps.get(0), 2);
    // With only the outbound seats picked, the done button stays hidden until the return tab has
    // its seats too.
    assertEquals(View.INVISIBLE, seats.findViewById(R.id.naviRightBtn).getVisibility());
    List<String> back = pickSeats(maps.get(1), 2);
    KingBusMemory.Order[] placed = new KingBusMemory.Order[1];
    TicketViewActivity ticket = bookAndOpenTicket(done(seats), placed);

    KingBusMemory.Order order = placed[0];
    assertEquals(new TreeSet<>(out), new TreeSet<>(order.legs.get(0).seats));
    assertEquals(new TreeSet<>(back), new TreeSet<>(order.legs.get(1).seats));
    String shown = listText(ticket.findViewById(R.id.ticketListView));
    for (String expected : new String[]{departure(order.legs.get(0)), departure(order.legs.get(1)), "台北轉運-->頭份",
        "頭份-->台北轉運", "全票 | " + order.legs.get(1).seats.get(1), String.valueOf(order.amount), NAME, order.number}) {
      assertTrue(expected + " in " + shown, shown.contains(expected));
    }
  }
}
