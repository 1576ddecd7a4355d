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

public class BookingManager extends BaseBookingClient {
    private static BookingManager instance;

    private BookingManager(Context context) {
        super(context);
        this.requestManager = HttpClientManager.getInstance(context);
        this.userAgent = loadUserAgent(context);
    }

    /**
     * Only the first call's context is used. Later calls return the existing instance and ignore
     * their argument.
     */
    public static BookingManager getInstance(Context context) {
        if (instance == null) {
            instance = new BookingManager(context);
        }
        return instance;
    }

    @Override
    protected void onSessionReady(BookingOrder bookingOrder) {
        super.onSessionReady(bookingOrder);
        // Both area statuses are emitted back to back before the schedule request is queued. The
        // listener sees them in this order.
        bookingOrder.status = BookingStatus.CloudManagerStatusSendBeginArea;
        // The listener field is read again at each notification, so a listener replaced mid-flow
        // receives the later updates.
        if (listener != null) {
            listener.onResult(bookingOrder);
        }
        bookingOrder.status = BookingStatus.CloudManagerStatusSendEndArea;
        if (listener != null) {
            listener.onResult(bookingOrder);
        }
        // orderJson is one object per order, and every step adds fields to it. Later steps depend
        // on those fields: TktPrice and SchNo come from selectBus, and confirm comes from
        // sendTicketCount. The steps must run in order on the same order object.
        final JSONObject jSONObject = bookingOrder.orderJson;
        try {
            jSONObject.put("RegionID_F", bookingOrder.uRoute.ridingAreaCode);
            jSONObject.put("Origin_Stn", bookingOrder.uRoute.ridingStationCode);
            jSONObject.put("RegionID_T", bookingOrder.uRoute.dismountAreaCode);
            jSONObject.put("Destination_Stn", bookingOrder.uRoute.dismountStationCode);
            TripInfo tripInfo = bookingOrder.tripInfo;
            jSONObject.put("StartTime", DateFormatUtils.toUtcIsoTimestamp(tripInfo.date, tripInfo.hour, tripInfo.minute));
        } catch (JSONException e2) {
            throw new RuntimeException(e2);
        }
        this.requestManager.requestQueue.add(new JsonObjectRequest(1, "https://booking.ubus.com.tw/TKT/Get_SchInfo", jSONObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jSONObject2) {
                int i2;
                try {
                    // Success may arrive as an Integer or a numeric String. Any other type counts
                    // as 0, the success path.
                    Object obj = jSONObject2.get("Success");
                    if (obj instanceof Integer) {
                        i2 = ((Integer) obj).intValue();
                    } else if (obj instanceof String) {
                        i2 = Integer.parseInt((String) obj);
                    } else {
                        i2 = 0;
                    }
                    // With Success 2, only R0001 produces a status. Other codes, and Success
                    // values other than 0 and 2, return without changing status or notifying.
                    if (i2 == 2) {
                        if ("R0001".equals(jSONObject2.getString("Error_Code"))) {
                            if (listener != null) {
                                // The status is assigned only when a listener is set. With no
                                // listener, the order keeps the previous status.
                                bookingOrder.status = BookingStatus.CloudManagerStatusBusesWithoutSeatError;
                                listener.onResult(bookingOrder);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    if (i2 == 0) {
                        bookingOrder.departSchedules = BusSchedule.parseSchedules((JSONArray) jSONObject2.get("Data"));
                        bookingOrder.status = BookingStatus.CloudManagerStatusDone;
                        if (listener != null) {
                            listener.onResult(bookingOrder);
                        }
                    }
                } catch (JSONException e3) {
                    // The listener receives the format-error status first. The RuntimeException
                    // then propagates out of the callback.
                    BookingManager.this.onError(bookingOrder, BookingStatus.CloudManagerStatusResponseFormateError, e3);
                    throw new RuntimeException(e3);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError requestError) {
                Log.e("err", "POST error", requestError);
                // Only this step logs the transport error. Every step reports its own failure
                // status: DataError here and in selectBus, BusListFailed in selectSeat,
                // BusSeatFailed in sendTicketCount, BusBookFailed in confirmBooking.
                BookingManager.this.notifyListener(bookingOrder, BookingStatus.CloudManagerStatusDataError);
            }
        }) {
            @Override
            public Map getHeaders() {
                // Headers are built fresh for each request. The token and cookie are read from the
                // order when this runs, not when the request object was created.
                HashMap<String, String> headerMap = BookingManager.this.buildHeaders();
                headerMap.put("__RequestVerificationToken", bookingOrder.sessionToken);
                headerMap.put("Cookie", bookingOrder.sessionId);
                return headerMap;
            }
        });
    }

    @Override
    public void openBookingPage(Context context, BookingOrder bookingOrder) {
        super.openBookingPage(context, bookingOrder);
    }

    public void cancelAll() {
        this.requestManager.requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request request) {
                // The filter returns true for every request it is offered, so none is exempted.
                return true;
            }
        });
    }

    public void selectBus(final BookingOrder bookingOrder) {
        bookingOrder.status = BookingStatus.CloudManagerStatusSelectBus;
        if (listener != null) {
            listener.onResult(bookingOrder);
        }
        final JSONObject jSONObject = bookingOrder.orderJson;
        try {
            jSONObject.put("bus", bookingOrder.schedule.rawJson);
            // tprice is always sent as 0. The real prices come back in TktPrice.
            jSONObject.put("tprice", 0);
            jSONObject.put("SchDate", bookingOrder.schedule.date);
            jSONObject.put("SchTime", bookingOrder.schedule.time);
            jSONObject.put("SchNo", bookingOrder.schedule.scheduleNo);
        } catch (JSONException e2) {
            throw new RuntimeException(e2);
        }
        this.requestManager.requestQueue.add(new JsonObjectRequest(1, "https://booking.ubus.com.tw/TKT/Get_SchPriceSeat", jSONObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jSONObject2) {
                try {
                    Object obj = jSONObject2.get("Success");
                    int intValue = obj instanceof Integer ? ((Integer) obj).intValue() : obj instanceof String ? Integer.parseInt((String) obj) : 0;
                    // Data[0] and its two arrays are read before Success is checked. A response
                    // without them reports a format error whatever its Success value.
                    JSONObject jSONObject3 = (JSONObject) ((JSONArray) jSONObject2.get("Data")).get(0);
                    JSONArray jSONArray = jSONObject3.getJSONArray("TktPrice");
                    JSONArray jSONArray2 = jSONObject3.getJSONArray("SeatStatus");
                    if (intValue == 0) {
                        bookingOrder.seatMap = SeatMap.parseSeats(jSONArray2);
                        bookingOrder.status = BookingStatus.CloudManagerStatusDone;
                        // TktPrice is stored in the shared request body so sendTicketCount can
                        // build BookingSeat from it. The listener is notified only after it is
                        // stored.
                        jSONObject.put("TktPrice", jSONArray);
                        if (listener != null) {
                            listener.onResult(bookingOrder);
                        }
                    }
                } catch (JSONException e3) {
                    BookingManager.this.onError(bookingOrder, BookingStatus.CloudManagerStatusResponseFormateError, e3);
                    throw new RuntimeException(e3);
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

    public void selectSeat(final BookingOrder bookingOrder) {
        bookingOrder.status = BookingStatus.CloudManagerStatusSelectSeat;
        if (listener != null) {
            listener.onResult(bookingOrder);
        }
        final JSONObject jSONObject = bookingOrder.orderJson;
        try {
            // This flag is added to the same body selectBus sent. The request repeats that
            // endpoint with every earlier field still present.
            jSONObject.put("AssignSeat", "Y");
        } catch (JSONException e2) {
            throw new RuntimeException(e2);
        }
        this.requestManager.requestQueue.add(new JsonObjectRequest(1, "https://booking.ubus.com.tw/TKT/Get_SchPriceSeat", jSONObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jSONObject2) {
                int i2;
                try {
                    Object obj = jSONObject2.get("Success");
                    if (obj instanceof Integer) {
                        i2 = ((Integer) obj).intValue();
                    } else if (obj instanceof String) {
                        i2 = Integer.parseInt((String) obj);
                    } else {
                        // A Success of any type other than Integer or String goes straight on,
                        // like 0. Any non-zero value stops the flow silently.
                        BookingManager.this.sendTicketCount(bookingOrder);
                        return;
                    }
                    if (i2 != 0) {
                        return;
                    }
                    // On success, this chains straight into sendTicketCount. This step never
                    // reports Done itself.
                    BookingManager.this.sendTicketCount(bookingOrder);
                } catch (JSONException e3) {
                    BookingManager.this.onError(bookingOrder, BookingStatus.CloudManagerStatusResponseFormateError, e3);
                    throw new RuntimeException(e3);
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

    public void sendTicketCount(final BookingOrder bookingOrder) {
        bookingOrder.status = BookingStatus.CloudManagerStatusSendTicketCount;
        if (listener != null) {
            listener.onResult(bookingOrder);
        }
        final JSONObject jSONObject = bookingOrder.orderJson;
        try {
            // Precondition: departSeats holds at least adultCount + childCount entries, full-fare
            // seats first and half-fare seats after them. With adultCount 2 and childCount 1, seats
            // 0 and 1 are matched as full fare and seat 2 as half fare. An empty list throws here
            // before any request is queued.
            jSONObject.put("seatInfo", bookingOrder.departSeats.get(0));
            jSONObject.put("SelectedSeats", new JSONArray(bookingOrder.departSeats));
            // TktPrice exists only after selectBus succeeds and writes it into the shared
            // orderJson. Without it, getJSONArray throws, and the body is reported to Crashlytics
            // before the exception propagates.
            JSONArray jSONArray = bookingOrder.orderJson.getJSONArray("TktPrice");
            JSONArray jSONArray2 = new JSONArray();
            bookingOrder.seatPricesOutbound.clear();
            bookingOrder.seatNumbersOutbound.clear();
            bookingOrder.seatTypesOutbound.clear();
            if (bookingOrder.ticketCount.adultCount > 0) {
                for (int i2 = 0; i2 < bookingOrder.ticketCount.adultCount; i2++) {
                    String obj = bookingOrder.departSeats.get(i2).toString();
                    int i3 = 0;
                    // Each seat takes the first price entry whose KindName contains the marker. If
                    // no entry matches, the seat gets no BookingSeat row and nothing is added to
                    // the three ticket lists.
                    while (i3 < jSONArray.length()) {
                        JSONObject jSONObject2 = jSONArray.getJSONObject(i3);
                        String optString = jSONObject2.optString("KindName", "");
                        // Price is read from every entry scanned, not only the one that matches. A
                        // missing Price on an earlier entry therefore fails the whole step.
                        String valueOf = String.valueOf(jSONObject2.getInt("Price"));
                        // full-fare ticket kind
                        if (optString.contains("\u5168\u7968")) {
                            JSONObject jSONObject3 = new JSONObject();
                            jSONObject3.put("KindCode", jSONObject2.optString("KindCode"));
                            jSONObject3.put("SeatNo", obj);
                            bookingOrder.seatPricesOutbound.add(valueOf);
                            bookingOrder.seatNumbersOutbound.add(obj);
                            bookingOrder.seatTypesOutbound.add(optString);
                            jSONArray2.put(jSONObject3);
                            break;
                        }
                        i3++;
                    }
                }
            }
            if (bookingOrder.ticketCount.childCount > 0) {
                for (int i4 = 0; i4 < bookingOrder.ticketCount.childCount; i4++) {
                    String obj2 = bookingOrder.departSeats.get(bookingOrder.ticketCount.adultCount + i4).toString();
                    int i5 = 0;
                    while (i5 < jSONArray.length()) {
                        JSONObject jSONObject4 = jSONArray.getJSONObject(i5);
                        String optString2 = jSONObject4.optString("KindName", "");
                        String valueOf2 = String.valueOf(jSONObject4.getInt("Price"));
                        // half-fare ticket kind
                        if (optString2.contains("\u534a\u7968")) {
                            JSONObject jSONObject5 = new JSONObject();
                            jSONObject5.put("KindCode", jSONObject4.optString("KindCode"));
                            jSONObject5.put("SeatNo", obj2);
                            bookingOrder.seatPricesOutbound.add(valueOf2);
                            bookingOrder.seatNumbersOutbound.add(obj2);
                            bookingOrder.seatTypesOutbound.add(optString2);
                            jSONArray2.put(jSONObject5);
                            break;
                        }
                        i5++;
                    }
                }
            }
            jSONObject.put("BookingSeat", jSONArray2);
        } catch (JSONException e2) {
            String jSONObject6 = jSONObject.toString();
            // The request body is attached under this key so the recorded exception shows the
            // state that failed to build.
            FirebaseCrashlytics.getInstance().setCustomKey("sendStep4Confirm", jSONObject6);
            FirebaseCrashlytics.getInstance().recordException(e2);
            throw new RuntimeException(e2);
        }
        this.requestManager.requestQueue.add(new JsonObjectRequest(1, "https://booking.ubus.com.tw/TKT/Get_BookingConfirm", jSONObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jSONObject7) {
                int i2;
                try {
                    Object obj3 = jSONObject7.get("Success");
                    if (obj3 instanceof Integer) {
                        i2 = ((Integer) obj3).intValue();
                    } else if (obj3 instanceof String) {
                        i2 = Integer.parseInt((String) obj3);
                    } else {
                        i2 = 0;
                    }
                    if (i2 == 2) {
                        // Only E0001 under Success 2 reports a sold-out seat. Other codes end the
                        // flow with no notification.
                        if ("E0001".equals(jSONObject7.getString("Error_Code"))) {
                            if (listener != null) {
                                bookingOrder.status = BookingStatus.CloudManagerStatusSeatSoldOut;
                                listener.onResult(bookingOrder);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    if (i2 == 0) {
                        // The whole confirm response is kept under "confirm". confirmBooking reads
                        // its Data1 and Data2 from there.
                        jSONObject.put("confirm", jSONObject7);
                        BookingManager.this.confirmBooking(bookingOrder);
                    }
                } catch (JSONException e3) {
                    String jSONObject8 = jSONObject.toString();
                    FirebaseCrashlytics.getInstance().setCustomKey("sendStep4Confirm", jSONObject8);
                    FirebaseCrashlytics.getInstance().recordException(e3);
                    BookingManager.this.onError(bookingOrder, BookingStatus.CloudManagerStatusResponseFormateError, e3);
                    throw new RuntimeException(e3);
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

    public void confirmBooking(final BookingOrder bookingOrder) {
        bookingOrder.status = BookingStatus.CloudManagerStatusConfirmTicket;
        if (listener != null) {
            listener.onResult(bookingOrder);
        }
        final JSONObject jSONObject = bookingOrder.orderJson;
        try {
            jSONObject.put("BookingCode", bookingOrder.details.detailTwo);
            jSONObject.put("GetTktNum", bookingOrder.details.detailFive);
        } catch (JSONException e2) {
            throw new RuntimeException(e2);
        }
        this.requestManager.requestQueue.add(new JsonObjectRequest(1, "https://booking.ubus.com.tw/TKT/CheckBookingCode", jSONObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jSONObject2) {
                int i2;
                try {
                    Object obj = jSONObject2.get("Success");
                    if (obj instanceof Integer) {
                        i2 = ((Integer) obj).intValue();
                    } else if (obj instanceof String) {
                        i2 = Integer.parseInt((String) obj);
                    } else {
                        i2 = 0;
                    }
                    if (i2 == 2) {
                        // I0004 is the only error code with its own status. Other Success 2 codes
                        // return silently.
                        if ("I0004".equals(jSONObject2.getString("Error_Code"))) {
                            if (listener != null) {
                                bookingOrder.status = BookingStatus.CloudManagerStatusMeetMaxBookingLimit;
                                listener.onResult(bookingOrder);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    if (i2 == 0) {
                        JSONArray jSONArray = (JSONArray) jSONObject2.get("Data");
                        // An empty Data array notifies the listener with the status still
                        // ConfirmTicket.
                        if (jSONArray == null || jSONArray.length() == 0) {
                            if (listener != null) {
                                listener.onResult(bookingOrder);
                            }
                            return;
                        }
                        JSONObject jSONObject3 = (JSONObject) jSONArray.get(0);
                        if ("Y".equals(jSONObject3.getString("BookSuccess"))) {
                            String string = jSONObject3.getString("ExpirationTime");
                            String slashDateTimeWeekday = DateFormatUtils.toSlashDateTimeWeekday(string);
                            bookingOrder.paymentDeadline = slashDateTimeWeekday;
                            // paymentDeadline and expiration always hold the same formatted value.
                            bookingOrder.paymentDeadline = slashDateTimeWeekday;
                            bookingOrder.expirationDate = DateFormatUtils.toSlashDate(string);
                            bookingOrder.expirationTime = DateFormatUtils.toTimeOnly(string);
                            JSONObject jSONObject4 = bookingOrder.orderJson.getJSONObject("confirm");
                            // Data1 holds one row per booked seat. Its first row supplies the
                            // station and departure time for the whole booking.
                            JSONArray jSONArray2 = jSONObject4.getJSONArray("Data1");
                            JSONObject jSONObject5 = (JSONObject) jSONArray2.get(0);
                            ArrayList arrayList = new ArrayList();
                            for (int i3 = 0; i3 < jSONArray2.length(); i3++) {
                                arrayList.add(jSONArray2.getJSONObject(i3).getString("SeatNo"));
                            }
                            String join = TextUtils.join(",", arrayList);
                            String string2 = jSONObject5.getString("OD_Stn");
                            bookingOrder.outboundRoute = string2;
                            String string3 = jSONObject5.getString("SchTime");
                            bookingOrder.departureDateText = DateFormatUtils.normalizeDateSeparators(string3);
                            bookingOrder.departDate = DateFormatUtils.toSlashDate(string3);
                            bookingOrder.departTime = DateFormatUtils.toTimeOnly(string3);
                            bookingOrder.station = bookingOrder.uRoute.ridingStation; // the boarding point the ticket shows
                            // SumPrice must arrive as a JSON integer. The cast fails on a string
                            // value.
                            bookingOrder.totalFare = String.valueOf((Integer) ((JSONObject) jSONObject4.getJSONArray("Data2").get(0)).get("SumPrice"));
                            bookingOrder.pickupFlag = Flags.flagFirst;
                            // schedule no, date, time, seats and a timestamp joined by '#'
                            String str = bookingOrder.orderJson.getString("SchNo") + "#" + DateFormatUtils.toCompactDate(bookingOrder.schedule.date) + "#" + DateFormatUtils.removeColons(bookingOrder.departTime) + "#" + join + "#" + DateFormatUtils.nowMillis();
                            bookingOrder.orderId = str;
                            // ticketReference and bookingReference are always identical.
                            bookingOrder.orderId = str;
                            if (listener != null) {
                                bookingOrder.status = BookingStatus.CloudManagerStatusDone;
                                listener.onResult(bookingOrder);
                                return;
                            }
                            return;
                        }
                        // A success response with BookSuccess other than "Y" is treated as a
                        // server error.
                        if (listener != null) {
                            bookingOrder.status = BookingStatus.CloudManagerStatusServerRequsetError;
                            listener.onResult(bookingOrder);
                        }
                    }
                } catch (JSONException e3) {
                    BookingManager.this.onError(bookingOrder, BookingStatus.CloudManagerStatusResponseFormateError, e3);
                    throw new RuntimeException(e3);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError requestError) {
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
