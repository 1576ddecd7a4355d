/*
 * Carries one booking as plain fields behind getter and setter pairs that store and return values
 * without checking or converting them. Four parse methods split a string into a List through
 * ListStringUtils.splitList and read no field, so their result depends only on the argument.
 * BookingMapper.buildBusInfo reads a subset of the getters and copies those values into a
 * BookingOrder and its BookingDetails, splitting the seat strings on the way. Fields such as
 * ticketNo, cancelable, refundable and recordId are not copied by it. Callers fill the object
 * through setters and only then hand it to the mapper.
 */
package app.bus.ticket;

import java.io.Serializable;
import java.util.List;

import app.util.ListStringUtils;

/**
 * Flat serializable holder of booking fields, kept mostly as raw strings. BookingMapper turns it
 * into a BookingOrder. Flags such as roundTrip and cancelable are the strings "true" or
 * "false", not booleans.
 */
public class BookingInfo implements Serializable {
	
	/**
	 * confirmState and confirmed are not assigned in the constructor, so they start as null and
	 * false; BookingMapper copies neither of them.
	 */
	private String confirmState;
	private boolean confirmed;
	/**
	 * bookerId, bookerMobile and bookerName go into the BookingDetails attached to the order, as
	 * userId, userMobile and userName, not into BookingOrder itself.
	 */
	private String bookerId;
	private String originStation;
	private String bookerMobile;
	/**
	 * BookingMapper copies ticketNumber into BookingDetails.ticketNumber; ticketNo is a separate
	 * field it does not copy, so setting only ticketNo leaves the mapped ticket number null.
	 */
	private String ticketNumber;
	/**
	 * BookingMapper reads this twice: it always goes into BookingDetails.returnDate, and into
	 * BookingOrder.returnDate only when roundTrip is exactly "true".
	 */
	private String returnDate;
	/**
	 * For KingBus bookings BookingMapper compares this case-sensitively: "kBusThreeRow" and
	 * "kBusFourRow" pick a layout, while a value such as "kbusthreerow" leaves
	 * BookingOrder.busType unset. For UBus it is not read.
	 */
	private String busTypeName;
	private String orderId;
	private String ticketNo;
	private String routeCode;
	private String passengerName;
	private String brandTag;
	/**
	 * BookingMapper copies neither kingBusOrderId nor uBusOrderId; the order id it copies for both
	 * brands comes from orderId.
	 */
	private String kingBusOrderId;
	private String expirationDate;
	private String uBusOrderId;
	private String stationName;
	private String seatNumbersOutbound;
	private String kingBusSeatLabel;
	private String seatTypesReturn;
	private String expirationTime;
	/**
	 * Held as one string and split with ListStringUtils.splitList when mapped, which BookingMapper
	 * does for both brands.
	 */
	private String seatPricesOutbound;
	private String departDate;
	private String departTime;
	private String returnRoute;
	private String departureDateText;
	private String ownerName;
	private String busNo;
	private String bookingDate;
	private String returnTime;
	private String returnDateText;
	private String seatNumbers;
	private String outboundRoute;
	private String stopIds;
	private String roundTrip;
	/**
	 * Starts as "false" like roundTrip, but BookingMapper never reads it; refundable gets no such
	 * default and starts null.
	 */
	private String cancelable;
	private String bookerName;
	/**
	 * Copied unchanged into BookingOrder.pickupFlag.
	 */
	private int pickupFlag;
	/**
	 * Kept as text and copied to BookingOrder.totalFare as is; nothing here parses or checks it as
	 * a number.
	 */
	private String totalFare;
	private String layoutType;
	private String refundable;

	/**
	 * Everything starts null except roundTrip and cancelable, which start as "false", and
	 * pickupFlag, which starts at 0. BookingMapper calls methods on brandTag and roundTrip, and
	 * on busTypeName for KBus. Those must be non-null before mapping.
	 */
	public BookingInfo() {
		// These null assignments repeat Java's defaults, so only the two "false" strings change a
		// starting value. Fields not listed here, such as paymentDeadline, seatNumbersReturn and
		// seatTypesOutbound, stay null, and recordId keeps its -1 initializer.
		this.bookerId = null;
		this.originStation = null;
		this.bookerMobile = null;
		this.ticketNumber = null;
		this.returnDate = null;
		this.busTypeName = null;
		this.orderId = null;
		this.ticketNo = null;
		this.routeCode = null;
		this.passengerName = null;
		this.brandTag = null;
		this.kingBusOrderId = null;
		this.expirationDate = null;
		this.uBusOrderId = null;
		this.stationName = null;
		this.seatNumbersOutbound = null;
		this.kingBusSeatLabel = null;
		this.seatTypesReturn = null;
		this.expirationTime = null;
		this.seatPricesOutbound = null;
		this.departDate = null;
		this.departTime = null;
		this.returnRoute = null;
		this.departureDateText = null;
		this.ownerName = null;
		this.busNo = null;
		this.bookingDate = null;
		this.returnTime = null;
		this.returnDateText = null;
		this.seatNumbers = null;
		this.outboundRoute = null;
		this.stopIds = null;
		// With this default, BookingMapper skips the return-leg fields unless a caller sets
		// exactly "true".
		this.roundTrip = "false";
		this.cancelable = "false";
		this.bookerName = null;
		this.pickupFlag = 0;
		this.totalFare = null;
		this.layoutType = null;
		this.refundable = null;
	}

