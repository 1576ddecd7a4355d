/*
 * Runs a booking against a remote web service, one POST per step through a Volley request queue,
 * and reports progress by setting status on the BookingOrder and passing it to listener.onResult.
 * The steps chain in order: onSessionReady queries schedules, selectBus fetches fares and the seat
 * map, and selectSeat asks the server to assign seats and then calls sendTicketCount.
 * sendTicketCount submits the seats with their fare kinds and, on success, calls confirmBooking to
 * check the booking code and fill in the ticket details. Each step writes its keys into the same
 * bookingOrder.orderJson and sends that object as the body, so later requests carry every key set
 * earlier, and later steps read back stored values such as TktPrice, SchNo and confirm. Every
 * request sends the order's session token and cookie as headers, so the session must already be on
 * the order before any step runs.
 */
package ticket.booking;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.android.volley.toolbox.JsonObjectRequest;
import app.booking.model.BookingOrder;
import app.booking.model.BusSchedule;
import app.booking.model.Flags;
import app.booking.model.SeatMap;
import app.booking.model.TripInfo;
import app.util.DateFormatUtils;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Process-wide singleton: every caller reaches it through getInstance and shares its listener and
 * request manager.
 */
public class BookingManager extends BaseBookingClient {
    /**
     * Created by the first getInstance call and never reset in this class.
     */
    private static BookingManager instance;

    /**
     * Private so that getInstance is the only way to build one; the HTTP client manager and user
     * agent come from the same context that is passed to the base constructor.
     */
    private BookingManager(Context context) {
        super(context);
        this.requestManager = HttpClientManager.getInstance(context);
        this.userAgent = loadUserAgent(context);
    }

    /**
     * Builds the instance lazily from the first context it is given; a context passed on any later
     * call is ignored.
     */
    public static BookingManager getInstance(Context context) {
        if (instance == null) {
            instance = new BookingManager(context);
        }
        return instance;
    }

