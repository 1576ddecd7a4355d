/*
 * Checks that a confirmed order survives being saved as a record and mapped back. Each test builds
 * an order with ConfirmedOrders, saves its record through OrderRecorder, rebuilds a BookingOrder
 * with BookingMapper.buildBusInfo, and passes it through an Intent extra. The King Bus test checks
 * both legs and all the shared fields. The U-Bus test checks prices and the deadline, and checks
 * that no return leg appears.
 */
package app.bus.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;
import app.booking.model.BusType;
import app.booking.model.Flags;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A saved record turned back into the order the ticket screen shows (RecordViewActivityV2 -> TicketViewActivity). */
@RunWith(RobolectricTestRunner.class)
public class BookingMapperTest {

  /**
   * Robolectric's application context, which backs each OrderRecorder built in these tests.
   */
  private final Context app = RuntimeEnvironment.getApplication();

  /** Saves the confirmed order's record, then maps it back as the record list does, through the intent's parcel. */
  private BookingOrder reopened(BookingOrder confirmed, OrderRecorder store) {
    store.saveRecord(ConfirmedOrders.record(confirmed));
    // get(0) assumes the record just saved is the only one in the store.
    BookingOrder order = BookingMapper.buildBusInfo(store.loadAll().get(0));
    Intent intent = new Intent().putExtra("orderObject", order);
    // Because getParcelableExtra's result is assigned to a BookingOrder, BookingOrder must
    // implement Parcelable.
    return intent.getParcelableExtra("orderObject");
  }

  @Test
  public void aKingBusRoundTripComesBackWithBothLegs() {
    OrderRecorder store = new OrderRecorder(app);
    BookingOrder order = reopened(ConfirmedOrders.kingBusRoundTrip("K001"), store);

    assertEquals(BusBrand.BusTypeKingBus, order.brand);
    assertEquals(BusType.kBusTypeThreeRow, order.busType);
    assertEquals(store.findKingBusRecordId("K001"), store.findKingBusRecordId(order.orderId)); // the ticket screen finds its record
    assertTrue(order.isRoundTrip);
    // order() builds this text as the date, a space and the time: "2030/03/10" and "08:30".
    assertEquals("2030/03/10 08:30", order.departureDateText);
    assertEquals("台北-台中", order.outboundRoute);
    // The seat lists were joined into one string by record() and come back as lists in the same
    // order.
    assertEquals(Arrays.asList("11", "12"), order.seatNumbersOutbound);
    assertEquals(Arrays.asList("全票", "孩童票"), order.seatTypesOutbound);
    assertEquals("2030/03/12 (週二) 18:00", order.returnDateText);
    assertEquals("2030/03/12", order.returnDate);
    assertEquals("18:00", order.returnTime);
    assertEquals("台中-台北", order.returnRoute);
    assertEquals(Arrays.asList("7", "8"), order.seatNumbersReturn);
    assertEquals(Arrays.asList("全票", "半票"), order.seatTypesReturn);
    assertEquals(Flags.pickupAtStationOrStore, order.pickupFlag);
    assertEquals("王小明", order.details.userName);
    assertEquals("A123456789", order.details.userId);
    assertEquals("0912345678", order.details.userMobile);
    assertEquals("345678", order.details.ticketNumber);
    assertEquals("390", order.totalFare);
    assertEquals("2030/03/09", order.expirationDate);
    assertEquals("23:59", order.expirationTime);
    assertEquals("台北轉運站", order.station);
  }

  @Test
  public void aUBusOneWayComesBackWithPricesDeadlineAndNoReturnLeg() {
    OrderRecorder store = new OrderRecorder(app);
    BookingOrder order = reopened(ConfirmedOrders.uBusOneWay("U001#20300311"), store);

    assertEquals(BusBrand.BusTypeUBus, order.brand);
    assertEquals(store.findUBusRecordId("U001#20300311"), store.findUBusRecordId(order.orderId));
    assertFalse(order.isRoundTrip);
    // record() writes a bus type name only for King Bus, so a U-Bus order maps back with no type.
    assertNull(order.busType);
    assertEquals("2030/03/11", order.departDate);
    assertEquals("09:40", order.departTime);
    // Prices are saved only on the U-Bus branch of record(), so this is the one test that sees
    // them.
    assertEquals(Arrays.asList("260", "130"), order.seatPricesOutbound);
    assertEquals(Arrays.asList("11", "12"), order.seatNumbersOutbound);
    assertEquals("2030/03/10(週日) 23:59", order.paymentDeadline);
    assertEquals(Flags.pickupAtStationOnly, order.pickupFlag);
    // The one-way order never sets return fields, and record() skips them for non-round trips, so
    // both come back null.
    assertNull(order.returnDateText);
    assertNull(order.returnRoute);
  }
}
