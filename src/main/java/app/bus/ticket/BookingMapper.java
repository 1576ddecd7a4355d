package app.bus.ticket;

import app.util.ListStringUtils;

import app.booking.model.BusType;
import app.booking.model.BookingOrder;
import app.booking.model.BookingDetails;
import app.booking.model.BusBrand;

public abstract class BookingMapper {

    public BookingMapper() {
        super();
    }

    /**
     * Copies a BookingInfo into a new BookingOrder and its BookingDetails, slot by slot as the
     * confirm screens stored them (see BookingInfo). Needs a non-null brandTag and roundTrip,
     * and a non-null busTypeName for KBus.
     */
    public static BookingOrder buildBusInfo(BookingInfo bookingInfo) {
    	BookingDetails bookingDetails = new BookingDetails();
        BookingOrder ticketObj = new BookingOrder();
        BusBrand busBrand;

        // The comparison ignores case, so "kbus" also selects KingBus. Every other tag becomes
        // UBus.
        boolean isKBus = bookingInfo.getBrandTag().equalsIgnoreCase("KBus");

        if(isKBus) {
            busBrand = BusBrand.BusTypeKingBus;
        } else {
            busBrand = BusBrand.BusTypeUBus;
        }

        ticketObj.departureDateText = bookingInfo.getDepartureDateText();
        ticketObj.departTime = bookingInfo.getDepartTime();
        ticketObj.seatTypesOutbound = bookingInfo.parseSeatTypes(bookingInfo.getSeatTypesOutbound());
        ticketObj.seatPricesOutbound = ListStringUtils.splitList(bookingInfo.getSeatPricesOutbound());
        ticketObj.expirationDate = bookingInfo.getExpirationDate();
        ticketObj.station = bookingInfo.getStationName();

        bookingDetails.userId = bookingInfo.getBookerId();
        bookingDetails.userMobile = bookingInfo.getBookerMobile();
        bookingDetails.userName = bookingInfo.getBookerName();
        bookingDetails.returnDate = bookingInfo.getReturnDate();
        bookingDetails.ticketNumber = bookingInfo.getTicketNumber();
        ticketObj.details = bookingDetails;
        ticketObj.expirationTime = bookingInfo.getExpirationTime();
        ticketObj.seatNumbersOutbound = bookingInfo.parseSeatNumbers(bookingInfo.getSeatNumbersOutbound());
        ticketObj.departDate = bookingInfo.getDepartDate();
        ticketObj.brand = busBrand;

        ticketObj.paymentDeadline = bookingInfo.getPaymentDeadline();
        ticketObj.totalFare = bookingInfo.getTotalFare();

        // The check is case-sensitive: only the exact string "true" marks a round trip.
        ticketObj.isRoundTrip = bookingInfo.getRoundTrip().equals("true");

        // The return leg's date, text, time, seats, seat types and route are copied only for
        // round trips. Otherwise they keep BookingOrder's own defaults.
        if(ticketObj.isRoundTrip == true) {
            ticketObj.returnDate = bookingInfo.getReturnDate();
            ticketObj.returnDateText = bookingInfo.getReturnDateText();
            ticketObj.returnTime = bookingInfo.getReturnTime();
            ticketObj.seatNumbersReturn = ListStringUtils.splitList(bookingInfo.getSeatNumbersReturn());
            ticketObj.seatTypesReturn = ListStringUtils.splitList(bookingInfo.getSeatTypesReturn());
            ticketObj.returnRoute = bookingInfo.getReturnRoute();
        }

        ticketObj.pickupFlag = bookingInfo.getPickupFlag();

        // busType is set only for KingBus with a recognised layout.
        if(busBrand == BusBrand.BusTypeKingBus) {
            if(bookingInfo.getBusTypeName().equals("kBusThreeRow")) {
                ticketObj.busType = BusType.kBusTypeThreeRow;
            } else if(bookingInfo.getBusTypeName().equals("kBusFourRow")) {
                ticketObj.busType = BusType.kBusTypeFourRow;
            }
        }

        // for both UBus and KBus
        ticketObj.outboundRoute = bookingInfo.getOutboundRoute();
        ticketObj.orderId = bookingInfo.getOrderId();

        return ticketObj;
    }

}
