/*
 * Holds the whole state of one bus-ticket booking so it can be passed between Android components
 * as a Parcelable: the chosen bus and route, the trip and schedules, seat maps and picks for both
 * legs, passenger and payment fields, session values, and the finished-order text. The no-arg
 * constructor gives collections and nested objects empty instances and seeds orderJson through
 * initOrderJson. A Parcel is read by position, so writeToParcel and the Parcel constructor must
 * handle the same fields in the same order, and a new field must go at the same place in both.
 * Fields that are never parceled (errorDetail, message, beginStation through extraValue, receipt)
 * come back as null after a round trip.
 */
package app.booking.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ticket.booking.BookingStatus;

public class BookingOrder implements Parcelable {

    public BusBrand brand;
    /**
     * Written with writeMap and read back with readHashMap, so every key and value must be a type
     * Parcel.writeValue accepts.
     */
    public HashMap<String, String> formData;
    /**
     * Raw map, parceled like formData; its values are also limited to types writeValue can write.
     */
    public HashMap optionMap;
    public PhotoItem photo;
    public BookingDetails details;
    public KBusRouteSelection kRoute;
    public UBusRouteSelection uRoute;
    public TripInfo tripInfo;
    public TicketCount ticketCount;
    public String userName;
    public String station;
    public BusType busType;


    public List<BusSchedule> departSchedules;
    public List<BusSchedule> returnSchedules;
    public BusSchedule schedule;
    public BusSchedule returnSchedule;

    /**
     * Raw list written with writeList, so each element must be a type writeValue accepts.
     */
    public List departSeats;

    public SeatMap seatMap;
    public SeatMap returnSeatMap;

    /**
     * seatsSelected and returnSeatsSelected start as String lists, but being raw they are parceled
     * through writeValue element by element like any other list.
     */
    public List seatsSelected;
    public List returnSeatsSelected;

    public String fromStation;
    public String toStation;
    public String ticketType;
    public String departDate;
    public String departTime;
    public String returnDate;
    public String returnTime;
    public String passengerName;
    public String idNumber;
    public String phone;
    public String email;
    public String captcha;
    public String remark;
    public String seatClass;
    public String routeCode;
    public List   extraA;
    public List   extraB;
    public List   extraC;

    public String payCode;
    public String payStatus;
    public String invoiceNo;

    /**
     * Written with writeValue, so a null status comes back as null.
     */
    public BookingStatus status;

    public String tripId;
    public String tripTag;

    public List<String> tagsA;
    public List<String> tagsB;
    public List<String> tagsC;

    public boolean isPaid;
    public boolean isCancelled;

    public String memo;
    public int count;
    /**
     * Private, yet it is still parceled between memo and sessionId like the public fields.
     */
    private String note;

    public boolean isConfirmed;
    public String sessionId;
    public String sessionToken;

    /**
     * Travels through the parcel as its toString text and is parsed again on read, so the object
     * is rebuilt, not shared.
     */
    public JSONObject orderJson;
    public String orderId;
    public String orderToken;
    public String locale;

    public BusType selectedBusType;
    public TripInfo returnTrip;

    // Round trip (KingBus only); the seat lists then take every pick at once.
    public boolean isRoundTrip;
    // Pickup and pay way of a finished order, one of the Flags values.
    public int pickupFlag;
    // Text of the site's message box behind an unknown error.
    public String errorDetail;

    // The finished order as the ticket screen shows it, per leg.
    public String departureDateText;
    public String returnDateText;
    public String outboundRoute;
    public String returnRoute;
    public List<String> seatNumbersOutbound;
    public List<String> seatNumbersReturn;
    public List<String> seatTypesOutbound;
    public List<String> seatTypesReturn;
    public List<String> seatPricesOutbound;
    public String totalFare;
    // Pickup (payment) deadline; paymentDeadline is its UBus display text.
    public String expirationDate;
    public String expirationTime;
    public String paymentDeadline;

    // KingBus: the pay page of the order, and the notice text shown there.
    public String ticketUrl;
    public String message;

    // Older UBus web form: schedule numbers of the bus list, whether seats are picked, and the
    // values its result page echoes.
    public List<String> scheduleNos;
    public boolean checkSeat;
    public String beginStation;
    public String openTime;
    public String bookingRaw;
    public String bookingDate;
    public String bookingTime;
    public String ticketInfo;
    public String extraInfo;
    public String extraValue;

    public String receipt;

