/*
 * Drives the HTML-form search and cancel flow of the web booking site using Volley requests
 * decoded by Big5StringRequest. Each step parses the returned page with Jsoup, copies hidden
 * inputs into order.formData through parseHiddenFields, and starts the next step. The captcha step
 * ends with Done, and submitSearchResult is then called separately with order.photo.captchaCode
 * set. Failures are classified from page text by parseErrorStatus or from the Volley error type by
 * handleError. Every outcome goes to listener through order.status, while the status field carries
 * the last outcome between calls.
 */
package ticket.booking;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.LruCache;
import android.webkit.WebView;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import app.booking.model.BookingOrder;
import prefs.AppPreferences;
import app.util.RegexUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.FormElement;
import org.jsoup.select.Elements;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.HashMap;
import java.util.Map;

/**
 * The search-and-cancel steps run in order: queryBooking, submitSearch, loadCaptchaImage, then
 * submitSearchResult and cancelTicket. Each step posts order.formData, which the previous
 * response filled.
 */
public class TicketClient extends WebFormClient {

    private static Context appContext;
    private static TicketClient instance;
    private HttpClientManager requestManager;
    /**
     * Holds the last outcome written by handleError and parseErrorStatus. handleError reads it to
     * swallow one auth failure after a captcha error. Because the instance is a singleton, this
     * value is shared across all orders.
     */
    private BookingStatus status;
    private String userAgent;
    public ResultCallback listener;

    private TicketClient(Context context) {
        super(context);
        this.requestManager = HttpClientManager.getInstance(context);
        this.userAgent = this.loadUserAgent(context);
    }

    /**
     * Uses the same caching as BaseBookingClient: a WebView is built only when preferences hold an
     * empty user agent, and the result is stored for reuse.
     */
    private String loadUserAgent(Context ctx) {
        String userAgent = AppPreferences.getPreferences(ctx).getString("USER_AGENT", "");

        if (userAgent.equals("") || userAgent.length() < 1) {
            userAgent = new WebView(ctx).getSettings().getUserAgentString();
            AppPreferences.getPreferences(ctx).edit().putString("USER_AGENT", userAgent).commit();
        }
        return userAgent;
    }

    /**
     * Only the generic error phrase is checked here, and parseErrorStatus then picks the specific
     * status.
     */
    private Boolean containsErrorText(String html) {
        return html.contains("發生錯誤");
    }

    /**
     * NetworkError and NoConnectionError become a network error and AuthFailureError becomes an
     * auth failure. Any other error is reported as unknown. this.status is kept so the next call can see the previous outcome.
     */
    private void handleError(VolleyError error, BookingOrder order) {
        if (!(error instanceof NetworkError) && !(error instanceof NoConnectionError)) {
            if (error instanceof AuthFailureError) {
                // An auth failure right after a captcha error is swallowed once.
                if (this.status == BookingStatus.CloudManagerStatusCaptchaError) {
                    // Clearing the status means the listener is skipped only once; a second
                    // AuthFailureError in a row is reported.
                    this.status = null;
                    return;
                } else {
                    this.status = BookingStatus.CloudManagerStatusAuthorFailError;
                    order.status = this.status;
                    if (this.listener != null) this.listener.onResult(order);
                }
            } else {
                this.status = BookingStatus.CloudManagerStatusUnknownError;
                order.status = this.status;
                if (this.listener != null) this.listener.onResult(order);
            }
        } else {
            this.status = BookingStatus.CloudManagerStatusNetworkError;
            order.status = this.status;
            if (this.listener != null) this.listener.onResult(order);
        }
    }

    /**
     * The checks run in order and the first matching phrase wins, so a page containing several
     * phrases gets the earlier status. Anything unmatched becomes UnknownError, and the result is
     * also stored in this.status for handleError to read.
     */
    private BookingStatus parseErrorStatus(String html) {
        if (html.contains("前次訂票紀錄可能尚未取票")) {
            this.status = BookingStatus.CloudManagerStatusIdCanNotUse;
        } else if (html.contains("操作動作已經超過延遲時間") || html.contains("驗證碼已經過期")) {
            this.status = BookingStatus.CloudManagerStatusSessionExpiredError;
        } else if (html.contains("驗證碼輸入錯誤")) {
            this.status = BookingStatus.CloudManagerStatusCaptchaError;
        } else if (html.contains("查無資料")) {
            this.status = BookingStatus.CloudManagerStatusTicketNoneExist;
        } else if (html.contains("可能由於系統繁忙導致資料寫入錯誤")) {
            this.status = BookingStatus.CloudManagerStatusDataError;
        } else if (html.contains("您所選擇的日期與時段查詢不到開放班次")) {
            this.status = BookingStatus.CloudManagerStatusNoBusError;
        } else if (html.contains("瀏覽者尚未同意或是傳送失敗")) {
            this.status = BookingStatus.CloudManagerStatusAuthorFailError;
        } else {
            this.status = BookingStatus.CloudManagerStatusUnknownError;
        }
        return this.status;
    }

