/*
 * Cancels UBus bookings made by bookUBus and checks the result on UBusMemory.SHARED. Each test
 * books its own bus under its own ID and notes that bus's free seats. It then cancels through
 * RecordsFlow's steps, from the records list or from the ticket screen, and expects the cancelled
 * seats back. The other cases are a cancel question dropped when the ticket screen is recreated,
 * and a booking the site has already lost being removed after a single cancel request.
 */
package com.jj.twbus.activity;

import static com.jj.twbus.activity.RecordsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import app.bus.ticket.OrderRecorder;
import com.android.volley.RequestQueue;
import com.jj.twbus.R;
import com.jj.twbus.testing.AppFlow;
import com.jj.twbus.testing.Browser;
import com.jj.twbus.testing.SitesInTaiwan;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import sites.UBusMemory;
import ticket.booking.HttpClientManager;

/**
 * Cancelling a UBus booking made through the app, from the records and from its ticket: the page's
 * token and cookie, then one cancel call a seat, on the booking site's stand-in. The phone is in
 * Taiwan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Browser.class)
public class UBusCancelTest {
  @Rule public final SitesInTaiwan sites = new SitesInTaiwan();
  private final Application app = AppFlow.app();

  /** The stand-in's bus of the saved booking (its order id starts with the bus's SchNo). */
  private UBusMemory.Bus bookedBus() {
    // Uses only the first saved record, so it relies on each test having booked exactly once.
    return UBusMemory.SHARED.bus(new OrderRecorder(app).loadAll().get(0).getOrderId().split("#")[0]);
  }

  @Test
  public void aBookingCancelledFromTheListFreesItsSeatsAndLeavesTheList() {
    bookUBus("U100000001", 2, 12, 0, "1", "2");
    UBusMemory.Bus bus = bookedBus();
    // Read after booking, so the checks below add just the cancelled seats: two here, one for the
    // single-seat tests.
    int left = UBusMemory.SHARED.seatsLeft(bus);
    RecordViewActivityV2 records = openRecords();

    pressDelete(records, 1);
    confirmCancel(records);
    assertEquals(left + 2, UBusMemory.SHARED.seatsLeft(bus));
    assertEquals(0, shown(records));
    assertTrue(new OrderRecorder(app).loadAll().isEmpty());
  }

  @Test
  public void aBookingCancelledFromItsTicketFreesItsSeatsAndTheListRefreshes() {
    bookUBus("U100000002", 2, 13, 0, "3");
    UBusMemory.Bus bus = bookedBus();
    int left = UBusMemory.SHARED.seatsLeft(bus);
    RecordViewActivityV2 records = openRecords();

    // A one-element array lets openTicket hand back the intent it started the ticket with. That
    // intent is then passed to receiveResult with the ticket's result, so the list reacts and
    // refreshes.
    Intent[] sent = new Intent[1];
    TicketViewActivity ticket = openTicket(records, 1, sent);
    ticket.findViewById(R.id.naviRightBtn).performClick();
    confirmCancel(ticket);
    assertTrue(ticket.isFinishing());
    assertEquals(left + 1, UBusMemory.SHARED.seatsLeft(bus));
    shadowOf(records).receiveResult(sent[0], shadowOf(ticket).getResultCode(), shadowOf(ticket).getResultIntent());
    assertEquals(0, shown(records));
  }

  @Test
  public void aCancelAskedWhenTheTicketTurnsIsAskedAgain() {
    bookUBus("U100000004", 2, 15, 0, "6");
    UBusMemory.Bus bus = bookedBus();
    int left = UBusMemory.SHARED.seatsLeft(bus);
    RecordViewActivityV2 records = openRecords();
    AppFlow.clickRow(recordList(records), 1);
    // Built with a controller kept here, so the test can recreate the same ticket screen.
    ActivityController<TicketViewActivity> ticket =
        Robolectric.buildActivity(TicketViewActivity.class, shadowOf(records).getNextStartedActivityForResult().intent).setup();
    AppFlow.idle();

    ticket.get().findViewById(R.id.naviRightBtn).performClick();
    AppFlow.idle();
    ticket.recreate(); // the question closes: its OK would act for the screen gone
    AppFlow.idle();
    // The recreated screen has no cancel question. A second press asks again, and that
    // confirmation frees the seat.
    assertNull(ticket.get().getSupportFragmentManager().findFragmentByTag("CancelTktDialog"));
    ticket.get().findViewById(R.id.naviRightBtn).performClick();
    confirmCancel(ticket.get());
    assertEquals(left + 1, UBusMemory.SHARED.seatsLeft(bus));
  }

  @Test
  public void aBookingTheSiteNoLongerHasIsDeletedHere() {
    bookUBus("U100000003", 2, 14, 0, "4", "5");
    UBusMemory.Bus bus = bookedBus();
    // Both seats are cancelled directly on the site first, so the app's cancel meets a booking
    // that no longer exists.
    UBusMemory.SHARED.cancel(bus, 4, "U100000003"); // cancelled on the site's own pages
    UBusMemory.SHARED.cancel(bus, 5, "U100000003");
    RecordViewActivityV2 records = openRecords();
    List<String> sent = new ArrayList<>();
    // Records every URL queued on the app's Volley queue. The number of cancel calls can then be
    // counted, expecting one for a two-seat booking.
    HttpClientManager.getInstance(app).requestQueue.addRequestEventListener((request, event) -> {
      if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sent.add(request.getUrl());
    });
    cancelGoneBooking(records);
    assertEquals(1, sent.stream().filter(url -> url.endsWith("/Get_CancelBooking")).count()); // the first seat's answer says it all
  }
}
