/*
 * Tests the KingBus bus list against the timetable the search returned in the BookingOrder extra.
 * It checks each row's seats-left count, the seat map that the chosen bus opens, and the
 * round-trip rule that both legs use the same coach type. Each test fills the form and searches
 * through KingBusFlow, starts the list with the intent the search sent, and taps rows. It then
 * compares the next intent's order with the coach that KingBusMemory.SHARED holds for the listed
 * date and time.
 */
package com.jj.twbus.activity;

import static com.jj.twbus.activity.KingBusFlow.*;
import static com.jj.twbus.testing.AppFlow.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import app.booking.model.BookingOrder;
import app.booking.model.BusSchedule;
import app.booking.model.BusType;
import com.jj.twbus.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import sites.KingBusMemory;
import ticket.booking.BookingStatus;
import ticket.booking.StatusMessage;

/** The KingBus bus list: the stand-in's buses with their seats left, one way and round trip. */
@RunWith(RobolectricTestRunner.class)
public class KingBusBusListTest {

  @Test
  public void theListShowsTheSeatsLeftAndTheChosenBusOpensItsSeats() throws Exception {
    Intent found = search(fillForm("A400000001", 1, 0, slot(1, 0), null));
    BookingOrder search = order(found);
    BusListViewActivityUBusV2 buses = start(BusListViewActivityUBusV2.class, found);
    ListView list = buses.findViewById(R.id.buslistListView);
    // Row 0 is a header, so the list has one row more than the number of buses, and row n shows
    // bus n - 1.
    assertEquals(search.departSchedules.size() + 1, list.getCount());
    for (int row = 1; row < list.getCount(); row++) {
      BusSchedule bus = search.departSchedules.get(row - 1);
      TextView left = row(list, row).findViewById(R.id.kBusRemaingingSeatsTextView);
      // Every non-digit is stripped from the row's text, so only the count is compared with
      // vacancy.
      assertEquals(bus.vacancy, left.getText().toString().replaceAll("\\D", ""));
    }

    // The first four-row coach is chosen, so the seat map checked below belongs to that coach
    // type.
    int chosen = busRow(search.departSchedules, BusType.kBusTypeFourRow);
    tap(list, chosen);
    BookingOrder picked = order(expectNext(buses));
    KingBusMemory.Bus coach = coach(search, search.departSchedules.get(chosen - 1), false);
    // listIndex holds the bus's zero-based timetable index as a string; for example, list row 3
    // gives "2".
    assertEquals(String.valueOf(chosen - 1), picked.schedule.listIndex);
    assertEquals(BusType.kBusTypeFourRow, picked.busType);
    assertEquals(coach.seats(), picked.seatMap.seats);
    // The booked seats passed on must be exactly the seats already taken on that coach in memory.
    assertEquals(KingBusMemory.SHARED.taken(coach), picked.seatMap.bookedSeats);
  }

  @Test
  public void aListPausedAndResumedStillOpensTheChosenBusSeats() throws Exception {
    // The list is built, paused and resumed before the tap, so the tap must still start the seat
    // map after the resume path has run again.
    BusListViewActivityUBusV2 buses = Robolectric.buildActivity(BusListViewActivityUBusV2.class,
        search(fillForm("A400000003", 1, 0, slot(1, 0), null))).setup().pause().resume().get(); // partly covered, then in front again
    tap(buses.findViewById(R.id.buslistListView), 1);
    assertEquals(BusSeatViewActivityUBusV2.class.getName(), expectNext(buses).getComponent().getClassName());
  }

  @Test
  public void aRoundTripTakesOneBusEachWayOfOneCoachType() throws Exception {
    Intent found = search(fillForm("A400000002", 1, 0, slot(1, 0), slot(3, 0)));
    BookingOrder search = order(found);
    BusListViewActivityUBusV2 buses = start(BusListViewActivityUBusV2.class, found);
    List<ListView> legs = tabLists(buses);
    View done = buses.findViewById(R.id.naviRightBtn);
    ViewPager pager = buses.findViewById(R.id.pager);

    // A three-row coach is taken outbound. The pager then moves to the return tab, and done stays
    // hidden until both legs are picked.
    tap(legs.get(0), busRow(search.departSchedules, BusType.kBusTypeThreeRow));
    assertEquals(View.INVISIBLE, done.getVisibility());
    assertEquals(1, pager.getCurrentItem());
    // A four-row coach on the return leg does not match the outbound coach type.
    tap(legs.get(1), busRow(search.returnSchedules, BusType.kBusTypeFourRow));
    assertEquals(View.VISIBLE, done.getVisibility());
    done.performClick();
    // With mismatched types, done starts nothing and the error dialog is shown instead.
    assertNull(awaitNext(buses));
    assertEquals(StatusMessage.getMessage(BookingStatus.CloudManagerStatusRoundTripBusTypeMustSameError, app()), errorMessage(buses));
    // The error is dismissed, so the next done press is not stopped by the old dialog.
    errorOk(buses);

    int back = busRow(search.returnSchedules, BusType.kBusTypeThreeRow);
    tap(legs.get(1), back);
    done.performClick();
    BookingOrder picked = order(expectNext(buses));
    KingBusMemory.Bus coach = coach(search, search.returnSchedules.get(back - 1), true);
    // The outbound map still holds the three-row coach's 27 seats after the return bus is changed.
    assertEquals(27, picked.seatMap.seats.size());
    assertEquals(coach.seats(), picked.returnSeatMap.seats);
    assertEquals(new ArrayList<>(KingBusMemory.SHARED.taken(coach)), picked.returnSeatMap.bookedSeats);
  }
}