    /**
     * Collections and nested objects start as empty instances, so callers can add to them without
     * null checks. brand, station, routeCode, payCode, payStatus, invoiceNo, status, orderId
     * and orderToken are left null.
     */
    public BookingOrder()
    {
        // Runs first so that orderJson already holds its seeded keys before any other setup.
        initOrderJson();

        this.formData = new HashMap();
        this.optionMap = new HashMap();

        this.details = new BookingDetails();
        this.kRoute = new KBusRouteSelection();
        this.tripInfo = new TripInfo();

        this.schedule = new BusSchedule();

        this.seatMap = new SeatMap();
        this.seatsSelected = new ArrayList<String>();
        this.ticketCount = new TicketCount();
        this.busType = null;
        this.seatClass = null;

        this.extraA = new ArrayList<String>();
        this.extraB = new ArrayList<String>();
        this.extraC = new ArrayList<String>();

        this.returnDate = null;
        this.toStation = null;
        this.returnTime = null;

        this.passengerName = null;
        this.idNumber = null;
        this.departDate = null;
        this.departTime = null;
        this.fromStation = null;

        this.photo = new PhotoItem();
        this.userName = null;

        this.uRoute = new UBusRouteSelection();

        this.captcha = null;
        this.phone = null;
        this.email = null;

        this.ticketType = null;
        this.departSchedules = new ArrayList<BusSchedule>();
        this.departSeats = new ArrayList<>();
        this.remark = null;

        this.tripId = null;
        this.tripTag = null;

        this.tagsA = new ArrayList<String>();
        this.tagsB = new ArrayList<String>();
        this.tagsC = new ArrayList<String>();

        this.isCancelled = false;

        this.memo = null;
        this.count = 0;
        this.note = null;

        this.isConfirmed = false;

        this.sessionId = null;
        this.sessionToken = null;

        this.isPaid = false;

        this.selectedBusType = null;
        // returnTrip and selectedBusType are parceled after locale.
        this.returnTrip = new TripInfo();

        this.returnSchedules = new ArrayList<BusSchedule>();

        this.returnSeatMap = new SeatMap();
        this.returnSeatsSelected = new ArrayList<String>();
        this.returnSchedule = new BusSchedule();

        // Starts as an empty string rather than null; writeString and readString keep the empty
        // string through a round trip.
        this.locale = "";

        this.seatNumbersOutbound = new ArrayList<String>();
        this.seatNumbersReturn = new ArrayList<String>();
        this.seatTypesOutbound = new ArrayList<String>();
        this.seatTypesReturn = new ArrayList<String>();
        this.seatPricesOutbound = new ArrayList<String>();
        this.scheduleNos = new ArrayList<String>();
    }