    /**
     * Runs once the base class has a session for the order; after the base handling it reports two
     * area statuses in a row and then posts the route and start time to query schedules.
     */
    @Override
    protected void onSessionReady(BookingOrder bookingOrder) {
        super.onSessionReady(bookingOrder);
        // The same order object is passed twice with different statuses, so a listener that keeps
        // the object instead of reading status inside onResult sees only the later status.
        bookingOrder.status = BookingStatus.CloudManagerStatusSendBeginArea;
        if (listener != null) {
            listener.onResult(bookingOrder);
        }
        bookingOrder.status = BookingStatus.CloudManagerStatusSendEndArea;
        if (listener != null) {
            listener.onResult(bookingOrder);
        }
        // Writes into the order's shared JSON rather than into a new object, so these route keys
        // stay in orderJson for every later step.
        final JSONObject body = bookingOrder.orderJson;
        try {
            body.put("RegionID_F", bookingOrder.uRoute.ridingAreaCode);
            body.put("Origin_Stn", bookingOrder.uRoute.ridingStationCode);
            body.put("RegionID_T", bookingOrder.uRoute.dismountAreaCode);
            body.put("Destination_Stn", bookingOrder.uRoute.dismountStationCode);
            TripInfo tripInfo = bookingOrder.tripInfo;
            body.put("StartTime", DateFormatUtils.toUtcIsoTimestamp(tripInfo.date, tripInfo.hour, tripInfo.minute));
        } catch (JSONException e) {
            // A JSONException here is rethrown unchecked before any request is queued, so the
            // listener hears nothing beyond the two area statuses.
            throw new RuntimeException(e);
        }
        // The listeners below run later, when Volley delivers the result; this method returns as
        // soon as the request is queued.
        this.requestManager.requestQueue.add(new JsonObjectRequest(Request.Method.POST, "https://booking.ubus.com.tw/TKT/Get_SchInfo", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                int success;
                try {
                    // Success may arrive as a number or a numeric string: Integer 0 and "0" both
                    // give 0, while any other type, such as a boolean, is treated as 0 and so as
                    // success. A missing key throws JSONException and goes to the catch.
                    Object successValue = response.get("Success");
                    if (successValue instanceof Integer) {
                        success = ((Integer) successValue).intValue();
                    } else if (successValue instanceof String) {
                        success = Integer.parseInt((String) successValue);
                    } else {
                        success = 0;
                    }
                    // Status 2 is an error reply: only code R0001 is reported, as buses without
                    // seats, and only when a listener is set; any other code returns without a
                    // callback.
                    if (success == 2) {
                        if ("R0001".equals(response.getString("Error_Code"))) {
                            if (listener != null) {
                                bookingOrder.status = BookingStatus.CloudManagerStatusBusesWithoutSeatError;
                                listener.onResult(bookingOrder);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    // Any status other than 0 or 2 returns without a callback. On 0, a missing
                    // Data key throws JSONException and reaches the catch.
                    if (success == 0) {
                        bookingOrder.departSchedules = BusSchedule.parseSchedules((JSONArray) response.get("Data"));
                        bookingOrder.status = BookingStatus.CloudManagerStatusDone;
                        if (listener != null) {
                            listener.onResult(bookingOrder);
                        }
                    }
                } catch (JSONException e) {
                    // Reports a format error through onError before rethrowing unchecked, so the
                    // listener is told before the exception leaves the Volley callback.
                    BookingManager.this.onError(bookingOrder, BookingStatus.CloudManagerStatusResponseFormateError, e);
                    throw new RuntimeException(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError requestError) {
                Log.e("err", "POST error", requestError);
                // Network and HTTP failures map to the data error status, not to the format error
                // used for unreadable replies.
                BookingManager.this.notifyListener(bookingOrder, BookingStatus.CloudManagerStatusDataError);
            }
        }) {
            // Volley asks for headers when it sends the request, so the token and cookie are read
            // from the order at that moment and laid over the common headers from buildHeaders,
            // replacing any with the same name.
            @Override
            public Map getHeaders() {
                HashMap<String, String> headerMap = BookingManager.this.buildHeaders();
                headerMap.put("__RequestVerificationToken", bookingOrder.sessionToken);
                headerMap.put("Cookie", bookingOrder.sessionId);
                return headerMap;
            }
        });
    }

    /**
     * Adds nothing to the base behavior.
     */
    @Override
    public void openBookingPage(Context context, BookingOrder bookingOrder) {
        super.openBookingPage(context, bookingOrder);
    }

    /**
     * The filter accepts every request, so this cancels everything in requestManager's queue,
     * whatever issued it. Cancelled requests get neither callback, so an order mid-step stays at
     * its last reported status.
     */
    public void cancelAll() {
        this.requestManager.requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request request) {
                return true;
            }
        });
    }

