package com.jj.twbus.activity;

import static com.jj.twbus.activity.KingBusFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import app.booking.model.BookingOrder;
import app.booking.model.BusType;
import app.bus.ticket.BookingInfo;
import app.bus.ticket.OrderRecorder;
import com.jj.twbus.HomeActivity;
import com.jj.twbus.R;
import com.jj.twbus.SplashActivity;
import java.time.Duration;
import java.util.List;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import sites.KingBusMemory;

/** KingBus bookings from Home to the ticket screen, against the order site's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KingBusBookingTest {

  /** Home's KingBus row opens the booking form (the splash stores which brands are served). */
  private static OrderViewActivityUBusV2 formFromHome() {
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    HomeActivity home = start(HomeActivity.class, shadowOf(splash).getNextStartedActivity());
    tap(home.findViewById(R.id.homeListView), 0);
    return start(OrderViewActivityUBusV2.class, shadowOf(home).getNextStartedActivity());
  }

  /** Books on the confirm screen and opens the ticket screen; the record store holds the booking. */
  private static TicketViewActivity book(Intent confirm, KingBusMemory.Order[] placed) {
    ConfirmViewActivityUBusV2 screen = start(ConfirmViewActivityUBusV2.class, confirm);
    screen.findViewById(R.id.confirmOKButton).performClick();
    Intent ticket = expectNext(screen);
    List<BookingInfo> records = new OrderRecorder(app()).loadAll();
    assertEquals(1, records.size());
    placed[0] = KingBusMemory.SHARED.order(records.get(0).getOrderId());
    assertEquals(ticket.<BookingOrder>getParcelableExtra("orderObject").orderId, placed[0].number);
    return start(TicketViewActivity.class, ticket);
  }

  private static String departure(KingBusMemory.Leg leg) {
    return leg.bus.departure.toLocalDate().toString().replace('-', '/') + " " + leg.bus.departure.toLocalTime();
  }

  private static String deadline(KingBusMemory.Order order) {
    return order.deadline.toLocalDate().toString().replace('-', '/') + " ";
  }

  @Test
  public void oneWayBookingFromHomeShowsTheConfirmedTicket() throws Exception {
    passenger("A100000001");
    OrderViewActivityUBusV2 form = formFromHome();
    pickStations(form, 0, 0);
    pickTickets(form, 1, 1);
    pickDateTime(form, false, slot(1, 0));

    BusListViewActivityUBusV2 buses = start(BusListViewActivityUBusV2.class, search(form));
    tap(buses.findViewById(R.id.buslistListView), 1);
    BusSeatViewActivityUBusV2 seats = start(BusSeatViewActivityUBusV2.class, expectNext(buses));
    List<String> picked = pickSeats(seats.findViewById(R.id.seatListListView), 2);
    seats.findViewById(R.id.naviRightBtn).performClick();
    KingBusMemory.Order[] placed = new KingBusMemory.Order[1];
    TicketViewActivity ticket = book(shadowOf(seats).getNextStartedActivity(), placed);

    KingBusMemory.Order order = placed[0];
    assertEquals(new TreeSet<>(picked), new TreeSet<>(order.legs.get(0).seats));
    assertEquals(List.of("1", "2"), order.legs.get(0).types);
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
    OrderViewActivityUBusV2 form = formFromHome();
    form.findViewById(R.id.naviRightBtn).performClick();
    pickStations(form, 0, 0);
    pickTickets(form, 2, 0);
    pickDateTime(form, false, slot(1, 0));
    pickDateTime(form, true, slot(2, 0));

    Intent found = search(form);
    BookingOrder search = order(found);
    BusListViewActivityUBusV2 buses = start(BusListViewActivityUBusV2.class, found);
    List<ListView> legs = tabLists(buses);
    tap(legs.get(0), busRow(search.departSchedules, BusType.kBusTypeFourRow));
    tap(legs.get(1), busRow(search.returnSchedules, BusType.kBusTypeFourRow));
    buses.findViewById(R.id.naviRightBtn).performClick();
    BusSeatViewActivityUBusV2 seats = start(BusSeatViewActivityUBusV2.class, expectNext(buses));
    List<ListView> maps = tabLists(seats);
    List<String> out = pickSeats(maps.get(0), 2);
    assertEquals(View.INVISIBLE, seats.findViewById(R.id.naviRightBtn).getVisibility());
    List<String> back = pickSeats(maps.get(1), 2);
    seats.findViewById(R.id.naviRightBtn).performClick();
    KingBusMemory.Order[] placed = new KingBusMemory.Order[1];
    TicketViewActivity ticket = book(shadowOf(seats).getNextStartedActivity(), placed);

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
