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
     * Copies a BookingInfo into a new BookingOrder and its BookingDetails. Needs non-null company
     * and seatSelectable, and a non-null layoutType for KBus.
     */
    public static BookingOrder buildBusInfo(BookingInfo bookingInfo) {
    	BookingDetails bookingDetails = new BookingDetails();
        BookingOrder ticketObj = new BookingOrder();
        BusBrand busBrand;

        // The comparison ignores case, so "kbus" also selects KingBus. Every other company becomes
        // UBus.
        boolean isKBus = bookingInfo.getCompany().equalsIgnoreCase("KBus");

        if(isKBus) {
            busBrand = BusBrand.BusTypeKingBus;
        } else {
            busBrand = BusBrand.BusTypeUBus;
        }

        ticketObj.destination = bookingInfo.getDestination();
        ticketObj.coachType = bookingInfo.getCoachType();
        ticketObj.seatTypes = bookingInfo.parseSeatTypes(bookingInfo.getSeatType());
        ticketObj.busModels = bookingInfo.parseBusModels(bookingInfo.getBusModel());
        ticketObj.arrivalCities = bookingInfo.parseArrivalCities(bookingInfo.getArrivalCity());
        ticketObj.stationName = bookingInfo.getStationName();

        bookingDetails.origin = bookingInfo.getOrigin();
        bookingDetails.childCount = bookingInfo.getChildCount();
        bookingDetails.originStation = bookingInfo.getOriginStation();
        bookingDetails.returnDate = bookingInfo.getReturnDate();
        bookingDetails.seatNumber = bookingInfo.getSeatNumber();
        ticketObj.details = bookingDetails;
        ticketObj.pickupAddress = bookingInfo.getPickupAddress();
        ticketObj.dropoffAddress = bookingInfo.getDropoffAddress();
        ticketObj.departureCity = bookingInfo.getDepartureCity();
        ticketObj.busBrand = busBrand;

        String selectable = bookingInfo.getSeatSelectable();
        ticketObj.confirmState = bookingInfo.getConfirmState();
        ticketObj.refundable = bookingInfo.getRefundable();

        // The check is case-sensitive: only the exact string "true" enables seat selection.
        ticketObj.seatSelectable = bookingInfo.getSeatSelectable().equals("true");

        // Dates, departure time, seat list, stops and pickup point are copied only for
        // seat-selectable bookings. Otherwise they keep BookingOrder's own defaults.
        if(ticketObj.seatSelectable == true) {
            ticketObj.bookingDate = bookingInfo.getBookingDate();
            ticketObj.travelDate = bookingInfo.getTravelDate();
            ticketObj.departureTime = bookingInfo.getDepartureTime();
            ticketObj.seatNumbers = ListStringUtils.splitList(bookingInfo.getSeatNumbers());
            ticketObj.stopIds = ListStringUtils.splitList(bookingInfo.getStopIds());
            ticketObj.pickupPoint = bookingInfo.getPickupPoint();
        }

        ticketObj.seatCount = bookingInfo.getSeatCount();

        // busType is set only for KingBus with a recognised layout. The seat label below also
        // switches on brand.
        if(busBrand == BusBrand.BusTypeKingBus) {
            BusType layoutType;

            if(bookingInfo.getLayoutType().equals("kBusThreeRow")) {
                layoutType = BusType.kBusTypeThreeRow;
                ticketObj.busType = layoutType;
            } else if(bookingInfo.getLayoutType().equals("kBusFourRow")) {
                layoutType = BusType.kBusTypeFourRow;
                ticketObj.busType = layoutType;
            }
        }

        // for both UBus and KBus
        ticketObj.seatLabel = (busBrand == BusBrand.BusTypeKingBus) ?
                bookingInfo.getKingBusSeatLabel() : bookingInfo.getSeatLabel();
        ticketObj.routeCode = bookingInfo.getRouteCode();

        return ticketObj;
    }

}