	public String getSeatPricesOutbound() {
		return this.seatPricesOutbound;
	}

	public void setSeatPricesOutbound(String seatPricesOutbound) {
		this.seatPricesOutbound = seatPricesOutbound;
		return;
	}

	public String getSeatNumbersOutbound() {
		return this.seatNumbersOutbound;
	}

	public void setSeatNumbersOutbound(String seatNumbersOutbound) {
		this.seatNumbersOutbound = seatNumbersOutbound;
		return;
	}

	public String getDepartTime() {
		return this.departTime;
	}

	public void setDepartTime(String departTime) {
		this.departTime = departTime;
		return;
	}

	public String getExpirationDate() {
		return this.expirationDate;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
		return;
	}

	/**
	 * Uses only its argument, never this object's state; the raw List leaves the element type to
	 * the caller.
	 */
	public List parseArrivalCities(String arrivalCities) {
		return ListStringUtils.splitList(arrivalCities);
	}

	public String getKingBusOrderId() {
		return this.kingBusOrderId;
	}

	public void setKingBusOrderId(String orderId) {
		this.kingBusOrderId = orderId;
		return;
	}

	/**
	 * Splits the same way as parseArrivalCities; both return splitList's result for the given
	 * string.
	 */
	public List parseBusModels(String busModels) {
		return ListStringUtils.splitList(busModels);
	}

	public String getUBusOrderId() {
		return this.uBusOrderId;
	}

	public void setUBusOrderId(String orderId) {
		this.uBusOrderId = orderId;
		return;
	}

	/**
	 * BookingMapper passes seatTypesOutbound through this method but splits seatTypesReturn with
	 * splitList directly, which gives the same result.
	 */
	public List parseSeatTypes(String seatTypes) {
		return ListStringUtils.splitList(seatTypes);
	}

	public String getStationName() {
		return this.stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
		return;
	}

	public String getTicketNumber() {
		return ticketNumber;
	}

	public void setTicketNumber(String ticketNumber) {
		this.ticketNumber = ticketNumber;
	}

	public String getOriginStation() {
		return this.originStation;
	}

	public void setOriginStation(String originStation) {
		this.originStation = originStation;
		return;
	}

	public String getReturnDate() {
		return this.returnDate;
	}

	public void setReturnDate(String returnDate) {
		this.returnDate = returnDate;
		return;
	}

	public String getBookerMobile() {
		return this.bookerMobile;
	}

	public void setBookerMobile(String bookerMobile) {
		this.bookerMobile = bookerMobile;
		return;
	}

	public String getBookerId() {
		return this.bookerId;
	}

	public void setBookerId(String bookerId) {
		this.bookerId = bookerId;
		return;
	}

	/**
	 * Nothing sets or reads this label; the return leg's seat types are in seatTypesReturn.
	 */
	public String getKingBusSeatLabel() {
		return this.kingBusSeatLabel;
	}

	public void setKingBusSeatLabel(String kingBusSeatLabel) {
		this.kingBusSeatLabel = kingBusSeatLabel;
		return;
	}

	public String getLayoutType() {
		return this.layoutType;
	}

	public void setLayoutType(String layoutType) {
		this.layoutType = layoutType;
		return;
	}

	public String getSeatTypesReturn() {
		return this.seatTypesReturn;
	}

