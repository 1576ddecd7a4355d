/*
 * Cancels each seat of a booked trip by posting JSON to the cancel endpoint, one seat per request,
 * chained through Volley callbacks. openBookingPage loads the booking page, and once the token and
 * cookie arrive, onSessionReady splits order.orderId and starts the chain at index 0. Every
 * request reuses order.orderJson with its fields rewritten for the current seat, and carries the
 * token and cookie as headers. Outcomes reach the shared listener through order.status.
 */
package ticket.booking;

import android.content.Context;
import android.util.Log;

import app.booking.model.BookingOrder;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cancels seats through the JSON endpoint. onSessionReady starts the work once the WebView page
 * has supplied the verification token and cookie.
 */
public class CancelTicketClient extends BaseBookingClient {

    /**
     * The singleton is built from the first context passed in, and later contexts are ignored.
     */
    private static CancelTicketClient instance;

    private CancelTicketClient(Context ctx) {
        super(ctx);
        this.requestManager = HttpClientManager.getInstance(ctx);
        this.userAgent = this.loadUserAgent(ctx);
    }

    public static CancelTicketClient getInstance(Context ctx) {
        if (instance == null) {
            instance = new CancelTicketClient(ctx);
        }
        return instance;
    }

    // Cancels the seats one request at a time, moving on to the next seat after each response.
    private void sendCancelSeats(BookingOrder order, JSONObject cancelObj, String schNo, String schDate, String[] seats, int index) {
        // This is the stop condition for the chain. It reports nothing itself, so Done can only
        // come from the last seat's response handler.
        if (index >= seats.length) {
            Log.d("sendPostForSeats", "全部送完");
            return;
        }

        String seatNo = seats[index];

        // The same JSONObject is rewritten for each seat. A JSONException here ends the chain
        // without calling the listener.
        try {
            cancelObj.put("BookingCode", order.details.userId);
            cancelObj.put("GetTktNum", order.details.userMobile);
            cancelObj.put("SchNo", schNo);
            cancelObj.put("SchTime", schDate);
            cancelObj.put("SeatNo", seatNo);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Log.d("sendPostForSeats", "送出 seatNo: " + seatNo);

        JsonObjectRequest cancelRequest = new JsonObjectRequest(Request.Method.POST, "https://booking.ubus.com.tw/TKT/Get_CancelBooking", cancelObj,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }

                    public void handleResponse(JSONObject json) {
                        try {
                            int success = json.getInt("Success");

                            // Done is reported only when the last seat succeeds. For seats
                            // ["5","6"], a success on "5" is silent and a success on "6" reports
                            // Done, but a failure on "6" means Done is never sent.
                            if (success == 0 && index + 1 == seats.length) {
                                if (listener != null) {
                                    order.status = BookingStatus.CloudManagerStatusDone;
                                    listener.onResult(order);
                                }
                            }

                            // Only error code Q0001 is reported, and it ends the chain. Other codes
                            // pass silently and the chain continues.
                            if (success == 2) {
                                String errorCode = json.getString("Error_Code");
                                if ("Q0001".equals(errorCode)) {
                                    order.status = BookingStatus.CloudManagerStatusTicketNoneExist;
                                    if (listener != null) listener.onResult(order);
                                    return;
                                }
                            }

                        } catch (JSONException e) {
                            // A response with no integer Success reports a format error, and
                            // control then falls through to the next seat, so the listener may
                            // hear about this order again.
                            order.status = BookingStatus.CloudManagerStatusResponseFormateError;
                            if (listener != null) listener.onResult(order);

                            e.printStackTrace();
                        }

                        // 繼續取消下一筆資料
                        sendCancelSeats(order, cancelObj, schNo, schDate, seats, index + 1);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("err", "POST error", error);
                        // A transport error on one seat is reported and the chain still continues,
                        // so the listener can receive this status followed by later ones for the
                        // same order.
                        order.status = BookingStatus.CloudManagerStatusResponseCancelTktError;
                        if (listener != null) listener.onResult(order);

                        // 繼續取消下一筆資料
                        sendCancelSeats(order, cancelObj, schNo, schDate, seats, index + 1);
                    }
                }
        ) {
            @Override
            public Map getHeaders() {
                // buildHeaders gives the JSON content type and user agent. The token and cookie
                // come from the WebView session captured before onSessionReady ran.
                HashMap<String, String> headers = buildHeaders();
                headers.put("__RequestVerificationToken", order.sessionToken);
                headers.put("Cookie", order.sessionId);
                return headers;
            }
        };
        requestManager.requestQueue.add(cancelRequest);
    }

    @Override
    protected void onSessionReady(BookingOrder order) {
        super.onSessionReady(order);

        JSONObject cancelObj = order.orderJson;
        // orderId holds the schedule number, two time parts and a comma-separated seat list, joined by '#'.
        String[] orderParts = order.orderId.split("#");

        // For "123#X#Y#5,6", schNo is "123", schDate is "XY" and the seats are ["5","6"]. With
        // fewer than four parts the error is only logged and the listener is not called.
        if (orderParts.length >= 4) {
            String schNo = orderParts[0];
            String schDate = orderParts[1] + orderParts[2];
            String[] seatNoArr = orderParts[3].split(",");
            sendCancelSeats(order, cancelObj, schNo, schDate, seatNoArr, 0);
        } else {
            Log.e("sendStep1CancelTkt", "orderNo 格式錯誤");
        }
    }

    @Override
    public void openBookingPage(Context ctx, BookingOrder order) {
        super.openBookingPage(ctx, order);
    }
}
