/*
 * Cancels a booked order by walking through a series of ASP.NET WebForms postbacks to a single
 * remote order-cancel page, and reports progress and outcome by writing a status into the
 * BookingOrder and passing it to the shared listener. beginCancelFlow loads the page and
 * queryOrderDetail posts the customer ID and phone. The reply shows either the order's detail
 * table, which leads straight to submitCancel, or a list of orders, which leads through
 * selectOrderRow and goToNextPage to submitCancel. Each reply's __VIEWSTATE is stored in the
 * order's formData and sent back in the next post. classifyStatus maps each page's message-box
 * text to a status, and any result other than Done ends the chain. The chosen list row waits in
 * the eventArgument field between queryOrderDetail and selectOrderRow, and transport failures go
 * to handleError.
 */
package ticket.booking;

import android.content.Context;
import android.os.Build;

import app.booking.model.BookingOrder;
import app.util.Base64Decoder;
import app.util.RegexUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.HashMap;
import java.util.Map;

public class CloudManager extends BaseRequestHelper {
    /**
     * Single shared instance created by getInstance, so every caller shares one listener and one
     * eventArgument.
     */
    private static CloudManager instance;
    /**
     * Set only on the first getInstance call, to the context passed at that time.
     */
    private static Context appContext;
    private HttpClientManager client;
    /**
     * Receives the same BookingOrder object on every status change. When it is null, steps still
     * run and still set order.status, but nobody is told.
     */
    public ResultCallback listener;
    /**
     * Postback argument of the form "Select$n", set by queryOrderDetail when it finds the order in
     * the list and read by selectOrderRow. It is instance state, so a second flow started on this
     * singleton overwrites it.
     */
    private String eventArgument;

    /**
     * Takes the shared HttpClientManager, whose requestQueue receives every request built here.
     */
    private CloudManager(Context context) {
        super(context);
        this.client = HttpClientManager.getInstance(context);
    }

    /**
     * Sets a status on the order for a failed request and reports it. NetworkError and
     * NoConnectionError become a network error, AuthFailureError an authorisation failure, and any
     * other type an unknown error. The flow always stops here.
     */
    private void handleError(VolleyError volleyError, final BookingOrder order) {
        if (volleyError instanceof NetworkError || volleyError instanceof NoConnectionError) {
            order.status = BookingStatus.CloudManagerStatusNetworkError;
            if (listener != null) {
                listener.onResult(order);
                return;
            }
            return;
        }
        if (volleyError instanceof AuthFailureError) {
            order.status = BookingStatus.CloudManagerStatusAuthorFailError;
            if (listener != null) {
                listener.onResult(order);
                return;
            }
            return;
        }
        // Any other VolleyError subtype, such as a timeout or a server error, falls through to
        // here.
        order.status = BookingStatus.CloudManagerStatusUnknownError;
        if (listener != null) {
            listener.onResult(order);
        }
    }

    /**
     * Only the first call builds the instance. Later calls ignore their context and return the
     * same object.
     */
    public static CloudManager getInstance(Context context) {
        if (instance == null) {
            appContext = context;
            instance = new CloudManager(context);
        }
        return instance;
    }

    private String readMessageBoxText(String str) {
        // Jsoup.parse returns a Document, which is an Element, so select searches the whole page.
        Element document = Jsoup.parse(str);
        Elements elements = document.select(
                "textarea[name=\"ctl00$ContentPlaceHolder1$UsrMsgBox$txtMsg\"]");
        // Text is read only when exactly one matching textarea exists. Zero matches or duplicates
        // give "".
        if (elements != null && elements.size() == 1) {
            Node next = elements.get(0);
            if (next != null && next.childNodeSize() > 0) {
                // Only the first child node is read, so only the text before any nested element in
                // the textarea is returned.
                TextNode textNode = (TextNode) next.childNodes().get(0);
                if (textNode != null) {
                    return textNode.text();
                }
            }
        }
        // The caller feeds this "" into classifyStatus, which (see there) yields UnknownError for
        // it.
        return "";
    }

