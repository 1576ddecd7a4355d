/*
 * Runs one OrderRecorder life cycle: save a King Bus record and a U-Bus record, reopen the store,
 * then list, look up by operator id, load single bookings, save a duplicate and delete. It shows
 * that records outlive the OrderRecorder that wrote them and that loadAll returns them in save
 * order.
 */
package app.bus.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.booking.model.Flags;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ticket records: saved by the confirm screens, listed and found by the record and ticket screens, deleted on cancel. */
@RunWith(RobolectricTestRunner.class)
public class OrderRecorderTest {

  private final Context app = RuntimeEnvironment.getApplication();

  @Test
  public void recordsAreSavedFoundByTheirOperatorsOrderIdListedAndDeleted() {
    new UserTable(app); // the passengers' table already in the one database
    OrderRecorder confirm = new OrderRecorder(app);
    long kingBus = confirm.saveRecord(ConfirmedOrders.record(ConfirmedOrders.kingBusRoundTrip("K001")));
    confirm.updateRecord(confirm.findKingBusRecordId("K001"));
    long uBus = confirm.saveRecord(ConfirmedOrders.record(ConfirmedOrders.uBusOneWay("U001#20300311")));
    confirm.updateRecord(confirm.findUBusRecordId("U001#20300311"));
    // Closed before a new OrderRecorder reads, so the later checks see only what the first one
    // stored.
    confirm.close();

    OrderRecorder records = new OrderRecorder(app);
    List<BookingInfo> all = records.loadAll();
    assertEquals(2, all.size());
    // loadAll lists the records in save order: the King Bus one first, then the U-Bus one.
    assertEquals(kingBus, all.get(0).getRecordId());
    assertEquals(uBus, all.get(1).getRecordId());
    assertEquals("K001", all.get(0).getKingBusOrderId());
    assertEquals("7_,_8", all.get(0).getSeatNumbersReturn());
    assertEquals("260_,_130", all.get(1).getSeatPricesOutbound());

    assertEquals(kingBus, records.findKingBusRecordId("K001"));
    assertEquals(uBus, records.findUBusRecordId("U001#20300311"));
    assertEquals(-1, records.findUBusRecordId("K001")); // each operator's id is looked up in its own slot
    assertEquals(-1, records.findKingBusRecordId("K002"));
    BookingInfo ticket = records.loadBooking(uBus);
    assertEquals("A123456789", ticket.getBookerId());
    assertEquals("0912345678", ticket.getBookerMobile());
    assertEquals(Flags.pickupAtStationOnly, ticket.getPickupFlag());
    // -1, the id a failed lookup returns, loads nothing.
    assertNull(records.loadBooking(-1));

    // a second save of the same order is the one found
    long again = records.saveRecord(ConfirmedOrders.record(ConfirmedOrders.kingBusRoundTrip("K001")));
    // The lookup returns the newest record with that id, not the first one saved.
    assertEquals(again, records.findKingBusRecordId("K001"));

    assertTrue(records.deleteRecord(kingBus));
    // deleteRecordItems still returns true after deleteRecord, so the two remove different data;
    // the second call finds nothing left and returns false.
    assertTrue(records.deleteRecordItems(kingBus));
    assertFalse(records.deleteRecordItems(kingBus));
    assertNull(records.loadBooking(kingBus));
    // Three saves minus one delete leaves the duplicate King Bus record and the U-Bus record.
    assertEquals(2, records.loadAll().size());
  }
}