    /**
     * The singleton is bound to the first context. Later contexts are ignored, and the listener
     * field is shared by every caller.
     */
    public static TicketClient getInstance(Context ctx) {
        if (instance == null) {
            appContext = ctx;
            instance = new TicketClient(ctx);
        }
        return instance;
    }

    /**
     * Each element's HTML is matched for name="..." followed by value="...". Group 1 becomes the
     * key and group 2 the value, so an input with name "a" and value "b" maps a to b. A repeated
     * name keeps the last element's value.
     */
    private HashMap extractFormFields(Elements elements) {
        HashMap resultMap = new HashMap();
        for (int i = 0; i < elements.size(); i++) {
            String line = elements.eq(i).toString();
            resultMap.put(
                    RegexUtils.findLastGroup(line, "name=\\\"(.*?)\\\".*value=\\\"(.*?)\\\"", 1),
                    RegexUtils.findLastGroup(line, "name=\\\"(.*?)\\\".*value=\\\"(.*?)\\\"", 2)
            );
        }
        return resultMap;
    }

    /**
     * No cookie header is added here. Cookies rely on the default CookieHandler that queryBooking
     * installs, which java.net connections consult.
     */
    private Map defaultHeaders() {
        Map map = new HashMap();
        map.put("User-Agent", this.userAgent);
        return map;
    }

    // Every ticket must match both its ticket number (info2) and its seat number (info3).
    private Boolean verifySeats(int ticketCount, HashMap fields, BookingOrder order) {
        // For ticketCount 2, the keys BookingTkt_info2_1, BookingTkt_info3_1, info2_2 and info3_2
        // are checked, and all four must match (validCount 4). A missing key adds nothing. Seat
        // values are compared with spaces removed. seatNumbersOutbound needs at least ticketCount entries.
        int validCount = 0;
        for (int i = 1; i < ticketCount + 1; i++) {
            for (int j = 2; j < 4; j++) {
                String key = "BookingTkt_info" + Integer.toString(j) + "_" + Integer.toString(i);
                if (fields.containsKey(key) && j == 2 && order.orderId.equalsIgnoreCase((String) fields.get(key))) {
                    validCount++;
                } else if (fields.containsKey(key) && j == 3) {
                    if (order.seatNumbersOutbound.get(i - 1).equalsIgnoreCase(((String) fields.get(key)).replace(" ", ""))) {
                        validCount++;
                    }
                }
            }
        }
        // Any mismatch or missing key leaves validCount short and returns false. A ticketCount of
        // 0 checks nothing and returns true.
        return validCount == ticketCount * 2;
    }