    /**
     * Maps server message text to a status with a fixed chain of substring checks, where the first
     * match wins. Done comes back when the first phrase or the second phrase appears, or when the
     * phrase checked at the end of the chain appears. Phrases that are not matched fall through to
     * UnknownError. Empty text matches none of the checks and also ends as UnknownError.
     */
    private BookingStatus classifyStatus(String str) {
        // This outer check and the next one short-circuit straight to the final Done return.
        if (!str.contains("\u67e5\u7121\u8cc7\u6599")) {
            if (!str.contains("\u53d6\u6d88\u8a02\u55ae\u6210\u529f")) {
                if (str.contains("\u53d6\u6d88\u8a02\u55ae\u6210\u529f")) {
                    return BookingStatus.CloudManagerStatusDidCancelOrder;
                }
                if (str.contains("\u5ea7\u4f4d\u865f\u5df2\u552e\u51fa")) {
                    return BookingStatus.CloudManagerStatusSeatSoldOut;
                }
                if (str.contains(
                        "\u6b64\u8eab\u5206\u8b49\u865f\u67e5\u7121\u672a\u7d50\u6848\u4e4b\u8a02\u7968\u8cc7\u8a0a")
                        || str.contains(
                        "\u4e3b\u6a5f\u5fd9\u7dda\u4e2d\uff0c\u8a02\u55ae\u672a\u5b8c\u6210\u53d6\u6d88\uff0c\u8acb\u7a0d\u5f85\u518d\u8a66")
                        || str.contains(
                        "\u7121\u6b64\u8a02\u7968\u7d00\u9304\u6216\u8a02\u55ae\u5df2\u7d50\u6848")) {
                    return BookingStatus.CloudManagerStatusTicketNoneExist;
                }
                if (str.contains("\u8acb\u9ede\u9078\u5ea7\u4f4d")
                        ||
                        str.contains("\u5c1a\u672a\u9078\u53d6\u8a02\u7968\u5f35\u6578")) {
                    return BookingStatus.CloudManagerStatusSeatSelecteIncomplete;
                }
                if (str.contains("\u6700\u591a\u53ef\u8a023\u6b21")) {
                    return BookingStatus.CloudManagerStatusMeetMaxBookingLimit;
                }
                if (str.contains("\u4e0d\u53ef\u65e9\u65bc\u73fe\u5728\u6642\u9593")) {
                    return BookingStatus.CloudManagerStatusSelectedTimeCanNotEarlierThanNow;
                }
                if (str.contains("\u4e0d\u53ef\u65e9\u65bc\u767c\u8eca\u524d2\u5c0f\u6642")) {
                    return BookingStatus.CloudManagerStatusSelectedTimeShouldLater;
                }
                if (str.contains(
                        "\u4e0d\u53ef\u65e9\u65bc(\u6216\u7b49\u65bc)\u53bb\u7a0b-\u4e58\u8eca\u6642\u9593")) {
                    return BookingStatus.CloudManagerStatusSelectedInboundEarlierThanOutbound;
                }
                if (str.contains("\u6b64\u8a02\u55ae,\u4ed8\u6b3e\u4f5c\u696d\u8f38\u5165\u4e2d")) {
                    return BookingStatus.CloudManagerStatusPaymentStillUnderProcessingError;
                }
                // A page carrying this phrase skips the last two checks and returns Done. It is
                // ranked below all the error phrases above, so an error phrase on the same page
                // wins.
                if (!str.contains("\u60a8\u5df2\u8a02\u7968\u5b8c\u6210")) {
                    if (str.contains(
                            "\u672c\u8a02\u55ae\u5df2\u8d85\u904e\u53ef\u53d6\u6d88\u6642\u9593\uff0c\u4e0d\u53ef\u53d6\u6d88")) {
                        return BookingStatus.CloudManagerStatusOverTimeCanNotCancel;
                    }
                    // Last check before the fallback. This second phrase also maps to
                    // MeetMaxBookingLimit, like the shorter one checked earlier.
                    return str.contains(
                            "\u60a8\u6709\u5c1a\u672a\u53d6\u7968\u7684\u8a02\u7968\u6b21\u6578,\u6700\u591a\u53ef\u8a02 3 \u6b21,\u8acb\u53d6\u7968\u5f8c\u518d\u8a02\u7968")
                            ? BookingStatus.CloudManagerStatusMeetMaxBookingLimit
                            : BookingStatus.CloudManagerStatusUnknownError;
                }
            }
        }
        // Reached only through the three phrase checks noted above.
        return BookingStatus.CloudManagerStatusDone;
    }