    /**
     * Replaces orderJson with a new object holding empty BookingCode and GetTktNum strings, empty
     * bus and confirm objects, and empty SeatStatus and SelectedSeats arrays. Because it is
     * protected and called from the constructor, an override in a subclass runs before that
     * subclass's own fields are initialised.
     */
    protected void initOrderJson()
    {
        orderJson = new JSONObject();
        try {

            orderJson.put("BookingCode", "");
            orderJson.put("GetTktNum", "");

            orderJson.put("bus", new JSONObject());
            orderJson.put("SeatStatus", new JSONArray());
            orderJson.put("SelectedSeats", new JSONArray());
            orderJson.put("confirm", new JSONObject());
        }
        catch (JSONException e) {

            // The keys are non-null literals and the values are strings or JSON containers, so put
            // does not fail here; the checked exception is rethrown unchecked so the constructor
            // need not declare it.
            throw new RuntimeException(e);
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    /**
     * The order of writes below is the wire format; each one is matched by a read at the same
     * position in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // writeValue puts a type tag before the value, so a null brand is recorded and read back
        // as null.
        dest.writeValue(this.brand);
        dest.writeMap(this.formData);
        dest.writeMap(this.optionMap);
        // writeParcelable also records null, so a nested object set to null here comes back null
        // even though the no-arg constructor never leaves these fields null.
        dest.writeParcelable(this.photo, flags);
        dest.writeParcelable(this.details, flags);
        dest.writeParcelable(this.kRoute, flags);
        dest.writeParcelable(this.uRoute, flags);
        dest.writeParcelable(this.tripInfo, flags);
        dest.writeParcelable(this.ticketCount, flags);
        dest.writeString(this.userName);
        dest.writeString(this.station);

        dest.writeValue(this.busType);

        // Typed lists store only the elements' data, not their class names; the reader rebuilds
        // each element through BusSchedule.CREATOR.
        dest.writeTypedList(this.departSchedules);
        dest.writeTypedList(this.returnSchedules);
        dest.writeParcelable(this.schedule, flags);
        dest.writeParcelable(this.returnSchedule, flags);
        // writeList writes each element with writeValue, tagging its type so readArrayList can
        // recreate it.
        dest.writeList(this.departSeats);
        dest.writeParcelable(this.seatMap, flags);
        dest.writeParcelable(this.returnSeatMap, flags);

        dest.writeList(this.seatsSelected);
        dest.writeList(this.returnSeatsSelected);

        dest.writeString(this.fromStation);
        dest.writeString(this.toStation);
        dest.writeString(this.ticketType);
        dest.writeString(this.departDate);
        dest.writeString(this.departTime);
        dest.writeString(this.returnDate);
        dest.writeString(this.returnTime);
        dest.writeString(this.passengerName);
        dest.writeString(this.idNumber);
        dest.writeString(this.phone);
        dest.writeString(this.email);
        dest.writeString(this.captcha);
        dest.writeString(this.remark);
        dest.writeString(this.seatClass);
        dest.writeString(this.routeCode);

        dest.writeList(this.extraA);
        dest.writeList(this.extraB);
        dest.writeList(this.extraC);

        dest.writeString(this.payCode);
        dest.writeString(this.payStatus);
        dest.writeString(this.invoiceNo);

        dest.writeValue(this.status);

        dest.writeString(this.tripId);
        dest.writeString(this.tripTag);

        dest.writeList(this.tagsA);
        dest.writeList(this.tagsB);
        dest.writeList(this.tagsC);

        // The booleans are boxed by writeValue and unboxed by a cast on read; pairing writeValue
        // with readValue keeps the two sides in step.
        dest.writeValue(this.isPaid);
        dest.writeValue(this.isCancelled);

        dest.writeString(this.memo);
        // Written as a bare int, so the read side must use readInt, not readValue.
        dest.writeInt(this.count);
        dest.writeString(this.note);

        dest.writeValue(this.isConfirmed);
        dest.writeString(this.sessionId);
        dest.writeString(this.sessionToken);

        // A null orderJson is written as an empty string, which the reader turns into a fresh
        // empty JSONObject without the keys initOrderJson seeds.
        dest.writeString(this.orderJson != null ? this.orderJson.toString() : "");
        dest.writeString(this.orderId);
        dest.writeString(this.orderToken);

        dest.writeString(this.locale);

        // The fields from here on come after locale; the reader takes them in the same order,
        // ending with checkSeat.
        dest.writeValue(this.selectedBusType);
        dest.writeParcelable(this.returnTrip, flags);
        dest.writeValue(this.isRoundTrip);
        dest.writeInt(this.pickupFlag);
        dest.writeString(this.departureDateText);
        dest.writeString(this.returnDateText);
        dest.writeString(this.outboundRoute);
        dest.writeString(this.returnRoute);
        dest.writeList(this.seatNumbersOutbound);
        dest.writeList(this.seatNumbersReturn);
        dest.writeList(this.seatTypesOutbound);
        dest.writeList(this.seatTypesReturn);
        dest.writeList(this.seatPricesOutbound);
        dest.writeString(this.totalFare);
        dest.writeString(this.expirationDate);
        dest.writeString(this.expirationTime);
        dest.writeString(this.paymentDeadline);
        dest.writeString(this.ticketUrl);
        dest.writeList(this.scheduleNos);
        dest.writeValue(this.checkSeat);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. The no-arg constructor is
     * not run, so fields that are never parceled keep their Java defaults, and initOrderJson is
     * skipped because orderJson is rebuilt from its text.
     */
    protected BookingOrder(Parcel in) {

        this.brand = (BusBrand) in.readValue(BusBrand.class.getClassLoader());
        // readHashMap returns a raw HashMap, so the entry types are not checked here; they are
        // whatever writeMap recorded.
        this.formData = in.readHashMap(HashMap.class.getClassLoader());
        this.optionMap = in.readHashMap(HashMap.class.getClassLoader());
        this.photo = in.readParcelable(PhotoItem.class.getClassLoader());
        this.details = in.readParcelable(BookingDetails.class.getClassLoader());
        this.kRoute = in.readParcelable(KBusRouteSelection.class.getClassLoader());
        this.uRoute = in.readParcelable(UBusRouteSelection.class.getClassLoader());
        this.tripInfo = in.readParcelable(TripInfo.class.getClassLoader());
        this.ticketCount = in.readParcelable(TicketCount.class.getClassLoader());
        this.userName = in.readString();
        this.station = in.readString();

        this.busType = (BusType) in.readValue(BusType.class.getClassLoader());

        // readTypedList fills an existing list, so a fresh one is created first.
        this.departSchedules = new ArrayList<BusSchedule>();
        in.readTypedList(this.departSchedules, BusSchedule.CREATOR);

        this.returnSchedules = new ArrayList<BusSchedule>();
        in.readTypedList(this.returnSchedules, BusSchedule.CREATOR);

        this.schedule = in.readParcelable(BusSchedule.class.getClassLoader());
        this.returnSchedule = in.readParcelable(BusSchedule.class.getClassLoader());

        // readArrayList returns a new list, and a list written as null reads back as null rather
        // than empty.
        this.departSeats = in.readArrayList(ArrayList.class.getClassLoader());

        this.seatMap = in.readParcelable(SeatMap.class.getClassLoader());
        this.returnSeatMap = in.readParcelable(SeatMap.class.getClassLoader());

        this.seatsSelected = in.readArrayList(ArrayList.class.getClassLoader());
        this.returnSeatsSelected = in.readArrayList(ArrayList.class.getClassLoader());

        this.fromStation = in.readString();
        this.toStation = in.readString();
        this.ticketType = in.readString();
        this.departDate = in.readString();
        this.departTime = in.readString();
        this.returnDate = in.readString();
        this.returnTime = in.readString();
        this.passengerName = in.readString();
        this.idNumber = in.readString();
        this.phone = in.readString();
        this.email = in.readString();
        this.captcha = in.readString();
        this.remark = in.readString();
        this.seatClass = in.readString();
        this.routeCode = in.readString();

        this.extraA = in.readArrayList(ArrayList.class.getClassLoader());
        this.extraB = in.readArrayList(ArrayList.class.getClassLoader());
        this.extraC = in.readArrayList(ArrayList.class.getClassLoader());

        this.payCode = in.readString();
        this.payStatus = in.readString();
        this.invoiceNo = in.readString();

        this.status = (BookingStatus) in.readValue(BookingStatus.class.getClassLoader());

        this.tripId = in.readString();
        this.tripTag = in.readString();

        this.tagsA = in.readArrayList(ArrayList.class.getClassLoader());
        this.tagsB = in.readArrayList(ArrayList.class.getClassLoader());
        this.tagsC = in.readArrayList(ArrayList.class.getClassLoader());

        // The cast unboxes the Boolean that readValue returns.
        this.isPaid = (boolean) in.readValue(boolean.class.getClassLoader());
        this.isCancelled = (boolean) in.readValue(boolean.class.getClassLoader());

        this.memo = in.readString();
        this.count = in.readInt();
        this.note = in.readString();

        this.isConfirmed = (boolean) in.readValue(boolean.class.getClassLoader());
        this.sessionId = in.readString();
        this.sessionToken = in.readString();

        // Example: an order written with orderJson null sends "", which takes the else branch and
        // yields an empty object; a string that fails to parse also yields an empty object after
        // its stack trace is printed, so unparceling is not aborted.
        String orderJsonString = in.readString();
        if(orderJsonString != null && !orderJsonString.isEmpty())
        {
            try {
                this.orderJson = new JSONObject(orderJsonString);
            } catch (JSONException e) {
                this.orderJson = new JSONObject();
                e.printStackTrace();
            }
        }
        else {
            this.orderJson = new JSONObject();
        }

        this.orderId = in.readString();
        this.orderToken = in.readString();

        this.locale = in.readString();

        // Read with the BusType loader, mirroring the writeValue call at the same position.
        this.selectedBusType = (BusType) in.readValue(BusType.class.getClassLoader());
        this.returnTrip = in.readParcelable(TripInfo.class.getClassLoader());
        this.isRoundTrip = (boolean) in.readValue(boolean.class.getClassLoader());
        this.pickupFlag = in.readInt();
        this.departureDateText = in.readString();
        this.returnDateText = in.readString();
        this.outboundRoute = in.readString();
        this.returnRoute = in.readString();
        // These lists hold strings, which need no class from the app's own loader to be rebuilt.
        this.seatNumbersOutbound = in.readArrayList(String.class.getClassLoader());
        this.seatNumbersReturn = in.readArrayList(String.class.getClassLoader());
        this.seatTypesOutbound = in.readArrayList(String.class.getClassLoader());
        this.seatTypesReturn = in.readArrayList(String.class.getClassLoader());
        this.seatPricesOutbound = in.readArrayList(String.class.getClassLoader());
        this.totalFare = in.readString();
        this.expirationDate = in.readString();
        this.expirationTime = in.readString();
        this.paymentDeadline = in.readString();
        this.ticketUrl = in.readString();
        this.scheduleNos = in.readArrayList(String.class.getClassLoader());
        this.checkSeat = (boolean) in.readValue(boolean.class.getClassLoader());
    }

    /**
     * Android calls createFromParcel when it rebuilds an order from a Parcel, for example from an
     * Intent extra; newArray supports typed arrays of orders.
     */
    public static final Creator<BookingOrder> CREATOR = new Creator<BookingOrder>() {
        public BookingOrder createFromParcel(Parcel source) {
            return new BookingOrder(source);
        }

        public BookingOrder[] newArray(int size) {
            return new BookingOrder[size];
        }
    };
}