	public void setSeatTypesReturn(String seatTypesReturn) {
		this.seatTypesReturn = seatTypesReturn;
		return;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	public String getConfirmState() {
		return this.confirmState;
	}

	public void setConfirmState(String confirmState) {
		this.confirmState = confirmState;
		return;
	}

	public String getRefundable() {
		return this.refundable;
	}

	public void setRefundable(String refundable) {
		this.refundable = refundable;
		return;
	}

	public String getTicketNo() {
		return ticketNo;
	}

	public void setTicketNo(String ticketNo) {
		this.ticketNo = ticketNo;
	}

	public String getRouteCode() {
		return this.routeCode;
	}

	public void setRouteCode(String routeCode) {
		this.routeCode = routeCode;
		return;
	}

	public String getBusTypeName() {
		return this.busTypeName;
	}

	public void setBusTypeName(String busTypeName) {
		this.busTypeName = busTypeName;
		return;
	}

	public String getPassengerName() {
		return passengerName;
	}

	public void setPassengerName(String passengerName) {
		this.passengerName = passengerName;
	}

	public String getBrandTag() {
		return brandTag;
	}

	public void setBrandTag(String brandTag) {
		this.brandTag = brandTag;
	}

	public String getCancelable() {
		return this.cancelable;
	}

	public void setCancelable(String cancelable) {
		this.cancelable = cancelable;
		return;
	}

	public String getRoundTrip() {
		return this.roundTrip;
	}

	public void setRoundTrip(String roundTrip) {
		this.roundTrip = roundTrip;
		return;
	}

	public String getReturnRoute() {
		return this.returnRoute;
	}

	public void setReturnRoute(String returnRoute) {
		this.returnRoute = returnRoute;
		return;
	}

	public String getBookerName() {
		return this.bookerName;
	}

	public void setBookerName(String name) {
		this.bookerName = name;
		return;
	}

	/**
	 * One of the Flags values, 0 by default.
	 */
	public int getPickupFlag() {
		return this.pickupFlag;
	}

	public void setPickupFlag(int pickupFlag) {
		this.pickupFlag = pickupFlag;
		return;
	}

	public String getTotalFare() {
		return this.totalFare;
	}

	public void setTotalFare(String totalFare) {
		this.totalFare = totalFare;
		return;
	}

	public long getRecordId() {
		return recordId;
	}

	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getReturnTime() {
		return this.returnTime;
	}

	public void setReturnTime(String returnTime) {
		this.returnTime = returnTime;
		return;
	}

	/**
	 * Nothing sets or reads this list; the outbound seat numbers are in seatNumbersOutbound.
	 */
	public String getSeatNumbers() {
		return this.seatNumbers;
	}

	public void setSeatNumbers(String seatNumbers) {
		this.seatNumbers = seatNumbers;
		return;
	}

	/**
	 * Copied for every booking of both brands, unlike returnRoute, which BookingMapper copies only
	 * for round trips.
	 */
	public String getOutboundRoute() {
		return this.outboundRoute;
	}

	public void setOutboundRoute(String outboundRoute) {
		this.outboundRoute = outboundRoute;
		return;
	}

	public String getStopIds() {
		return this.stopIds;
	}

	public void setStopIds(String stopIds) {
		this.stopIds = stopIds;
		return;
	}

	public String getReturnDateText() {
		return this.returnDateText;
	}

	public void setReturnDateText(String returnDateText) {
		this.returnDateText = returnDateText;
		return;
	}

	public String getBookingDate() {
		return this.bookingDate;
	}

	public void setBookingDate(String bookingDate) {
		this.bookingDate = bookingDate;
		return;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	/**
	 * departureDateText and departDate are copied to BookingOrder separately and unchanged;
	 * neither is derived from the other here.
	 */
	public String getDepartureDateText() {
		return this.departureDateText;
	}

	public void setDepartureDateText(String departureDateText) {
		this.departureDateText = departureDateText;
		return;
	}

	public String getBusNo() {
		return busNo;
	}

	public void setBusNo(String busNo) {
		this.busNo = busNo;
	}

	public String getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(String expirationTime) {
		this.expirationTime = expirationTime;
	}

	public String getDepartDate() {
		return this.departDate;
	}

	public void setDepartDate(String departDate) {
		this.departDate = departDate;
		return;
	}


	/**
	 * The initializer runs before the constructor body, so every new BookingInfo starts with
	 * recordId -1 even though the field is declared after the methods. BookingMapper does not copy
	 * it.
	 */
	private long recordId = -1;

	/*
	 * The confirm screens copy a booked order's fields of the same names into these, its lists
	 * joined into strings, and the booker's details from its BookingDetails. stationName is the
	 * boarding point. seatPricesOutbound is kept for UBus only, the return leg for KingBus round
	 * trips only.
	 */
	private String paymentDeadline;
	private String seatNumbersReturn;
	private String seatTypesOutbound;

	/**
	 * Copied into BookingOrder.paymentDeadline for both brands, without any parsing.
	 */
	public String getPaymentDeadline() {
		return this.paymentDeadline;
	}

	public void setPaymentDeadline(String paymentDeadline) {
		this.paymentDeadline = paymentDeadline;
	}

	/**
	 * Split into BookingOrder.seatNumbersReturn only when roundTrip is exactly "true"; otherwise
	 * the mapper ignores a value set here.
	 */
	public String getSeatNumbersReturn() {
		return this.seatNumbersReturn;
	}

	public void setSeatNumbersReturn(String seatNumbersReturn) {
		this.seatNumbersReturn = seatNumbersReturn;
	}

	/**
	 * BookingMapper reads this through parseSeatTypes for the outbound seat types.
	 */
	public String getSeatTypesOutbound() {
		return this.seatTypesOutbound;
	}

	public void setSeatTypesOutbound(String seatTypesOutbound) {
		this.seatTypesOutbound = seatTypesOutbound;
	}

	/**
	 * BookingMapper uses this for seatNumbersOutbound but calls splitList directly for
	 * seatNumbersReturn; both split the same way.
	 */
	public List parseSeatNumbers(String seatNumbers) {
		return ListStringUtils.splitList(seatNumbers);
	}
}