    /**
     * Sends only the User-Agent taken from the base class. Cookies are left to the HTTP stack.
     */
    private Map buildHeaders() {
        HashMap hashMap = new HashMap();
        hashMap.put("User-Agent", this.userAgent);
        return hashMap;
    }

    private void applyRetryPolicy(StringRequest stringRequest) {
        // 20000 ms initial timeout with Volley's default retry count and backoff multiplier, the
        // same for every step.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }


    /**
     * Step 1: a plain GET of the cancel page. It gets the first __VIEWSTATE and checks for a
     * server message before any form is posted. Unlike the later steps, it reports no in-progress
     * status before sending.
     */
    public void beginCancelFlow(final BookingOrder bookingOrder) {
        // initSslStack runs only on API 24 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.client.initSslStack();
        }
        // Installs a new process-wide CookieManager, so each flow starts with an empty cookie
        // store for any connection that consults CookieHandler. The session cookies from this GET
        // are then reused by the postbacks that follow.
        CookieHandler.setDefault(new CookieManager());
        StringRequest request =
                new StringRequest(
                        Request.Method.GET,
                        "https://order.kingbus.com.tw/ORD/ORD_Q_1550_OrderCancel.aspx",
                        new Response.Listener() {
                            public void onResponse(Object response) {
                                handleResponse((String) response);
                            }

                            public void handleResponse(String str) {
                                // The captured group is the value attribute that follows the
                                // __VIEWSTATE id. It must be stored before the next step because
                                // queryOrderDetail's getParams reads it from formData.
                                bookingOrder.formData.put(
                                        "__VIEWSTATE",
                                        RegexUtils.findLastGroup(str,
                                                "id=\"(?:__VIEWSTATE)\".*value=\"(.*)\"",
                                                1));
                                BookingStatus status =
                                        classifyStatus(readMessageBoxText(str));
                                // Done here means the page carries no blocking message, so the
                                // query form can be posted.
                                if (status == BookingStatus.CloudManagerStatusDone) {
                                    queryOrderDetail(bookingOrder);
                                    return;
                                }
                                bookingOrder.status = status;
                                if (listener != null) {
                                    listener.onResult(bookingOrder);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError volleyError) {
                                handleError(volleyError, bookingOrder);
                            }
                        }) {
                    // The anonymous subclass overrides getHeaders so this request carries the
                    // User-Agent.
                    public Map getHeaders() {
                        return buildHeaders();
                    }
                };
        applyRetryPolicy(request);
        this.client.requestQueue.add(request);
    }

    /**
     * Step 2: posts the customer ID, phone and query button with the saved __VIEWSTATE. The reply
     * is handled in one of three ways. A single-order detail table leads to submitCancel, an order
     * list leads to selectOrderRow, and anything else gives TicketNoneExist.
     */
    public void queryOrderDetail(final BookingOrder bookingOrder) {
        // Reported before the request is queued, so the listener sees this status even if the
        // request then fails.
        bookingOrder.status = BookingStatus.CloudManagerStatusSelectTicket;
        if (listener != null) {
            listener.onResult(bookingOrder);
        }

        StringRequest request =
                new StringRequest(
                        Request.Method.POST,
                        "https://order.kingbus.com.tw/ORD/ORD_Q_1550_OrderCancel.aspx",
                        new Response.Listener() {
                            public void onResponse(Object response) {
                                handleResponse((String) response);
                            }

                            public void handleResponse(String str) {
                                String viewState =
                                        RegexUtils.findLastGroup(str,
                                                "id=\"(?:__VIEWSTATE)\".*value=\"(.*)\"",
                                                1);
                                // Stored even when the flow stops here, so formData always holds
                                // the newest page state.
                                bookingOrder.formData.put(
                                        "__VIEWSTATE",
                                        viewState);
                                Element document = Jsoup.parse(str);
                                // A detail table means the server went straight to one order, with
                                // no list to pick from.
                                if (document.select(
                                        "table[id=\"ctl00_ContentPlaceHolder1_grdOrderDetail\"]").size() > 0) {
                                    // The saved __VIEWSTATE is Base64-decoded as Big5 text. The
                                    // whole match starting at "Order_ID" is taken, and its
                                    // characters 19 to 32 (14 characters) are compared, ignoring
                                    // case, with bookingOrder.orderId. A mismatch means the shown
                                    // order is not the one to cancel, which gives TicketNoneExist
                                    // below.
                                    if (RegexUtils.findLastGroup(
                                            Base64Decoder.decodeBig5(viewState), "Order_ID.*", 0)
                                            .substring(19, 33).equalsIgnoreCase(bookingOrder.orderId)) {
                                        BookingStatus status =
                                                classifyStatus(readMessageBoxText(str));
                                        if (status == BookingStatus.CloudManagerStatusDone) {
                                            submitCancel(bookingOrder);
                                            return;
                                        }
                                        bookingOrder.status = status;
                                        if (listener != null) {
                                            listener.onResult(bookingOrder);
                                            return;
                                        }
                                        return;
                                    }
                                    bookingOrder.status = BookingStatus.CloudManagerStatusTicketNoneExist;
                                    if (listener != null) {
                                        listener.onResult(bookingOrder);
                                        return;
                                    }
                                    return;
                                }
                                // Every tr of the order-list table is collected, so the header
                                // row, if present, counts as row 0.
                                Elements rows = document.select(
                                        "table[id=\"ctl00_ContentPlaceHolder1_grdOrderList\"]").select("tr");
                                if (rows.size() > 0) {
                                    int size = rows.size();
                                    boolean found = false;
                                    int rowIndex = 0;
                                    // Scans rows in order and stops at the first one whose text
                                    // contains the order ID. A null orderId reports
                                    // TicketNoneExist at the first row and returns.
                                    for (int row = 0; row < rows.size(); row++) {
                                        String rowText = rows.eq(row).text();
                                        String orderId = bookingOrder.orderId;
                                        if (orderId != null) {
                                            if (rowText.contains(orderId)) {
                                                // The select argument is the row position minus one.
                                                // For example, a match in rows.eq(3) gives rowIndex
                                                // 2 and later "Select$2".
                                                rowIndex = row - 1;
                                                found = true;
                                                break;
                                            }
                                            if (row == size) {
                                                bookingOrder.status = BookingStatus.CloudManagerStatusTicketNoneExist;
                                                if (listener != null) {
                                                    listener.onResult(bookingOrder);
                                                }
                                            }
                                        } else {
                                            // With no order ID there is nothing to match, so the
                                            // flow ends before any postback.
                                            bookingOrder.status = BookingStatus.CloudManagerStatusTicketNoneExist;
                                            if (listener != null) {
                                                listener.onResult(bookingOrder);
                                            }
                                            return;
                                        }
                                    }
                                    // When no row matched, found stays false and the flow falls
                                    // through to TicketNoneExist.
                                    if (found) {
                                        // Must be set before selectOrderRow runs, because its
                                        // getParams reads this field when Volley builds the body.
                                        eventArgument = "Select$" + String.valueOf(rowIndex);
                                        BookingStatus status =
                                                classifyStatus(readMessageBoxText(str));
                                        if (status == BookingStatus.CloudManagerStatusDone) {
                                            selectOrderRow(bookingOrder);
                                            return;
                                        }
                                        bookingOrder.status = status;
                                        if (listener != null) {
                                            listener.onResult(bookingOrder);
                                            return;
                                        }
                                        return;
                                    }
                                    // The list existed but no row contained the order ID.
                                    bookingOrder.status = BookingStatus.CloudManagerStatusTicketNoneExist;
                                    if (listener != null) {
                                        listener.onResult(bookingOrder);
                                        return;
                                    }
                                    return;
                                }
                                // Neither table is on the page, for example when the query
                                // returned no orders.
                                bookingOrder.status = BookingStatus.CloudManagerStatusTicketNoneExist;
                                if (listener != null) {
                                    listener.onResult(bookingOrder);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError volleyError) {
                                handleError(volleyError, bookingOrder);
                            }
                        }) {
                    public Map getHeaders() {
                        return buildHeaders();
                    }

                    // Body of the query postback. bookingOrder.details is dereferenced, so it must
                    // be set before queryOrderDetail runs.
                    protected Map getParams() {
                        HashMap hashMap = new HashMap();
                        hashMap.put(
                                "__VIEWSTATE",
                                bookingOrder.formData.get(
                                        "__VIEWSTATE"));
                        hashMap.put(
                                "ctl00$ContentPlaceHolder1$txtCustomer_ID",
                                bookingOrder.details.userId);
                        hashMap.put(
                                "ctl00$ContentPlaceHolder1$txtPhone",
                                bookingOrder.details.userMobile);
                        hashMap.put(
                                "ctl00$ContentPlaceHolder1$btnQuery",
                                "\u67e5\u8a62");
                        return hashMap;
                    }
                };
        applyRetryPolicy(request);
        this.client.requestQueue.add(request);
    }

    /**
     * Last step: fires the cancel button postback with the latest __VIEWSTATE. It is reached from
     * the detail-table branch of queryOrderDetail or from goToNextPage.
     */
    public void submitCancel(final BookingOrder bookingOrder) {
        bookingOrder.status = BookingStatus.CloudManagerStatusTicketCanceling;
        if (listener != null) {
            listener.onResult(bookingOrder);
        }

        StringRequest request =
                new StringRequest(
                        Request.Method.POST,
                        "https://order.kingbus.com.tw/ORD/ORD_Q_1550_OrderCancel.aspx",
                        new Response.Listener() {
                            public void onResponse(Object response) {
                                handleResponse((String) response);
                            }

                            public void handleResponse(String str) {
                                bookingOrder.formData.put(
                                        "__VIEWSTATE",
                                        RegexUtils.findLastGroup(str,
                                                "id=\"(?:__VIEWSTATE)\".*value=\"(.*)\"",
                                                1));
                                BookingStatus status =
                                        classifyStatus(readMessageBoxText(str));
                                // Both branches store the classified status and report it, so Done
                                // here is the final success result and is not chained further.
                                if (status == BookingStatus.CloudManagerStatusDone) {
                                    bookingOrder.status = status;
                                    if (listener == null) {
                                        return;
                                    }
                                } else {
                                    bookingOrder.status = status;
                                    if (listener == null) {
                                        return;
                                    }
                                }
                                listener.onResult(bookingOrder);
                            }
                        },
                        new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError volleyError) {
                                handleError(volleyError, bookingOrder);
                            }
                        }) {
                    public Map getHeaders() {
                        return buildHeaders();
                    }

                    // __EVENTTARGET names the control whose postback the server handles. An empty
                    // __EVENTARGUMENT suits a button click.
                    protected Map getParams() {
                        HashMap hashMap = new HashMap();
                        hashMap.put("__EVENTARGUMENT", "");
                        hashMap.put(
                                "__EVENTTARGET",
                                "ctl00$ContentPlaceHolder1$btnCancel");
                        hashMap.put(
                                "__VIEWSTATE",
                                bookingOrder.formData.get(
                                        "__VIEWSTATE"));
                        return hashMap;
                    }
                };
        applyRetryPolicy(request);
        this.client.requestQueue.add(request);
    }

