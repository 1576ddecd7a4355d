/*
 * Builds the test orders and their saved records by hand. order fills the fields both operators
 * share, kingBusRoundTrip and uBusOneWay add their own, and record copies an order into a
 * BookingInfo the way the confirm screens do. Tests save the result of record and compare what
 * comes back with the order's fields.
 */
package app.bus.ticket;

import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;
import app.booking.model.BusType;
import app.booking.model.Flags;
import app.util.ListStringUtils;
import java.util.ArrayList;
import java.util.Arrays;

/** Orders as the booking sites confirm them, and the records the confirm screens save of them. */
final class ConfirmedOrders {
  private ConfirmedOrders() {}

  /**
   * Adds a return leg and the three-row bus type on top of order(); the caller's orderId becomes
   * the King Bus id.
   */
  static BookingOrder kingBusRoundTrip(String orderId) {
    BookingOrder order = order(BusBrand.BusTypeKingBus, orderId, "2030/03/10", "08:30", "台北-台中");
    order.isRoundTrip = true;
    order.busType = BusType.kBusTypeThreeRow;
    order.returnDate = "2030/03/12";
    order.returnTime = "18:00";
    order.returnDateText = "2030/03/12 (週二) 18:00";
    order.returnRoute = "台中-台北";
    // Wrapped in ArrayList because record() casts these lists to ArrayList, and a bare
    // Arrays.asList list would fail that cast.
    order.seatNumbersReturn = new ArrayList<>(Arrays.asList("7", "8"));
    order.seatTypesReturn = new ArrayList<>(Arrays.asList("全票", "半票"));
    order.pickupFlag = Flags.pickupAtStationOrStore;
    return order;
  }

  /**
   * One-way, with no bus type; it adds per-seat prices and a payment deadline.
   */
  static BookingOrder uBusOneWay(String orderId) {
    BookingOrder order = order(BusBrand.BusTypeUBus, orderId, "2030/03/11", "09:40", "台北轉運站-朝馬站");
    order.seatPricesOutbound = new ArrayList<>(Arrays.asList("260", "130"));
    order.paymentDeadline = "2030/03/10(週日) 23:59";
    order.pickupFlag = Flags.pickupAtStationOnly;
    return order;
  }

  private static BookingOrder order(BusBrand brand, String orderId, String date, String time, String route) {
    BookingOrder order = new BookingOrder();
    order.brand = brand;
    order.orderId = orderId;
    // Relies on new BookingOrder() having already created details, where the four booker fields
    // are stored.
    order.details.userName = "王小明";
    order.details.userId = "A123456789";
    order.details.userMobile = "0912345678";
    order.details.ticketNumber = "345678";
    order.station = "台北轉運站";
    order.departDate = date;
    order.departTime = time;
    // For example, "2030/03/11" and "09:40" give "2030/03/11 09:40".
    order.departureDateText = date + " " + time;
    order.outboundRoute = route;
    order.expirationDate = "2030/03/09";
    order.expirationTime = "23:59";
    order.seatNumbersOutbound = new ArrayList<>(Arrays.asList("11", "12"));
    order.seatTypesOutbound = new ArrayList<>(Arrays.asList("全票", "孩童票"));
    order.totalFare = "390";
    return order;
  }

  /** The record ConfirmViewActivity / ConfirmViewActivityUBusV2 (fillOrderRecord) save of an order. */
  static BookingInfo record(BookingOrder order) {
    BookingInfo record = new BookingInfo();
    // The brand alone selects the id slot, the brand tag and which optional fields are written.
    boolean kingBus = order.brand == BusBrand.BusTypeKingBus;
    record.setBookerName(order.details.userName);
    record.setBookerId(order.details.userId);
    record.setTicketNumber(order.details.ticketNumber);
    record.setBookerMobile(order.details.userMobile);
    record.setStationName(order.station);
    record.setDepartDate(order.departDate);
    record.setDepartTime(order.departTime);
    record.setExpirationDate(order.expirationDate);
    record.setExpirationTime(order.expirationTime);
    record.setDepartureDateText(order.departureDateText);
    record.setOutboundRoute(order.outboundRoute);
    record.setPaymentDeadline(order.paymentDeadline);
    record.setPickupFlag(order.pickupFlag);
    // The return leg is saved only for King Bus round trips; any other order leaves the return
    // fields unset.
    if (kingBus && order.isRoundTrip) {
      record.setReturnDate(order.returnDate);
      record.setReturnRoute(order.returnRoute);
      record.setReturnTime(order.returnTime);
      record.setReturnDateText(order.returnDateText);
      // joinList flattens a list into one string; for example, ["7", "8"] becomes "7_,_8", as
      // OrderRecorderTest reads it back.
      record.setSeatNumbersReturn(ListStringUtils.joinList((ArrayList) order.seatNumbersReturn));
      record.setSeatTypesReturn(ListStringUtils.joinList((ArrayList) order.seatTypesReturn));
    }
    // Stored as the text "true" or "false", not as a boolean.
    record.setRoundTrip(order.isRoundTrip ? "true" : "false");
    // Any type other than three-row, null included, is saved as "kBusFourRow".
    if (kingBus) record.setBusTypeName(order.busType == BusType.kBusTypeThreeRow ? "kBusThreeRow" : "kBusFourRow");
    record.setSeatTypesOutbound(ListStringUtils.joinList((ArrayList) order.seatTypesOutbound));
    record.setSeatNumbersOutbound(ListStringUtils.joinList((ArrayList) order.seatNumbersOutbound));
    if (kingBus) {
      record.setKingBusOrderId(order.orderId);
      record.setBrandTag("KBus");
    } else {
      record.setSeatPricesOutbound(ListStringUtils.joinList((ArrayList) order.seatPricesOutbound));
      record.setUBusOrderId(order.orderId);
      record.setBrandTag("UBus");
    }
    record.setTotalFare(order.totalFare);
    // The order id is stored twice: in the brand's own slot above and in this general field.
    record.setOrderId(order.orderId);
    return record;
  }
}