    /**
     * Second step: sends the chosen schedule and asks for its fares and seat layout.
     * bookingOrder.schedule must be set before the call.
     */
    public void selectBus(final BookingOrder bookingOrder) {
        bookingOrder.status = BookingStatus.CloudManagerStatusSelectBus;
        if (listener != null) {
            listener.onResult(bookingOrder);
        }
        final JSONObject body = bookingOrder.orderJson;
        try {
            body.put("bus", bookingOrder.schedule.rawJson);
            body.put("tprice", 0);
            body.put("SchDate", bookingOrder.schedule.date);
            body.put("SchTime", bookingOrder.schedule.time);
            body.put("SchNo", bookingOrder.schedule.scheduleNo);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        this.requestManager.requestQueue.add(new JsonObjectRequest(Request.Method.POST, "https://booking.ubus.com.tw/TKT/Get_SchPriceSeat", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Object successValue = response.get("Success");
                    // Same Success decoding as the schedule query: Integer, numeric string,
                    // otherwise 0.
                    int success = successValue instanceof Integer ? ((Integer) successValue).intValue() : successValue instanceof String ? Integer.parseInt((String) successValue) : 0;
                    // Data is unpacked before Success is checked, so any reply without a first
                    // Data object holding TktPrice and SeatStatus goes to the catch and is
                    // reported as a format error, whatever its Success value.
                    JSONObject data = (JSONObject) ((JSONArray) response.get("Data")).get(0);
                    JSONArray prices = data.getJSONArray("TktPrice");
                    JSONArray seatStatus = data.getJSONArray("SeatStatus");
                    // A non-zero Success returns without a callback, which leaves the status at
                    // SelectBus.
                    if (success == 0) {
                        bookingOrder.seatMap = SeatMap.parseSeats(seatStatus);
                        bookingOrder.status = BookingStatus.CloudManagerStatusDone;
                        // TktPrice is stored on the shared orderJson only on success;
                        // sendTicketCount reads it back from there, and its getJSONArray throws if
                        // this step never succeeded.
                        body.put("TktPrice", prices);
                        if (listener != null) {
                            listener.onResult(bookingOrder);
                        }
                    }
                } catch (JSONException e) {
                    BookingManager.this.onError(bookingOrder, BookingStatus.CloudManagerStatusResponseFormateError, e);
                    throw new RuntimeException(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError requestError) {
                BookingManager.this.notifyListener(bookingOrder, BookingStatus.CloudManagerStatusDataError);
            }
        }) {
            @Override
            public Map getHeaders() {
                HashMap<String, String> headerMap = BookingManager.this.buildHeaders();
                headerMap.put("__RequestVerificationToken", bookingOrder.sessionToken);
                headerMap.put("Cookie", bookingOrder.sessionId);
                return headerMap;
            }
        });
    }

