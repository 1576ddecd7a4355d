/*
 * Cancels KingBus bookings made through the app and checks both sides of the result. On the site,
 * the order in KingBusMemory.SHARED is closed and its seat is freed; in the app, the OrderRecorder
 * store and the records list drop the booking. setUp starts the booking sites before each test,
 * bookKingBus and the records helpers come from RecordsFlow, and booked maps a saved record to the
 * site's order. The cases are cancelling from the list, cancelling from the ticket screen with its
 * result handed back, an order the site no longer has, and an order past its cancel time.
 */
package com.jj.twbus.activity;

import static com.jj.twbus.activity.KingBusFlow.*;
import static com.jj.twbus.activity.RecordsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import app.bus.ticket.OrderRecorder;
import com.jj.twbus.testing.AppFlow;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import sites.BookingSites;
import sites.KingBusMemory;
import ticket.booking.BookingStatus;
import ticket.booking.StatusMessage;

/** Cancelling a KingBus booking made through the app, from the records and from its ticket, on the cancel page's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KingBusCancelTest {
  private final Application app = AppFlow.app();

  @Before
  public void setUp() throws Exception {
    BookingSites.startForApp();
  }

  private KingBusMemory.Order booked(int index) {
    // Maps the app's saved record at this index to the site's order through the order id stored in
    // that record.
    return KingBusMemory.SHARED.order(new OrderRecorder(app).loadAll().get(index).getOrderId());
  }

  @Test
  public void aBookingCancelledFromTheListEndsTheOrderAndLeavesTheList() throws Exception {
    bookKingBus("C100000001", slot(1, 0));
    KingBusMemory.Order order = booked(0);
    KingBusMemory.Bus bus = order.legs.get(0).bus;
    // The seat count is taken before the cancel, so the freed seat can be counted afterwards.
    int left = KingBusMemory.SHARED.seatsLeft(bus);
    RecordViewActivityV2 records = openRecords();

    pressDelete(records, 1);
    // Earlier toasts are cleared before the cancel starts.
    ShadowToast.reset();
    clickPositive(dialog(records, "CancelTktDialog")); // the site shows the customer's one order; cancel
    List<String> agents = userAgents(); // the cancel's own queue, from its first step on
    awaitCancel(records);
    // Every request from the cancel's first step onward must carry the browser's User-Agent.
    assertBrowsersAgent(agents);
    assertFalse(order.open);
    // Exactly one seat comes back, the one this booking held.
    assertEquals(left + 1, KingBusMemory.SHARED.seatsLeft(bus));
    assertEquals(0, shown(records));
    assertTrue(new OrderRecorder(app).loadAll().isEmpty());
  }

  @Test
  public void aBookingCancelledFromItsTicketEndsTheOrderAndTheListRefreshes() throws Exception {
    bookKingBus("C100000002", slot(1, 0));
    bookKingBus("C100000002", slot(1, 60)); // two orders: the site lists them to choose from
    KingBusMemory.Order first = booked(0), second = booked(1);
    RecordViewActivityV2 records = openRecords();

    Intent[] sent = new Intent[1];
    // sent captures the intent the records screen started the ticket screen with, which is needed
    // below to hand the ticket's result back.
    TicketViewActivity ticket = openTicket(records, 2, sent);
    ticket.findViewById(com.jj.twbus.R.id.naviRightBtn).performClick();
    confirmCancel(ticket);
    // After the cancel, the ticket screen closes itself with result code 66.
    assertTrue(ticket.isFinishing());
    assertEquals(66, shadowOf(ticket).getResultCode());
    // Row 2 opened the second booking, so only that order closes and the first stays open.
    assertFalse(second.open);
    assertTrue(first.open);
    // Robolectric does not deliver the result by itself, so it is passed to records by hand, and
    // the list must then reload down to the remaining order.
    shadowOf(records).receiveResult(sent[0], 66, shadowOf(ticket).getResultIntent());
    assertEquals(1, shown(records));
    assertEquals(first.number, new OrderRecorder(app).loadAll().get(0).getOrderId());
  }

  @Test
  public void anOrderTheSiteNoLongerHasIsDeletedHere() throws Exception {
    bookKingBus("C100000003", slot(1, 0));
    KingBusMemory.SHARED.cancel(booked(0)); // cancelled on the site's own pages
    cancelGoneBooking(openRecords());
  }

  @Test
  public void anOrderPastItsCancelTimeIsRefusedAndStays() throws Exception {
    bookKingBus("C100000004", slot(0, 20)); // the bus leaves within the hour
    RecordViewActivityV2 records = openRecords();
    TicketViewActivity ticket = openTicket(records, 1, new Intent[1]);

    ticket.findViewById(com.jj.twbus.R.id.naviRightBtn).performClick();
    confirmCancel(ticket);
    AlertDialog error = AppFlow.platformDialog(ticket, "errorDialog");
    assertEquals(StatusMessage.getMessage(BookingStatus.CloudManagerStatusOverTimeCanNotCancel, app), shadowOf(error).getMessage().toString());
    AppFlow.clickOk(error);
    // Refused: the ticket screen stays open, and the order stays on both the site and in the
    // store.
    assertFalse(ticket.isFinishing());
    assertTrue(booked(0).open);
    List<?> kept = new OrderRecorder(app).loadAll();
    assertEquals(1, kept.size());
  }
}