    /**
     * Step 3 on the list path: posts a grid select for the row in eventArgument, then goes on to
     * goToNextPage when the reply carries no blocking message.
     */
    public void selectOrderRow(final BookingOrder bookingOrder) {
        bookingOrder.status = BookingStatus.CloudManagerStatusTicketCanceling;
        if (listener != null) {
            listener.onResult(bookingOrder);
        }

        StringRequest request =
                new StringRequest(
                        Request.Method.POST,
                        "https://order.kingbus.com.tw/ORD/ORD_Q_1550_OrderCancel.aspx",
                        new Response.Listener() {
                            public void onResponse(Object response) {
                                handleResponse((String) response);
                            }

                            public void handleResponse(String str) {
                                bookingOrder.formData.put(
                                        "__VIEWSTATE",
                                        RegexUtils.findLastGroup(str,
                                                "id=\"(?:__VIEWSTATE)\".*value=\"(.*)\"",
                                                1));
                                BookingStatus status =
                                        classifyStatus(readMessageBoxText(str));
                                if (status == BookingStatus.CloudManagerStatusDone) {
                                    goToNextPage(bookingOrder);
                                    return;
                                }
                                bookingOrder.status = status;
                                if (listener != null) {
                                    listener.onResult(bookingOrder);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError volleyError) {
                                handleError(volleyError, bookingOrder);
                            }
                        }) {
                    public Map getHeaders() {
                        return buildHeaders();
                    }

                    protected Map getParams() {
                        HashMap hashMap = new HashMap();
                        // Taken from the shared field when the body is built, not when this method
                        // was called.
                        hashMap.put("__EVENTARGUMENT", eventArgument);
                        hashMap.put("__EVENTTARGET",
                                "ctl00$ContentPlaceHolder1$grdOrderList");
                        hashMap.put(
                                "__VIEWSTATE",
                                bookingOrder.formData.get(
                                        "__VIEWSTATE"));
                        return hashMap;
                    }
                };
        applyRetryPolicy(request);
        this.client.requestQueue.add(request);
    }

    /**
     * Step 4 on the list path: clicks the next button on the selected order's page. When the reply
     * is Done it continues to submitCancel, which reuses the __VIEWSTATE stored just before.
     */
    public void goToNextPage(final BookingOrder bookingOrder) {
        bookingOrder.status = BookingStatus.CloudManagerStatusTicketCanceling;
        if (listener != null) {
            listener.onResult(bookingOrder);
        }
        StringRequest request =
                new StringRequest(
                        Request.Method.POST,
                        "https://order.kingbus.com.tw/ORD/ORD_Q_1550_OrderCancel.aspx",
                        new Response.Listener() {
                            public void onResponse(Object response) {
                                handleResponse((String) response);
                            }

                            public void handleResponse(String str) {
                                bookingOrder.formData.put(
                                        "__VIEWSTATE",
                                        RegexUtils.findLastGroup(str,
                                                "id=\"(?:__VIEWSTATE)\".*value=\"(.*)\"",
                                                1));
                                BookingStatus status =
                                        classifyStatus(readMessageBoxText(str));
                                // Only a Done page moves on to the cancel postback. Any other
                                // status ends the flow here.
                                if (status == BookingStatus.CloudManagerStatusDone) {
                                    submitCancel(bookingOrder);
                                    return;
                                }
                                bookingOrder.status = status;
                                if (listener != null) {
                                    listener.onResult(bookingOrder);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError volleyError) {
                                handleError(volleyError, bookingOrder);
                            }
                        }) {
                    public Map getHeaders() {
                        return buildHeaders();
                    }

                    // Same shape as the other button postbacks. Only the target control differs.
                    protected Map getParams() {
                        HashMap hashMap = new HashMap();
                        hashMap.put("__EVENTARGUMENT", "");
                        hashMap.put("__EVENTTARGET",
                                "ctl00$ContentPlaceHolder1$btnNext");
                        hashMap.put(
                                "__VIEWSTATE",
                                bookingOrder.formData.get(
                                        "__VIEWSTATE"));
                        return hashMap;
                    }
                };
        applyRetryPolicy(request);
        this.client.requestQueue.add(request);
    }
}