    /**
     * Third step: resends the accumulated order to the price-and-seat endpoint with AssignSeat set
     * to Y. On success it moves straight on to sendTicketCount; the only callback it makes itself
     * is the SelectSeat status.
     */
    public void selectSeat(final BookingOrder bookingOrder) {
        bookingOrder.status = BookingStatus.CloudManagerStatusSelectSeat;
        if (listener != null) {
            listener.onResult(bookingOrder);
        }
        final JSONObject body = bookingOrder.orderJson;
        try {
            body.put("AssignSeat", "Y");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        this.requestManager.requestQueue.add(new JsonObjectRequest(Request.Method.POST, "https://booking.ubus.com.tw/TKT/Get_SchPriceSeat", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                int success;
                try {
                    // Unlike the other steps, a Success of a type other than Integer or String
                    // goes straight on to sendTicketCount, while a non-zero number returns without
                    // any callback.
                    Object successValue = response.get("Success");
                    if (successValue instanceof Integer) {
                        success = ((Integer) successValue).intValue();
                    } else if (successValue instanceof String) {
                        success = Integer.parseInt((String) successValue);
                    } else {
                        BookingManager.this.sendTicketCount(bookingOrder);
                        return;
                    }
                    if (success != 0) {
                        return;
                    }
                    BookingManager.this.sendTicketCount(bookingOrder);
                } catch (JSONException e) {
                    BookingManager.this.onError(bookingOrder, BookingStatus.CloudManagerStatusResponseFormateError, e);
                    throw new RuntimeException(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError requestError) {
                BookingManager.this.notifyListener(bookingOrder, BookingStatus.CloudManagerStatusBusListFailed);
            }
        }) {
            @Override
            public Map getHeaders() {
                HashMap<String, String> headerMap = BookingManager.this.buildHeaders();
                headerMap.put("__RequestVerificationToken", bookingOrder.sessionToken);
                headerMap.put("Cookie", bookingOrder.sessionId);
                return headerMap;
            }
        });
    }

    /**
     * Fourth step: builds one BookingSeat entry per chosen seat from the fares saved by selectBus
     * and fills the three outbound lists for display. It then posts the booking; on success the
     * server reply is stored as confirm in orderJson and confirmBooking runs.
     */
    public void sendTicketCount(final BookingOrder bookingOrder) {
        bookingOrder.status = BookingStatus.CloudManagerStatusSendTicketCount;
        if (listener != null) {
            listener.onResult(bookingOrder);
        }
        final JSONObject body = bookingOrder.orderJson;
        try {
            // Precondition: departSeats holds at least adultCount + childCount entries, full-fare
            // seats first and half-fare seats after them. With adultCount 2 and childCount 1, seats
            // 0 and 1 are matched as full fare and seat 2 as half fare. An empty list throws here
            // before any request is queued.
            body.put("seatInfo", bookingOrder.departSeats.get(0));
            // seatInfo holds only the first chosen seat, while SelectedSeats carries the whole
            // list.
            body.put("SelectedSeats", new JSONArray(bookingOrder.departSeats));
            JSONArray prices = bookingOrder.orderJson.getJSONArray("TktPrice");
            JSONArray bookingSeats = new JSONArray();
            // The three outbound lists are cleared so a retry does not add to an earlier attempt,
            // and they grow together, so index i in each describes the same seat.
            bookingOrder.seatPricesOutbound.clear();
            bookingOrder.seatNumbersOutbound.clear();
            bookingOrder.seatTypesOutbound.clear();
            if (bookingOrder.ticketCount.adultCount > 0) {
                for (int i = 0; i < bookingOrder.ticketCount.adultCount; i++) {
                    String seatNo = bookingOrder.departSeats.get(i).toString();
                    int j = 0;
                    // Takes the first price entry whose kind name holds the full-fare text. If
                    // none matches, this seat gets no BookingSeat entry and nothing goes into the
                    // outbound lists, so BookingSeat can end up shorter than the seat count.
                    while (j < prices.length()) {
                        JSONObject priceEntry = prices.getJSONObject(j);
                        String kindName = priceEntry.optString("KindName", "");
                        // Every entry scanned must carry an int Price, even one whose kind does
                        // not match, or getInt throws JSONException and the whole step goes to the
                        // catch.
                        String price = String.valueOf(priceEntry.getInt("Price"));
                        // full-fare ticket kind
                        if (kindName.contains("\u5168\u7968")) {
                            JSONObject bookingSeat = new JSONObject();
                            bookingSeat.put("KindCode", priceEntry.optString("KindCode"));
                            bookingSeat.put("SeatNo", seatNo);
                            bookingOrder.seatPricesOutbound.add(price);
                            bookingOrder.seatNumbersOutbound.add(seatNo);
                            bookingOrder.seatTypesOutbound.add(kindName);
                            bookingSeats.put(bookingSeat);
                            break;
                        }
                        j++;
                    }
                }
            }
            if (bookingOrder.ticketCount.childCount > 0) {
                for (int i = 0; i < bookingOrder.ticketCount.childCount; i++) {
                    String seatNo = bookingOrder.departSeats.get(bookingOrder.ticketCount.adultCount + i).toString();
                    int j = 0;
                    // Same first-match scan as for adults, but for the half-fare kind; a list with
                    // no half-fare entry leaves child seats out of BookingSeat.
                    while (j < prices.length()) {
                        JSONObject priceEntry = prices.getJSONObject(j);
                        String kindName = priceEntry.optString("KindName", "");
                        String price = String.valueOf(priceEntry.getInt("Price"));
                        // half-fare ticket kind
                        if (kindName.contains("\u534a\u7968")) {
                            JSONObject bookingSeat = new JSONObject();
                            bookingSeat.put("KindCode", priceEntry.optString("KindCode"));
                            bookingSeat.put("SeatNo", seatNo);
                            bookingOrder.seatPricesOutbound.add(price);
                            bookingOrder.seatNumbersOutbound.add(seatNo);
                            bookingOrder.seatTypesOutbound.add(kindName);
                            bookingSeats.put(bookingSeat);
                            break;
                        }
                        j++;
                    }
                }
            }
            body.put("BookingSeat", bookingSeats);
        } catch (JSONException e) {
            // The whole request body is attached to the crash report under the sendStep4Confirm
            // key before the exception is recorded and rethrown, and no request is queued.
            String bodyText = body.toString();
            FirebaseCrashlytics.getInstance().setCustomKey("sendStep4Confirm", bodyText);
            FirebaseCrashlytics.getInstance().recordException(e);
            throw new RuntimeException(e);
        }
        this.requestManager.requestQueue.add(new JsonObjectRequest(Request.Method.POST, "https://booking.ubus.com.tw/TKT/Get_BookingConfirm", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                int success;
                try {
                    Object successValue = response.get("Success");
                    if (successValue instanceof Integer) {
                        success = ((Integer) successValue).intValue();
                    } else if (successValue instanceof String) {
                        success = Integer.parseInt((String) successValue);
                    } else {
                        success = 0;
                    }
                    if (success == 2) {
                        // E0001 is reported as a sold-out seat; other error codes return without a
                        // callback.
                        if ("E0001".equals(response.getString("Error_Code"))) {
                            if (listener != null) {
                                bookingOrder.status = BookingStatus.CloudManagerStatusSeatSoldOut;
                                listener.onResult(bookingOrder);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    if (success == 0) {
                        // The full reply is kept in orderJson as confirm. confirmBooking later
                        // reads its Data1 seat rows and Data2 total from there, and the key also
                        // travels in every later request body.
                        body.put("confirm", response);
                        BookingManager.this.confirmBooking(bookingOrder);
                    }
                } catch (JSONException e) {
                    // The same crash-report key is used here, so a report holds the body as it
                    // stood when the reply failed to parse, confirm not yet included.
                    String bodyText = body.toString();
                    FirebaseCrashlytics.getInstance().setCustomKey("sendStep4Confirm", bodyText);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    BookingManager.this.onError(bookingOrder, BookingStatus.CloudManagerStatusResponseFormateError, e);
                    throw new RuntimeException(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError requestError) {
                BookingManager.this.notifyListener(bookingOrder, BookingStatus.CloudManagerStatusBusSeatFailed);
            }
        }) {
            @Override
            public Map getHeaders() {
                HashMap<String, String> headerMap = BookingManager.this.buildHeaders();
                headerMap.put("__RequestVerificationToken", bookingOrder.sessionToken);
                headerMap.put("Cookie", bookingOrder.sessionId);
                return headerMap;
            }
        });
    }

    /**
     * Final step: sends the user's booking code and ticket count for checking. When the server
     * reports BookSuccess Y, it fills the payment deadline, departure, seats, fare and reference
     * from this reply and from the confirm data stored by sendTicketCount.
     */
    public void confirmBooking(final BookingOrder bookingOrder) {
        bookingOrder.status = BookingStatus.CloudManagerStatusConfirmTicket;
        if (listener != null) {
            listener.onResult(bookingOrder);
        }
        final JSONObject body = bookingOrder.orderJson;
        try {
            body.put("BookingCode", bookingOrder.details.userId);
            body.put("GetTktNum", bookingOrder.details.ticketNumber);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        this.requestManager.requestQueue.add(new JsonObjectRequest(Request.Method.POST, "https://booking.ubus.com.tw/TKT/CheckBookingCode", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                int success;
                try {
                    Object successValue = response.get("Success");
                    if (successValue instanceof Integer) {
                        success = ((Integer) successValue).intValue();
                    } else if (successValue instanceof String) {
                        success = Integer.parseInt((String) successValue);
                    } else {
                        success = 0;
                    }
                    if (success == 2) {
                        // I0004 is reported as reaching the maximum booking limit; other codes
                        // return silently.
                        if ("I0004".equals(response.getString("Error_Code"))) {
                            if (listener != null) {
                                bookingOrder.status = BookingStatus.CloudManagerStatusMeetMaxBookingLimit;
                                listener.onResult(bookingOrder);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    if (success == 0) {
                        JSONArray data = (JSONArray) response.get("Data");
                        // An empty Data array calls back without changing the status, so the
                        // listener sees ConfirmTicket a second time.
                        if (data == null || data.length() == 0) {
                            if (listener != null) {
                                listener.onResult(bookingOrder);
                            }
                            return;
                        }
                        JSONObject result = (JSONObject) data.get(0);
                        if ("Y".equals(result.getString("BookSuccess"))) {
                            String expirationTime = result.getString("ExpirationTime");
                            // ExpirationTime is reformatted three ways: as a slash date-time with
                            // weekday for the payment deadline, and as separate date and time
                            // parts.
                            String slashDateTimeWeekday = DateFormatUtils.toSlashDateTimeWeekday(expirationTime);
                            bookingOrder.paymentDeadline = slashDateTimeWeekday;
                            bookingOrder.expirationDate = DateFormatUtils.toSlashDate(expirationTime);
                            bookingOrder.expirationTime = DateFormatUtils.toTimeOnly(expirationTime);
                            JSONObject confirm = bookingOrder.orderJson.getJSONObject("confirm");
                            JSONArray seatRows = confirm.getJSONArray("Data1");
                            JSONObject firstSeatRow = (JSONObject) seatRows.get(0);
                            ArrayList seatNos = new ArrayList();
                            // Collects SeatNo from every confirm row, so rows holding 3 and 4 give
                            // the string 3,4; the route and departure time come from the first row
                            // only.
                            for (int i = 0; i < seatRows.length(); i++) {
                                seatNos.add(seatRows.getJSONObject(i).getString("SeatNo"));
                            }
                            String seats = TextUtils.join(",", seatNos);
                            String route = firstSeatRow.getString("OD_Stn");
                            bookingOrder.outboundRoute = route;
                            String schTime = firstSeatRow.getString("SchTime");
                            bookingOrder.departureDateText = DateFormatUtils.normalizeDateSeparators(schTime);
                            bookingOrder.departDate = DateFormatUtils.toSlashDate(schTime);
                            bookingOrder.departTime = DateFormatUtils.toTimeOnly(schTime);
                            bookingOrder.station = bookingOrder.uRoute.ridingStation; // the boarding point the ticket shows
                            // SumPrice in the first Data2 object is cast to Integer before being
                            // turned into text for totalFare.
                            bookingOrder.totalFare = String.valueOf((Integer) ((JSONObject) confirm.getJSONArray("Data2").get(0)).get("SumPrice"));
                            bookingOrder.pickupFlag = Flags.pickupAtStationOrStore;
                            // schedule no, date, time, seats and a timestamp joined by '#'
                            String reference = bookingOrder.orderJson.getString("SchNo") + "#" + DateFormatUtils.toCompactDate(bookingOrder.schedule.date) + "#" + DateFormatUtils.removeColons(bookingOrder.departTime) + "#" + seats + "#" + DateFormatUtils.nowMillis();
                            // SchNo was stored in orderJson by selectBus, so getString throws
                            // without that step; the millisecond timestamp makes two confirmations
                            // of the same seats yield different order ids.
                            bookingOrder.orderId = reference;
                            if (listener != null) {
                                bookingOrder.status = BookingStatus.CloudManagerStatusDone;
                                listener.onResult(bookingOrder);
                                return;
                            }
                            return;
                        }
                        // A BookSuccess other than Y is reported as a server request error.
                        if (listener != null) {
                            bookingOrder.status = BookingStatus.CloudManagerStatusServerRequsetError;
                            listener.onResult(bookingOrder);
                        }
                    }
                } catch (JSONException e) {
                    BookingManager.this.onError(bookingOrder, BookingStatus.CloudManagerStatusResponseFormateError, e);
                    throw new RuntimeException(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError requestError) {
                // A failed request at this last step reports the booking failure status, with no
                // format error involved.
                BookingManager.this.notifyListener(bookingOrder, BookingStatus.CloudManagerStatusBusBookFailed);
            }
        }) {
            @Override
            public Map getHeaders() {
                HashMap<String, String> headerMap = BookingManager.this.buildHeaders();
                headerMap.put("__RequestVerificationToken", bookingOrder.sessionToken);
                headerMap.put("Cookie", bookingOrder.sessionId);
                return headerMap;
            }
        });
    }
}