    public void queryBooking(BookingOrder order) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.requestManager.initDefaultStack();
        }
        // Marks the request start for the slow-server check in the response handler.
        final long startTime = System.currentTimeMillis();
        Big5StringRequest request = new Big5StringRequest(Request.Method.GET, "https://ordertickets.ubus.com.tw/ubus_webbooking/", new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String html) {
                // A response slower than 6000 ms reports ServerSlow but keeps processing the page,
                // so the listener then receives the next status for the same order.
                if (System.currentTimeMillis() - startTime > 6000) {
                    order.status = BookingStatus.CloudManagerStatusServerSlow;
                    listener.onResult(order);
                }
                // Installs a fresh java.net CookieManager as the process-wide default after the
                // entry page arrives, so cookies held by any earlier default handler are not
                // carried into the following steps.
                CookieHandler.setDefault(new CookieManager());
                Element doc = Jsoup.parse(html);
                // If the search form is missing, the page is treated as an error page and its text
                // is classified.
                FormElement form = (FormElement) doc.select("Form[name=\"SearchRec_form_search\"]").first();
                if (form != null) {
                    Elements inputForm = form.elements();
                    parseHiddenFields(inputForm, order);
                    submitSearch(order);
                } else {
                    order.status = parseErrorStatus(html);
                    if (listener != null) listener.onResult(order);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error, order);
            }
        });
        this.configureRetry(request);
        this.requestManager.requestQueue.add(request);
    }

    public void submitSearch(BookingOrder order) {
        Big5StringRequest request = new Big5StringRequest(Request.Method.POST, "https://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_s01searchRec_input.php", new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String html) {
                // getParams for this request has already run, so clearing now only drops the
                // entry-page fields before this page's hidden inputs replace them.
                order.formData.clear();
                Elements inputs = Jsoup.parse(html).select("form[name=\"basedatainput_form\"]").select("INPUT[type=\"hidden\"]");
                if (inputs != null) {
                    parseHiddenFields(inputs, order);
                    // A non-empty secretCode means the page offered a captcha, and its value is
                    // appended to the captcha image URL. Without it, the page text decides the
                    // error status.
                    if (order.formData.get("secretCode") != null && order.formData.get("secretCode").length() > 0) {
                        order.photo.imageUrl = "https://ordertickets.ubus.com.tw/ubus_webbooking/include/validate_image.php?secretCode=" + order.formData.get("secretCode");
                        loadCaptchaImage(order);
                        return;
                    }
                    order.status = parseErrorStatus(html);
                    if (listener != null) listener.onResult(order);
                } else {
                    order.status = parseErrorStatus(html);
                    if (listener != null) listener.onResult(order);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error, order);
            }
        }) {
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.putAll(order.formData);
                return params;
            }

            @Override
            public Map getHeaders() {
                return defaultHeaders();
            }
        };
        this.configureRetry(request);
        this.requestManager.requestQueue.add(request);
    }

    public void loadCaptchaImage(BookingOrder order) {
        String imageUrl = order.photo.imageUrl;
        // Each call creates a new loader with its own LruCache of 20 entries, so the cache only
        // serves repeated URLs within that one loader.
        new BitmapLoader(this.requestManager.requestQueue, new ImageLoader.ImageCache() {
            private final LruCache cache = new LruCache(20);

            @Override
            public Bitmap getBitmap(String url) {
                return (Bitmap) this.cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                this.cache.put(url, bitmap);
            }
        }).get(imageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error, order);
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley's ImageLoader.get reports a cache miss by calling this at once with
                // isImmediate true and a null bitmap. Both calls set Done and notify the listener,
                // the first with a null captchaImage.
                order.photo.captchaImage = response.getBitmap();
                order.status = BookingStatus.CloudManagerStatusDone;
                if (listener != null) listener.onResult(order);
            }
        }, 200, 40, ImageView.ScaleType.CENTER_INSIDE);
    }

    public void submitSearchResult(BookingOrder order) {
        // SendData is reported before the request is queued, so the listener sees progress even
        // when the request later fails.
        order.status = BookingStatus.CloudManagerStatusSendData;
        if (this.listener != null) this.listener.onResult(order);
        Big5StringRequest request = new Big5StringRequest(Request.Method.POST, "https://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_s02searchRec_result.php", new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String html) {
                order.formData.clear();
                // The erase form's name in the page marks a found booking. The page is expected to
                // also hold the BookingRecPrinting form, since both forms are read directly.
                if (html.contains("EarseBookingRec")) {
                    Element doc = Jsoup.parse(html);
                    Elements eraseInputs = ((FormElement) doc.select("form[name=\"EarseBookingRec\"]").first()).elements();
                    Elements printingInputs = ((FormElement) doc.select("form[name=\"BookingRecPrinting\"]").first()).elements();
                    // The erase form's fields go into formData for cancelTicket to post. The
                    // printing form's fields are only read to verify the tickets.
                    parseHiddenFields(eraseInputs, order);
                    HashMap printingFields = extractFormFields(printingInputs);
                    int ticketCount = order.ticketCount.uBusTotal;
                    // Cancellation goes ahead only when every ticket matches. Otherwise the status
                    // is parsed from the page text.
                    if (verifySeats(ticketCount, printingFields, order)) {
                        cancelTicket(order);
                        return;
                    }
                    order.status = parseErrorStatus(html);
                    if (listener != null) listener.onResult(order);
                } else {
                    order.status = parseErrorStatus(html);
                    listener.onResult(order);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error, order);
            }
        }) {
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.putAll(order.formData);
                // The request posts the previous hidden fields plus the user id, mobile number,
                // CheckFunc "2" and the captcha. The caller must set captchaCode before this step.
                params.put("UID", order.details.userId);
                params.put("MobileNum", order.details.userMobile);
                params.put("CheckFunc", "2");
                params.put("CheckNum", order.photo.captchaCode);
                return params;
            }

            @Override
            public Map getHeaders() {
                return defaultHeaders();
            }
        };
        this.configureRetry(request);
        this.requestManager.requestQueue.add(request);
    }

    public void cancelTicket(BookingOrder order) {
        // SelectTicket is reported before the erase request is sent.
        order.status = BookingStatus.CloudManagerStatusSelectTicket;
        if (this.listener != null) this.listener.onResult(order);
        Big5StringRequest request = new Big5StringRequest(Request.Method.POST, "https://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_s03searchRec_erased.php", new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String html) {
                order.formData.clear();
                // After the response arrives, the listener hears TicketCanceling and then a second
                // call with Done or the parsed error. The full sequence is SelectTicket,
                // TicketCanceling, then the result.
                order.status = BookingStatus.CloudManagerStatusTicketCanceling;
                if (listener != null) {
                    listener.onResult(order);
                }
                // Only the generic error phrase marks a failure, and any other page counts as
                // Done.
                if (containsErrorText(html)) {
                    order.status = parseErrorStatus(html);
                    if (listener != null) listener.onResult(order);
                } else {
                    order.status = BookingStatus.CloudManagerStatusDone;
                    if (listener != null) listener.onResult(order);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error, order);
            }
        }) {
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.putAll(order.formData);
                return params;
            }

            @Override
            public Map getHeaders() {
                return defaultHeaders();
            }
        };
        this.configureRetry(request);
        this.requestManager.requestQueue.add(request);
    }
}
