/*
 * Opens the KingBus seat maps from a real search's bus list and checks them against
 * KingBusMemory.SHARED. The first test books two seats on a three-row and a four-row coach for
 * another id before opening each map, so those seats must appear disabled. The second test checks
 * that picks stop at the ticket count and that the done button carries the chosen seats into the
 * next intent.
 */
package com.jj.twbus.activity;

import static com.jj.twbus.activity.KingBusFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import app.booking.model.BookingOrder;
import app.booking.model.BusType;
import com.jj.twbus.R;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import sites.KingBusMemory;

/** The KingBus seat maps: the coach's seats, taken ones disabled, picks up to the ticket count. */
@RunWith(RobolectricTestRunner.class)
public class KingBusSeatsTest {

  /**
   * Labels are parsed into a sorted set of numbers, so "07" and "7" compare equal and order does
   * not matter.
   */
  private static Set<Integer> numbers(List<String> seats) {
    Set<Integer> numbers = new TreeSet<>();
    for (String seat : seats) numbers.add(Integer.parseInt(seat));
    return numbers;
  }

  @Test
  public void theThreeRowAndFourRowMapsShowTheCoachWithTakenSeatsDisabled() throws Exception {
    Intent found = search(fillForm("A500000001", 1, 0, slot(1, 0), null));
    BookingOrder search = order(found);
    BusListViewActivityUBusV2 buses = start(BusListViewActivityUBusV2.class, found);
    for (BusType type : new BusType[]{BusType.kBusTypeThreeRow, BusType.kBusTypeFourRow}) {
      int row = busRow(search.departSchedules, type);
      // The bus shown at list row `row` is departSchedules entry row - 1.
      KingBusMemory.Bus coach = coach(search, search.departSchedules.get(row - 1), false);
      List<String> free = new ArrayList<>(coach.seats());
      free.removeAll(KingBusMemory.SHARED.taken(coach));
      // Two free seats are booked for another passenger before the map opens, so at least two
      // seats must be disabled.
      KingBusMemory.SHARED.book("Z500000009", "0900000000", List.of(new KingBusMemory.Leg(coach, free.subList(0, 2), List.of("1", "1"))));

      tap(buses.findViewById(R.id.buslistListView), row);
      BusSeatViewActivityUBusV2 seats = start(BusSeatViewActivityUBusV2.class, expectNext(buses));
      ListView map = seats.findViewById(R.id.seatListListView);
      // The three-row map has 9 list rows and the four-row map has 10.
      assertEquals(type == BusType.kBusTypeThreeRow ? 9 : 10, map.getCount());
      Set<Integer> shown = new TreeSet<>(), disabled = new TreeSet<>();
      for (Button seat : seatButtons(map)) {
        shown.add(Integer.parseInt(seat.getText().toString()));
        if (!seat.isEnabled()) disabled.add(Integer.parseInt(seat.getText().toString()));
      }
      // Every seat of the coach is shown once, and exactly the taken seats are disabled.
      assertEquals(numbers(coach.seats()), shown);
      assertEquals(numbers(KingBusMemory.SHARED.taken(coach)), disabled);
    }
  }

  @Test
  public void picksStopAtTheTicketCountAndDoneOpensTheConfirmation() throws Exception {
    BusSeatViewActivityUBusV2 seats = firstBusSeats(fillForm("A500000002", 2, 0, slot(1, 0), null));
    TextView counter = seats.findViewById(R.id.seatListSelectedSeatCounterTextView);
    View done = seats.findViewById(R.id.naviRightBtn);
    // The counter reads selected/allowed, and done stays hidden until the count is reached.
    assertEquals("已選座位(0/2)", counter.getText().toString());
    assertEquals(View.INVISIBLE, done.getVisibility());

    List<Button> free = new ArrayList<>();
    for (Button seat : seatButtons(seats.findViewById(R.id.seatListListView))) if (seat.isEnabled()) free.add(seat);
    // Three free seats are tapped for two tickets. The third tap is refused: its text stays black
    // and the counter stays at 2/2.
    for (Button seat : free.subList(0, 3)) seat.performClick();
    assertEquals("已選座位(2/2)", counter.getText().toString());
    assertEquals(Color.BLACK, free.get(2).getCurrentTextColor());
    assertEquals(View.VISIBLE, done.getVisibility());

    done.performClick();
    BookingOrder chosen = order(shadowOf(seats).getNextStartedActivity());
    // departSeats holds two-digit labels, so a button showing "7" is expected as "07"; comparing
    // sets ignores pick order.
    assertEquals(new HashSet<>(List.of(String.format("%02d", Integer.parseInt(free.get(0).getText().toString())),
        String.format("%02d", Integer.parseInt(free.get(1).getText().toString())))), new HashSet<>(chosen.departSeats));
    assertFalse(chosen.isRoundTrip);
  }
}
