/*
 * Drives a bus-ticket booking web site as a chain of HTML form posts, one method per page. Each
 * response handler parses the page with Jsoup, copies its form fields into order.formData, then
 * either queues the next page's request or stops with a status for the listener. The chain runs
 * requestIndex, requestInputData and loadCaptcha, then requestRidingArea through requestStation,
 * requestDismountArea, requestDismountStation, requestDate and requestTime to requestRidingTime,
 * which yields the schedules. From there requestQuantity leads to requestSeat or requestConfirm,
 * and requestConfirm leads on to requestSuccess. The order object is the shared state: each
 * request's getParams reads the formData left by the previous page, so the steps must run in this
 * order. Progress and failures both go out through listener.onResult, with order.status telling
 * which.
 */
package ticket.booking;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.util.LruCache;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import app.booking.model.BookingOrder;
import app.booking.model.BusSchedule;
import app.booking.model.Flags;
import app.util.RegexUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.FormElement;
import org.jsoup.select.Elements;
import prefs.AppPreferences;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Kept as a single instance (see getInstance) on top of WebFormClient. Every step relies on the
 * inherited parseHiddenFields to copy the given inputs into order.formData, which the code reads
 * right after, and on configureRetry before queueing.
 */
public class BookingController extends WebFormClient {

    /**
     * Obtained from HttpClientManager.getInstance; every page request and the captcha image load
     * go through its requestQueue, and cancelAll empties it.
     */
    private HttpClientManager queue;

    /**
     * Receives every progress and result notification as onResult(order). It is public and set
     * from outside, and most paths skip the call when it is null.
     */
    public ResultCallback listener;

    /**
     * Last status chosen by toErrorStatus, requestInputData or handleError, shared across all
     * orders rather than kept per order; handleError reads it to decide whether an authentication
     * failure is reported.
     */
    private BookingStatus status;

    /**
     * Sent as the User-Agent header on every page request through getHeaders; loaded once, in the
     * constructor.
     */
    private String userAgent;

    /**
     * Lazily created by getInstance and kept for the life of the process, together with the
     * Context passed on first creation.
     */
    private static BookingController instance;

    /**
     * Private so that callers go through getInstance and all of them share one queue, listener and
     * status.
     */
    private BookingController(Context context) {
        super(context);

        queue = HttpClientManager.getInstance(context);

        // loadUserAgent may construct a WebView, and Android requires WebView to be created on the
        // UI thread, so the first getInstance call should come from there when no user agent is
        // stored yet.
        userAgent = loadUserAgent(context);
    }

    /**
     * Turns each seat div into its seat number by matching digits that sit directly between a
     * tag's closing '>' and a <br>. For example '<span>12<br>' gives "12". The list keeps the
     * element order of the page.
     */
    private ArrayList parseChosenSeats(Elements spans){
        ArrayList array = new ArrayList<>();

        for (int j = 0; j < spans.size(); j++) {
            // Removing all whitespace first lets the pattern match however the page indents or
            // line-breaks the span content, e.g. '> 12 <br>' becomes '>12<br>'.
            String span = spans.get(j).toString().replaceAll("\\s+", "");

            //正則式【取出span內 標籤和br之間的數字】
            array.add(RegexUtils.findLastGroup(span, ">([0-9]*)<br>", 1));
        }

        return array;
    }

    /**
     * Same extraction as parseChosenSeats, applied to the sold-seat divs; requestSeat stores its
     * result as order.seatMap.bookedSeats.
     */
    private ArrayList parseBookedSeats(Elements spans){
        ArrayList array = new ArrayList<>();

        for (int j = 0; j < spans.size(); j++) {
            String span = spans.get(j).toString().replaceAll("\\s+", "");

            //正則式【取出span內 標籤和br之間的數字】
            array.add(RegexUtils.findLastGroup(span, ">([0-9]*)<br>", 1));
        }

        return array;
    }

    /**
     * Zips departure times with the per-schedule values from parseTitles into BusSchedule objects
     * by index. For example, times [a, b] and counts [x, y] give the schedules (a, x) and (b, y).
     * Returns null when the two lists differ in length, which requestRidingTime treats like an
     * empty result and reports through toErrorStatus.
     */
    private ArrayList buildTicketList(ArrayList times, ArrayList ticketCounts) {
        ArrayList list = null;

        if (ticketCounts.size() == times.size()) {
            list = new ArrayList();

            for (int j = 0; j < ticketCounts.size(); j++) {
                BusSchedule bus = new BusSchedule();
                bus.time = (String) times.get(j);
                bus.vacancy = (String) ticketCounts.get(j);

                list.add(bus);
            }
        }

        return list;
    }

    /**
     * For each schedule cell, climbs four levels to the enclosing element and takes the text after
     * the full-width colon up to the next '<'. requestRidingTime stores this text as each
     * schedule's vacancy.
     */
    private ArrayList parseTitles(Elements spans){
        ArrayList array = new ArrayList<>();

        for (Element element : spans) {
            // The four parent() calls assume a fixed nesting depth; parent() returns null at the
            // top of the tree, so a cell nested less deeply throws NullPointerException here.
            String kind = RegexUtils.findLastGroup(element.parent().parent().parent().parent().toString(), "table>.*：(.*)<", 1);
            //判斷字串關鍵字串"&nbsp"，並將字串儲存至rc
            if (kind.contains("&nbsp")) {
                String[] rc = kind.split("&");
                if (rc != null && rc.length > 0) {
                    kind = rc[0];
                }
            }
            // Plain spaces are removed last, so ' 12 ' is stored as '12'; other whitespace
            // characters are left as they are.
            array.add(kind.replace(" ", ""));
        }

        return array;
    }

    /**
     * Collects, in form order, the value of every form element whose HTML contains SchTime_Schno.
     * requestRidingTime stores the list as order.scheduleNos.
     */
    private ArrayList parseScheduleNos(Elements forms){
        ArrayList array = new ArrayList<>();

        for (int j = 0; j < forms.size(); j++) {
            Elements spans = ((FormElement) forms.get(j)).elements();

            for (int i = 0; i < spans.size(); i++) {
                String input = spans.get(i).toString();

                if (input.contains("SchTime_Schno")) {
                    // Group 2 of the name/value pattern is the content of the value attribute. For
                    // example, name="SchTime_Schno" value="X" gives X.
                    array.add(RegexUtils.findLastGroup(input, "name=\\\"(.*?)\\\".*value=\\\"(.*?)\\\"", 2));
                }
            }
        }

        return array;
    }

    /**
     * Reads the second child node of each schedule cell and keeps the text after the second
     * newline of its string form, with spaces removed. A cell with fewer than two child nodes
     * throws IndexOutOfBoundsException.
     */
    private ArrayList parseTimes(Elements cells) {
        ArrayList array = new ArrayList<>();

        for (int j = 0; j < cells.size(); j++) {
            String time = cells.get(j).childNodes().get(1).toString();

            array.add(RegexUtils.findLastGroup(time, "\\n(.*)\\n(.*)", 2).replace(" ", ""));
        }

        return array;
    }

    /**
     * Maps known error messages in the page text to a status. The checks run in a fixed order and
     * the first match wins: previous booking not yet collected gives IdCanNotUse, either
     * delay-exceeded or expired-code gives SessionExpiredError, a wrong captcha gives
     * CaptchaError, no data gives TicketNoneExist, a write failure under load gives DataError, and
     * no open bus for the date and slot gives NoBusError.
     */
    private BookingStatus toErrorStatus(String strHTML) {
        if (strHTML.contains("前次訂票紀錄可能尚未取票")) {
            status = BookingStatus.CloudManagerStatusIdCanNotUse;
        } else if (strHTML.contains("操作動作已經超過延遲時間")
                || strHTML.contains("驗證碼已經過期")) {
            status = BookingStatus.CloudManagerStatusSessionExpiredError;
        } else if (strHTML.contains("驗證碼輸入錯誤")) {
            status = BookingStatus.CloudManagerStatusCaptchaError;
        } else if (strHTML.contains("查無資料")) {
            status = BookingStatus.CloudManagerStatusTicketNoneExist;
        } else if (strHTML.contains("可能由於系統繁忙導致資料寫入錯誤")) {
            status = BookingStatus.CloudManagerStatusDataError;
        } else if (strHTML.contains("您所選擇的日期與時段查詢不到開放班次")) {
            status = BookingStatus.CloudManagerStatusNoBusError;
        } else if (strHTML.contains("瀏覽者尚未同意或是傳送失敗")) {
            status = BookingStatus.CloudManagerStatusNoBusError;
            return BookingStatus.CloudManagerStatusAuthorFailError;
        } else {
            status = BookingStatus.CloudManagerStatusNoBusError;
            return BookingStatus.CloudManagerStatusUnknownError;
        }

        return status;
    }

    /**
     * Lazy singleton without synchronization. The Context from the first call is the one the
     * controller keeps; contexts passed later are ignored.
     */
    public static BookingController getInstance(Context context) {
        if (instance == null) {
            instance = new BookingController(context);
        }

        return instance;
    }

    /**
     * First step: fetches the landing page, reads the agreement form's inputs into order.formData
     * and goes straight on to requestInputData, which posts them.
     */
    public void requestIndex(final BookingOrder order) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            queue.initDefaultStack();
        }
        // Taken before the request is queued, so the handler measures the whole wait, including
        // any retries.
        final long startTime = System.currentTimeMillis();
        //初始化
        Big5StringRequest request =
            new Big5StringRequest(
                Request.Method.GET, "http://ordertickets.ubus.com.tw/ubus_webbooking/index.php",
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }

                    public void handleResponse(String str) {
                        // A response after more than 6000 ms, e.g. 7200 ms, reports ServerSlow to
                        // the listener. The handler then still parses the page and continues the
                        // chain, so the listener can see ServerSlow followed by later statuses.
                        if ((System.currentTimeMillis() - startTime) > 6000) {
                            order.status = BookingStatus.CloudManagerStatusServerSlow;
                            listener.onResult(order);
                        }

                        // Installs a new java.net CookieManager as the process-wide default
                        // CookieHandler. Any earlier handler is replaced, and cookie collection
                        // starts from an empty store.
                        final CookieManager cookieManager = new CookieManager();
                        CookieHandler.setDefault(cookieManager);
                        Element doc = Jsoup.parse(str);
                        // Only the inputs of the form named iagree_form are read, in any case of
                        // INPUT tag; requestInputData posts them unchanged.
                        Elements inputs = doc
                                .select("form[name=\"iagree_form\"]")
                                .select("INPUT");

                        parseHiddenFields(inputs, order);

                        // No status is reported between the landing page and the input-data page;
                        // the next notification comes from requestInputData or an error.
                        requestInputData(order);
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleError(error, order);
                    }
                }) {

                @Override
                public Map getHeaders() {
                    // Every request in the controller delegates to the shared getHeaders, so all
                    // pages carry the same User-Agent.
                    return BookingController.this.getHeaders();
                }
            };

        configureRetry(request);

        queue.requestQueue.add(request);
    }

    /**
     * Posts the chosen date and time range and parses the schedule list page. On success it stores
     * the schedules in order.departSchedules and reports Done, and the automatic chain ends there:
     * nothing further is queued until requestQuantity is called.
     */
    public void requestRidingTime(final BookingOrder order) {
        // Reported before the request is queued, so the listener sees SendTime even when the
        // request later fails.
        order.status = BookingStatus.CloudManagerStatusSendTime;

        if (listener != null) {
            listener.onResult(order);
        }

        Big5StringRequest request =
            new Big5StringRequest(
                Request.Method.POST, "http://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_07ridingtime.php",
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }

                    public void handleResponse(String str) {
                        // Cleared first so that only this page's fields are handed to the next
                        // step; the previous page's fields were already sent when getParams ran.
                        order.formData.clear();

                        Element doc = Jsoup.parse(str);
                        Elements inputs;

                        // The POST forms are treated as the schedule forms. Their count decides
                        // between reporting BusesWithoutSeatError and parsing the schedules.
                        Elements forms = doc.select("form[method=\"post\"]");
                        if (forms != null) {
                            List list_form = forms.forms();
                            //判斷是否存在日期或時段班次
                            if (list_form.size() == 0) {
                                order.status = BookingStatus.CloudManagerStatusBusesWithoutSeatError;
                                if (listener == null) {
                                    return;
                                }
                                listener.onResult(order);
                            } else {

                                // One schedule number per SchTime_Schno input found across all the
                                // forms, in page order.
                                order.scheduleNos = parseScheduleNos(forms);

                                // Hidden fields come from the first schedule form only;
                                // requestQuantity later overrides SchTime_Show and SchTime_Schno
                                // with the chosen schedule.
                                inputs = ((FormElement) list_form.get(0)).elements();

                                parseHiddenFields(inputs, order);

                                // The forms' parent elements are searched for
                                // td.Button_TD_TypeSchedule cells. The same cells feed both
                                // parseTitles and parseTimes, so the two lists line up by index.
                                Elements date_website = forms.parents();

                                Elements tds = date_website.select("tr")
                                        .select("td.Button_TD_TypeSchedule");

                                //座位以張計 判斷tr元素下的td.Button_TD_TypeSchedule
                                ArrayList kinds = parseTitles(tds);

                                //車次時間
                                ArrayList times = parseTimes(tds);

                                ArrayList schedules = buildTicketList(times, kinds);

                                // Null (length mismatch) and empty both fall through to
                                // toErrorStatus on the raw page text.
                                if (schedules != null && schedules.size() > 0) {
                                    order.departSchedules = schedules;
                                    order.status = BookingStatus.CloudManagerStatusDone;
                                    if (listener == null) {
                                        return;
                                    }
                                    listener.onResult(order);
                                } else {
                                    order.status = toErrorStatus(str);
                                    if (listener == null) {
                                        return;
                                    }
                                    listener.onResult(order);
                                }
                            }
                        } else {

                            order.status = toErrorStatus(str);
                            if (listener == null) {
                                return;
                            }
                            listener.onResult(order);
                        }//end of form != null
                    }

                }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    handleError(error, order);
                }

            }) {

                @Override
                public Map getHeaders() {
                    return BookingController.this.getHeaders();
                }

                @Override
                protected Map getParams() {
                    // formData here holds the hidden fields of the time-range form left by
                    // requestTime's handler. Choice_Date and TimeRange are put after putAll, so
                    // they win over any field of the same name.
                    Map params = new HashMap();
                    params.putAll(order.formData);
                    params.put("Choice_Date", order.tripInfo.date);
                    params.put("TimeRange", order.tripInfo.timeRange);
                    return params;
                }
            };

        configureRetry(request);

        queue.requestQueue.add(request);
    }

    /**
     * Posts the chosen schedule and reads the quantity page. BegStation_IsCheckSeat equal to Y, in
     * any case, leads to requestSeat, and any other value to requestConfirm. The choice is kept in
     * order.checkSeat, which fillSeats later uses to pick real seat numbers or a fixed text.
     */
    public void requestQuantity(final BookingOrder order, final boolean first) {
        // Reported before the request is sent, as in the other steps, so the listener's status
        // always runs ahead of the network.
        order.status = BookingStatus.CloudManagerStatusSelectTicket;
        if (listener != null) {
            listener.onResult(order);
        }

        //查詢張數
        Big5StringRequest request =
            new Big5StringRequest(
                Request.Method.POST, "http://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_08setquantity.php",
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }
                    
                    public void handleResponse(String str) {
                        order.formData.clear();

                        Element doc = Jsoup.parse(str);
                        // Reads every input with a name attribute on the page, hidden or not, into
                        // formData.
                        Elements inputsFirst = doc.select("input[name]");
                        parseHiddenFields(inputsFirst, order);

                        // A page with no named inputs, or without the seat-check flag, is treated
                        // as an error page and mapped through toErrorStatus.
                        if (inputsFirst.size() > 0 && order.formData.get("BegStation_IsCheckSeat") != null) {
                            if (order.formData.get("BegStation_IsCheckSeat").equalsIgnoreCase("Y")) {
                                order.checkSeat = true;
                                requestSeat(order);
                            } else {
                                order.checkSeat = false;
                                requestConfirm(order);
                            }
                        } else {
                            order.status = toErrorStatus(str);
                            if (listener != null) {
                                listener.onResult(order);
                            }
                        }

                    }
                }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    handleError(error, order);
                }

            }) {

                @Override
                public Map getHeaders() {
                    return BookingController.this.getHeaders();
                }

                @Override
                protected Map getParams() {
                    Map params = new HashMap();
                    // With first true, the base fields come from order.optionMap instead of the
                    // formData left by requestRidingTime. The schedule's time and number are put
                    // last, so they override either source.
                    params.putAll(first ? order.optionMap : order.formData);
                    params.put("SchTime_Show", order.schedule.time);
                    params.put("SchTime_Schno", order.schedule.scheduleNo);
                    return params;
                }

            };

        configureRetry(request);

        queue.requestQueue.add(request);
    }

    /**
     * Posts the ticket counts and chosen schedule to the seat page and records into order.seatMap
     * which seats are in the in-choice state and which are sold. It then reports Done, and the
     * chain does not continue from here.
     */
    public void requestSeat(final BookingOrder order) {
        order.status = BookingStatus.CloudManagerStatusSelectSeat;
        if (listener != null) {
            listener.onResult(order);
        }

        //查詢座位
        Big5StringRequest request =
            new Big5StringRequest(
                Request.Method.POST, "http://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_09choseseat.php",
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }

                    public void handleResponse(String str) {
                        Element doc = Jsoup.parse(str);
                        order.formData.clear();
                        // Hidden inputs and seat divs are read only inside the form named
                        // SeatForm.
                        Elements forms = doc.select("FORM[name=\"SeatForm\"]");
                        if (forms != null) {

                            Elements inputs = forms.select("input[type=\"hidden\"]");
                            //已選位
                            Elements inChoice = forms.select("div.SeatStatus_inChoice");
                            inChoice.select("input");
                            //已售出
                            Elements wasBooked = forms.select("div.SeatStatus_wasBooked");

                            parseHiddenFields(inputs, order);
                            // Adds the click coordinates a browser sends for an image submit
                            // button named image_submit (name.x and name.y); the values 10 and 6
                            // are fixed.
                            order.formData.put("image_submit.x", "10");
                            order.formData.put("image_submit.y", "6");

                            //取出已被訂位的座位號碼
                            ArrayList bookedSeats;
                            //取出已選位的座位號碼
                            ArrayList chosenSeats;

                            if ((inChoice.size() > -1) && (wasBooked.size() > -1)) {

                                chosenSeats = parseChosenSeats(inChoice);

                                // The in-choice seat numbers are stored as availableSeats and the
                                // sold ones as bookedSeats, each in page order.
                                order.seatMap.availableSeats = chosenSeats;

                                bookedSeats = parseBookedSeats(wasBooked);

                                order.seatMap.bookedSeats = bookedSeats;

                                order.status = BookingStatus.CloudManagerStatusDone;
                                if (listener != null) {
                                    listener.onResult(order);
                                }
                            } else {
                                order.status = toErrorStatus(str);
                                if (listener == null) {
                                    return;
                                }
                                listener.onResult(order);
                            }

                        } else {
                            order.status = toErrorStatus(str);

                            if (listener == null) {
                                return;
                            }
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
                public Map getHeaders() {
                    return BookingController.this.getHeaders();
                }

                @Override
                protected Map getParams() {
                    Map params = new HashMap();
                    params.putAll(order.formData);
                    // Counts come from order.ticketCount, with the child count sent as HalfTkt.
                    // For example, 2 adults, 1 child and a uBusTotal of 3 post AdultTkt=2,
                    // HalfTkt=1 and AllTktAmount=3.
                    params.put("AdultTkt", String.valueOf(order.ticketCount.adultCount));
                    params.put("HalfTkt", String.valueOf(order.ticketCount.childCount));
                    params.put("AllTktAmount", String.valueOf(order.ticketCount.uBusTotal));
                    params.put("SchTime_Show", order.schedule.time);
                    params.put("SchTime_Schno", order.schedule.scheduleNo);
                    return params;
                }
            };

        configureRetry(request);

        queue.requestQueue.add(request);
    }

    /**
     * Posts the counts plus the selected seats to the confirm page. If the ConfirmForm page has
     * hidden inputs it goes straight on to requestSuccess; otherwise it reports the page's error.
     */
    public void requestConfirm(final BookingOrder order) {
        order.status = BookingStatus.CloudManagerStatusConfirmTicket;
        listener.onResult(order);

        //確認訂票
        Big5StringRequest request =
            new Big5StringRequest(
                Request.Method.POST, "http://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_14confirmsub.php",
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }

                    public void handleResponse(String str) {
                        order.formData.clear();

                        Element doc = Jsoup.parse(str);
                        Elements forms = doc.select("FORM[name=\"ConfirmForm\"]");
                        if (forms != null) {

                            Elements inputs = forms.select("input[type=\"hidden\"]");

                            parseHiddenFields(inputs, order);

                            // An empty ConfirmForm is the failure signal. The hidden inputs found
                            // here are what requestSuccess will post.
                            if (inputs.size() > 0) {
                                requestSuccess(order);
                            } else {
                                order.status = toErrorStatus(str);

                                if (listener == null) {
                                    return;
                                }
                                listener.onResult(order);
                            }

                        } else {
                            order.status = toErrorStatus(str);
                            if (listener == null) {
                                return;
                            }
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
                public Map getHeaders() {
                    return BookingController.this.getHeaders();
                }

                @Override
                protected Map getParams() {
                    Map params = new HashMap();
                    // The counts are written into order.formData itself, not only into params, so
                    // they stay there until this step's response handler clears formData.
                    order.formData.put("AdultTkt", String.valueOf(order.ticketCount.adultCount));
                    order.formData.put("HalfTkt", String.valueOf(order.ticketCount.childCount));
                    order.formData.put("AllTktAmount", String.valueOf(order.ticketCount.uBusTotal));
                    params.putAll(order.formData);
                    // Seat keys are added last and so override any same-named keys copied from
                    // formData.
                    params.putAll(buildSeatForm(order));
                    return params;
                }
            };

        configureRetry(request);

        queue.requestQueue.add(request);
    }

    /**
     * Final step: posts the confirmed booking fields, then fills the order's display data from the
     * BookingRecPrinting form of the result page. This covers times, order id, booking date, total
     * fare, ID number, phone and payment deadline.
     */
    public void requestSuccess(final BookingOrder order) {
        order.status = BookingStatus.CloudManagerStatusConfirmTicket;
        if (listener != null) {
            listener.onResult(order);
        }

        //訂票成功
        Big5StringRequest request =
            new Big5StringRequest(
                Request.Method.POST, "http://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_15bookingsuccess.php",
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }

                    public void handleResponse(String str) {
                        order.formData.clear();

                        Element doc = Jsoup.parse(str);
                        Elements inputs;

                        Elements forms = doc.select("FORM[id=\"BookingRecPrinting\"]");
                        if (forms != null) {

                            // first() returns null when no form has that id, which sends the
                            // handler to the error branch below.
                            FormElement form = (FormElement)forms.first();

                            if (form != null) {

                                inputs = form.elements();

                                parseHiddenFields(inputs, order);

                                setFetchTime(order);

                                // Runs after setFetchTime and writes departureDateText again with
                                // the same value, adding the split date and time.
                                setShowTime(order);

                                setTicketInfo(order);

                                setBookingDate(order);

                                // Sums seatPricesOutbound, which fillSeats already filled when
                                // this request's body was built.
                                sumFares(order);

                                // The pickup flag is the same fixed value for every booking made
                                // through this controller.
                                order.pickupFlag = Flags.pickupAtStationOrStore;

                                setUid(order);

                                order.bookingDate.replace("/", "");

                                // The deadline is copied verbatim from the OpenTimeSting field and
                                // is null when the page lacks it.
                                order.paymentDeadline = order.formData.get("OpenTimeSting");

                                // Joins the riding and dismount station names with a hyphen, e.g.
                                // 'A' and 'B' give 'A-B'.
                                order.outboundRoute = order.uRoute.ridingStation + "-" + order.uRoute.dismountStation;

                                setMobileNum(order);

                                // With an empty form the null-checked setters above find nothing
                                // and leave those fields unchanged; the outcome is then decided
                                // only by the input count.
                                if (inputs.size() > 0) {
                                    order.status = BookingStatus.CloudManagerStatusDone;
                                    if (listener != null) {
                                        listener.onResult(order);
                                    }
                                } else {
                                    order.status = toErrorStatus(str);

                                    if (listener == null) {
                                        return;
                                    }
                                    listener.onResult(order);
                                }

                            } else {
                                order.status = toErrorStatus(str);

                                if (listener == null) {
                                    return;
                                }
                                listener.onResult(order);
                            }

                        } else {
                            order.status = toErrorStatus(str);

                            if (listener == null) {
                                return;
                            }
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
                public Map getHeaders() {
                    return BookingController.this.getHeaders();
                }

                @Override
                protected Map getParams() {
                    Map params = new HashMap();
                    // fillSeats runs while the request body is built. It reads the ticket-row
                    // fields that requestConfirm's response put into formData, and it appends to
                    // the order's outbound lists rather than replacing them.
                    fillSeats(order);
                    params.putAll(order.formData);
                    return params;
                }

            };

        configureRetry(request);

        queue.requestQueue.add(request);
    }

    /**
     * Posts the agreement fields and reads the hidden fields of basedatainput_form. A non-empty
     * secretCode yields the captcha image address and starts loadCaptcha; anything else ends with
     * UnknownError.
     */
    public void requestInputData(final BookingOrder order) {
        Big5StringRequest request =
            new Big5StringRequest(
                Request.Method.POST, "http://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_00inputdata.php",
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }
                    public void handleResponse(String str) {
                        order.formData.clear();

                        Element doc = Jsoup.parse(str);
                        Elements inputs = doc.select("form[name=\"basedatainput_form\"]")
                                .select("INPUT[type=\"hidden\"]");
                        parseHiddenFields(inputs, order);

                        if ((order.formData != null) && (order.formData.size() > 0)) {
                            String secretCode = order.formData.get("secretCode");

                            if (secretCode != null && secretCode.length() > 0) {
                                //使用secretCode取得驗證碼圖片
                                order.photo.imageUrl =
                                        "http://ordertickets.ubus.com.tw/ubus_webbooking/include/validate_image.php?secretCode="
                                        + order.formData.get("secretCode");

                                loadCaptcha(order);
                            } else {
                                status = BookingStatus.CloudManagerStatusUnknownError;
                                order.status = status;
                                if (listener != null) {
                                    listener.onResult(order);
                                }
                            }
                        } else {
                            status = BookingStatus.CloudManagerStatusUnknownError;
                            order.status = status;
                            if (listener != null) {
                                listener.onResult(order);
                            }
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleError(error, order);
                    }

                }) {

                @Override
                public Map getHeaders() {
                    return BookingController.this.getHeaders();
                }

                @Override
                protected Map getParams() {
                    // formData still holds the agreement inputs set by requestIndex, because this
                    // body is built before this step's own handler clears formData.
                    Map params = new HashMap();
                    params.putAll(order.formData);
                    return params;
                }
            };

        configureRetry(request);

        queue.requestQueue.add(request);

    }

    /**
     * Loads the captcha bitmap into order.photo.captchaImage and reports Done. requestRidingArea
     * posts order.photo.captchaCode as CheckNum, so the user's answer must be set before that
     * call.
     */
    public void loadCaptcha(final BookingOrder order) {
        String url = order.photo.imageUrl;
        BitmapLoader loader = new BitmapLoader(
                                queue.requestQueue,
                                new ImageLoader.ImageCache() {

                                    // A new cache of 20 entries is built on every call, so a
                                    // bitmap is never reused from an earlier captcha load.
                                    private final LruCache mLruCache =
                                            new LruCache(20);

                                    @Override
                                    public Bitmap getBitmap(String key) {
                                        return (Bitmap) mLruCache.get(key);
                                    }

                                    @Override
                                    public void putBitmap(String key, Bitmap bitmap) {
                                        mLruCache.put(key, bitmap);
                                    }

                                }
                        );

        // Requests the image scaled to fit within 200×40 pixels using CENTER_INSIDE; failures go
        // through the same handleError as the page requests.
        loader.get(
            url,
            new ImageLoader.ImageListener() {

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    order.status = BookingStatus.CloudManagerStatusDone;
                    order.photo.captchaImage = response.getBitmap();

                    if (listener != null) {
                        listener.onResult(order);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    handleError(error, order);
                }

            }, 200, 40, ImageView.ScaleType.CENTER_INSIDE);

    }

    /**
     * Sends the captcha answer, user ID and mobile number together with the fields left by
     * requestInputData. It then looks for the form named ridingarea_form plus ridingAreaCode (e.g.
     * code 3 selects ridingarea_form3) and goes on to requestStation with that form's fields.
     */
    public void requestRidingArea(final BookingOrder order) {
        Big5StringRequest request =
            new Big5StringRequest(
                Request.Method.POST, "http://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_01ridingarea.php",
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }

                    public void handleResponse(String str) {
                        order.formData.clear();

                        Element doc = Jsoup.parse(str);
                        Elements table = doc.select("form[name=\"ridingarea_form" + order.uRoute.ridingAreaCode + "\"]");
                        if (table != null) {
                            List forms = table.forms();

                            Elements inputs = new Elements();
                            if (forms.size() > 0) {
                                inputs = ((FormElement)forms.get(0)).elements();
                            } else {
                                order.status = toErrorStatus(str);
                                if (listener != null) {
                                    listener.onResult(order);
                                }
                            }

                            if (forms.size() == 0) return; // the error is reported: the form goes no further
                            parseHiddenFields(inputs, order);

                            requestStation(order);
                        } else {
                            order.status = toErrorStatus(str);
                            if (listener != null) {
                                listener.onResult(order);
                            }
                        }

                    }

                }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            handleError(error, order);
                        }

                }) {

                @Override
                public Map getHeaders() {
                    return BookingController.this.getHeaders();
                }

                @Override
                protected Map getParams() {
                    Map params = new HashMap();
                    // These four values are put before putAll, so any same-named field already in
                    // formData replaces them.
                    params.put("CheckNum", order.photo.captchaCode);
                    params.put("UID", order.details.userId);
                    params.put("MobileNum", order.details.userMobile);
                    params.put("TktType", "single");
                    params.putAll(order.formData);
                    // i_agree and RidingArea are left out of the posted fields; i_agree is also
                    // dropped from formData itself, although the response handler clears formData
                    // anyway.
                    params.remove("i_agree");
                    params.remove("RidingArea");
                    order.formData.remove("i_agree");
                    return params;
                }
            };

        configureRetry(request);

        queue.requestQueue.add(request);
    }

    /**
     * Posts the riding-area form, then picks the form named ridingstation_form plus
     * ridingStationCode and goes on to requestDismountArea.
     */
    public void requestStation(final BookingOrder order) {
        order.status = BookingStatus.CloudManagerStatusSendBeginStation;
        if (listener != null) {
            listener.onResult(order);
        }

        //傳送起站
        Big5StringRequest request =
            new Big5StringRequest(
                Request.Method.POST, "http://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_02ridingstation.php",
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }
                    public void handleResponse(String str) {
                        order.formData.clear();

                        Element doc = Jsoup.parse(str);
                        Elements table = doc.select("form[name=\"ridingstation_form" + order.uRoute.ridingStationCode
                                    + "\"]");
                        if (table != null) {
                            List forms = table.forms();

                            FormElement form;
                            Elements inputs = new Elements();
                            if (forms.size() > 0) {
                                form = (FormElement)forms.get(0);
                                //取得表單內全部子元素
                                inputs = form.elements();

                                //取得表單內的子節點
                                List nodes = form.childNodes();

                                // The form's last child node, as a string, becomes
                                // order.beginStation. A form with no child nodes would make last
                                // equal -1 and throw IndexOutOfBoundsException.
                                int last = nodes.size() - 1;
                                Object node = nodes.get(last);

                                //將最後一個子節點的內容轉為字串儲存
                                String strStation = node.toString();

                                order.beginStation = strStation;
                            } else {
                                order.status = toErrorStatus(str);
                                if (listener != null) {
                                    listener.onResult(order);
                                }
                            }

                            if (forms.size() == 0) return; // the error is reported: the form goes no further
                            parseHiddenFields(inputs, order);

                            requestDismountArea(order);
                        } else {
                            order.status = toErrorStatus(str);
                            if (listener != null) {
                                listener.onResult(order);
                            }
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleError(error, order);
                    }

                    }) {

                @Override
                public Map getHeaders() {
                    return BookingController.this.getHeaders();
                }

                @Override
                protected Map getParams() {
                    Map params = new HashMap();
                    params.putAll(order.formData);
                    return params;
                }
            };

        configureRetry(request);

        queue.requestQueue.add(request);
    }

    /**
     * Posts the station form, finds the form whose id (not name) is dismountarea_form plus
     * dismountAreaCode, and goes on to requestDismountStation.
     */
    public void requestDismountArea(final BookingOrder order) {
        order.status = BookingStatus.CloudManagerStatusSendEndArea;
        if (listener != null) {
            listener.onResult(order);
        }

        Big5StringRequest request =
            new Big5StringRequest(
                Request.Method.POST, "http://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_03dismountarea.php",
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }
                    public void handleResponse(String str) {
                        order.formData.clear();

                        Element doc = Jsoup.parse(str);
                        // Matched by id, unlike the riding-area and riding-station steps, which
                        // match by name.
                        Elements table = doc.select("form[id=\"dismountarea_form" + order.uRoute.dismountAreaCode + "\"]");
                        if (table != null) {
                            List forms = table.forms();

                            Elements inputs = new Elements();
                            if (forms.size() > 0) {
                                inputs = ((FormElement)forms.get(0)).elements();
                            } else {
                                order.status = toErrorStatus(str);
                                if (listener != null) {
                                    listener.onResult(order);
                                }
                            }

                            if (forms.size() == 0) return; // the error is reported: the form goes no further
                            parseHiddenFields(inputs, order);

                            requestDismountStation(order);
                        } else {
                            order.status = toErrorStatus(str);
                            if (listener != null) {
                                listener.onResult(order);
                            }
                        }

                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleError(error, order);
                    }

                    }) {

                @Override
                public Map getHeaders() {
                    return BookingController.this.getHeaders();
                }

                @Override
                protected Map getParams() {
                    Map params = new HashMap();
                    params.putAll(order.formData);
                    return params;
                }
            };
        configureRetry(request);

        queue.requestQueue.add(request);
    }

    /**
     * Posts the dismount-area form, finds the form with id dismountstation_form plus
     * dismountStationCode, and goes on to requestDate.
     */
    public void requestDismountStation(final BookingOrder order) {
        order.status = BookingStatus.CloudManagerStatusSendEndStation;

        if (listener != null) {
            listener.onResult(order);
        }

        Big5StringRequest request =
            new Big5StringRequest(
                Request.Method.POST, "http://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_04dismountstation.php",
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }
                    public void handleResponse(String str) {
                        order.formData.clear();

                        Element doc = Jsoup.parse(str);

                        Elements table = doc.select("form[id=\"dismountstation_form" + order.uRoute.dismountStationCode + "\"]");
                        if (table != null) {
                            List forms = table.forms();

                            Elements inputs = new Elements();
                            if (forms.size() > 0) {
                                inputs = ((FormElement)forms.get(0)).elements();
                            } else {
                                order.status = toErrorStatus(str);
                                if (listener != null) {
                                    listener.onResult(order);
                                }
                            }

                            if (forms.size() == 0) return; // the error is reported: the form goes no further
                            parseHiddenFields(inputs, order);

                            requestDate(order);
                        } else {
                            order.status = toErrorStatus(str);
                            if (listener != null) {
                                listener.onResult(order);
                            }
                        }

                    }

                }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            handleError(error, order);
                        }

                    }) {

                @Override
                public Map getHeaders() {
                    return BookingController.this.getHeaders();
                }

                @Override
                protected Map getParams() {
                    Map params = new HashMap();
                    params.putAll(order.formData);
                    return params;
                }
            };

        configureRetry(request);

        queue.requestQueue.add(request);
    }

    /**
     * Posts the dismount-station fields, then looks for the date form with id selectdate_form plus
     * the value from buildBookingDate and goes on to requestTime. A null date, which happens when
     * tripInfo.date is null, is reported through toErrorStatus.
     */
    public void requestDate(final BookingOrder order) {

        order.status = BookingStatus.CloudManagerStatusSelectDate;

        if (listener != null) {
            listener.onResult(order);
        }

        Big5StringRequest request =
            new Big5StringRequest(
                Request.Method.POST, "http://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_05selectdate.php",
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }

                    public void handleResponse(String str) {
                        order.formData.clear();

                        //取得訂票日期
                        String date = buildBookingDate(order);

                        if (date != null) {
                            Element doc = Jsoup.parse(str);
                            Elements table = doc.select("form[id=\"selectdate_form" + date + "\"]");

                            if (table != null) {
                                List list_form = table.forms();

                                Elements inputs = new Elements();
                                if (list_form.size() > 0) {
                                    inputs = ((FormElement)list_form.get(0)).elements();
                                } else {
                                    order.status = toErrorStatus(str);
                                    if (listener != null) {
                                        listener.onResult(order);
                                    }
                                }

                                if (list_form.size() == 0) return; // the error is reported: the form goes no further
                                parseHiddenFields(inputs, order);

                                requestTime(order);
                            } else {
                                order.status = toErrorStatus(str);
                                if (listener == null) {
                                    return;
                                }
                                listener.onResult(order);
                            }
                        } else {
                            order.status = toErrorStatus(str);
                            if (listener == null) {
                                return;
                            }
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
                public Map getHeaders() {
                    return BookingController.this.getHeaders();
                }

                @Override
                protected Map getParams() {
                    Map params = new HashMap();
                    params.putAll(order.formData);
                    return params;
                }
            };

        configureRetry(request);

        queue.requestQueue.add(request);
    }

    /**
     * Posts the date form with Choice_Date and TimeRange, then needs the form with id
     * selecttime_form_TimeRange plus tripInfo.timeRange before going on to requestRidingTime.
     */
    public void requestTime(final BookingOrder order) {
        order.status = BookingStatus.CloudManagerStatusSelectTime;
        
        if (listener != null) {
            listener.onResult(order);
        }

        Big5StringRequest request =
            new Big5StringRequest(
                Request.Method.POST, "http://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_06selecttime.php",
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }

                    public void handleResponse(String str) {
                        order.formData.clear();

                        Element doc = Jsoup.parse(str);

                        Elements table = doc.select("form[id=\"selecttime_form_TimeRange" + order.tripInfo.timeRange + "\"]");
                        if (table != null) {
                            List forms = table.forms();

                            Elements inputs = new Elements();
                            if (forms.size() > 0) {
                                inputs = ((FormElement)forms.get(0)).elements();
                            } else if ((forms.size() == 0) && (!str.contains("selecttime_form_TimeRange"))) {
                                order.status = toErrorStatus(str);
                                if (listener != null) {
                                    listener.onResult(order);
                                }
                            } else {
                                order.status = BookingStatus.CloudManagerStatusSelectedTimeCanNotEarlierThanNow;
                                if (listener != null) {
                                    listener.onResult(order);
                                }
                            }

                            if (forms.size() == 0) return; // the error is reported: the form goes no further
                            parseHiddenFields(inputs, order);

                            requestRidingTime(order);
                        } else {
                            order.status = toErrorStatus(str);
                            if (listener != null) {
                                listener.onResult(order);
                            }
                        }

                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleError(error, order);
                    }

                    }) {

                @Override
                public Map getHeaders() {
                    return BookingController.this.getHeaders();
                }

                //傳遞表單日期與時段
                @Override
                protected Map getParams() {
                    Map params = new HashMap();
                    params.putAll(order.formData);
                    params.put("Choice_Date", order.tripInfo.date);
                    params.put("TimeRange", order.tripInfo.timeRange);
                    return params;
                }

            };

        configureRetry(request);

        queue.requestQueue.add(request);
    }

    /**
     * Builds a fresh map per call holding only User-Agent; each request's getHeaders override
     * returns exactly this map.
     */
    private Map getHeaders() {
        Map params = new HashMap();
        params.put("User-Agent", userAgent);
        return params;
    }

    /**
     * For each departure seat, adds two keys set to "1": the radio name and the same name ending
     * in _hidden. For example, departSeats [5, 6] give SeatBookingRadio_5,
     * SeatBookingRadio_5_hidden, SeatBookingRadio_6 and SeatBookingRadio_6_hidden. An empty list
     * yields an empty map, and a duplicate seat writes the same keys again.
     */
    private HashMap buildSeatForm(BookingOrder order) {
        HashMap seatForm = new HashMap();

        for (int i = 0; i < order.departSeats.size(); i++) {
            String selected = "SeatBookingRadio_" + order.departSeats.get(i) + "_hidden";
            String enabled  = "SeatBookingRadio_" + order.departSeats.get(i);

            seatForm.put(selected, "1");
            seatForm.put(enabled, "1");
        }

        return seatForm;
    }

    /**
     * Returns the User-Agent cached in AppPreferences under USER_AGENT. On first use it reads the
     * default WebView user agent and commits it synchronously, so later starts skip creating a
     * WebView.
     */
    private String loadUserAgent(Context context) {
        String result = AppPreferences.getPreferences(context).getString(
                                "USER_AGENT", "");

        if (result.equals("") || result.length() < 1) {
            WebView webView = new WebView(context);
            WebSettings webSettings = webView.getSettings();
            result = webSettings.getUserAgentString();

            //儲存使用者代理人資料
            AppPreferences.getPreferences(context).edit()
            .putString("USER_AGENT", result).commit();
        }

        return result;
    }

    /**
     * Maps Volley failures to a status. Network, no-connection and timeout errors give
     * NetworkError, authentication failures give AuthorFailError and anything else gives
     * UnknownError, each stored in the shared field and on the order and then reported.
     */
    private void handleError(VolleyError error, BookingOrder order) {
        Log.d("Error.Response", error.toString());

        if ((error instanceof NetworkError) ||
            (error instanceof NoConnectionError) ||
            (error instanceof TimeoutError)) {

            status = BookingStatus.CloudManagerStatusNetworkError;
            order.status = status;
            if (listener != null) {
                listener.onResult(order);
            }
        } else if (error instanceof AuthFailureError) {
            // An authentication failure arriving while the shared status is CaptchaError is not
            // reported; instead the field is reset to null. A second authentication failure right
            // after is therefore reported as AuthorFailError.
            if (status == BookingStatus.CloudManagerStatusCaptchaError) {
                status = null;
            } else {
                status = BookingStatus.CloudManagerStatusAuthorFailError;
                order.status = status;
                if (listener != null) {
                    listener.onResult(order);
                }
            }
        } else {
            status = BookingStatus.CloudManagerStatusUnknownError;
            order.status = status;
            if (listener != null) {
                listener.onResult(order);
            }
        }
    }

    /**
     * Returns the date used in the date form's id, or null when tripInfo.date is null. If the trip
     * month equals the current calendar month, the trip date is returned unchanged. Otherwise the
     * result is the current year, the zero-padded current month and that month's last day. For
     * example, current month index 2 gives month 3, padded to 03, with 31 days, so the result is
     * the year followed by 0331.
     */
    private String buildBookingDate(BookingOrder order) {
        String date = null;

        //取得當月日期
        Calendar cal = Calendar.getInstance();
        int booking_m = cal.get(Calendar.MONTH);
        int date_m = 0;

        if (order.tripInfo.date != null) {
            // Reads the month from characters 4 and 5 and subtracts one to match Calendar's
            // zero-based months, so '07' becomes 6. A date shorter than 6 characters throws
            // StringIndexOutOfBoundsException, and a non-digit month throws NumberFormatException.
            date_m = Integer.valueOf(order.tripInfo.date.substring(4, 6))-1;

            if (booking_m != date_m) {
                int monthMaxDate = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                int year = cal.get(Calendar.YEAR);
                int month = booking_m + 1;
                String strMonth = String.valueOf(month);
                if (month > 0 && month < 10) {
                    strMonth = "0" + String.valueOf(month);
                }

                date = String.valueOf(year) + strMonth + String.valueOf(monthMaxDate);
            } else {
                date = order.tripInfo.date;
            }
        }

        return date;
    }

    /**
     * Appends one row per ticket, numbered 1 to uBusTotal, reading BookingDataSeatno_n,
     * BookingDataTktkind_n and BookingDataPrice_n from formData. For example, uBusTotal 2 runs i =
     * 1 and 2. When checkSeat is false a fixed free-seating text replaces the seat number, and
     * missing keys add null entries.
     */
    private void fillSeats(BookingOrder order) {
        String formKeySeatno = "BookingDataSeatno_";
        String formKeyTktkind = "BookingDataTktkind_";
        String formKeyPrice = "BookingDataPrice_";

        int i = 1;
        int breakStartNumber;
        // One past the total so the loop bound is exclusive; a total of 0 adds no rows.
        breakStartNumber = order.ticketCount.uBusTotal + 1;

        while (i < breakStartNumber) {

            String seat = formKeySeatno + String.valueOf(i);
            String kind = formKeyTktkind + String.valueOf(i);
            String price = formKeyPrice + String.valueOf(i);

            if (order.checkSeat) {
                order.seatNumbersOutbound.add(order.formData.get(seat));
            } else {
                order.seatNumbersOutbound.add("自由選座");
            }

            order.seatTypesOutbound.add(order.formData.get(kind));
            order.seatPricesOutbound.add(order.formData.get(price));

            i++;
        }
    }

    /**
     * Copies Tkt_Show_FetchTime verbatim when present; setShowTime writes the same value again and
     * splits it.
     */
    private void setFetchTime(BookingOrder order) {
        if (order.formData.get("Tkt_Show_FetchTime") != null) {
            order.departureDateText = order.formData.get("Tkt_Show_FetchTime");
        }
    }

    /**
     * The first ticket-info field becomes the order id; without it, orderId keeps its earlier
     * value.
     */
    private void setTicketInfo(BookingOrder order) {
        if (order.formData.get("BookingTkt_info1_1") != null) {
            order.orderId = order.formData.get("BookingTkt_info1_1");
        }
    }

    /**
     * The ID number is taken from the result page's UID field, so it reflects what the site echoed
     * back.
     */
    private void setUid(BookingOrder order) {
        if (order.formData.get("UID") != null) {
            order.idNumber = order.formData.get("UID");
        }
    }

    /**
     * The phone number is likewise taken from the page's MobileNum field when present.
     */
    private void setMobileNum(BookingOrder order) {
        if (order.formData.get("MobileNum") != null) {
            order.phone = order.formData.get("MobileNum");
        }
    }

    /**
     * Splits the fetch-time text at fixed character positions: characters 0–3, 7–8 and 12–13
     * joined with '/' become departDate, and 19–23 become departTime. The text must be at least 24
     * characters long, or substring throws StringIndexOutOfBoundsException.
     */
    private void setShowTime(BookingOrder order) {
        //搭乘時間
        if (order.formData.get("Tkt_Show_FetchTime") != null) {
            String rawTime = order.formData.get("Tkt_Show_FetchTime");
            order.departureDateText = rawTime;
            // substring("StringExpression",Index); Index從0開始
            String date = rawTime.substring(0, 4) + "/" + rawTime.substring(7, 9) + "/" + rawTime.substring(12, 14);
            String time = rawTime.substring(19, 24);
            order.departDate = date;
            order.departTime = time;
        }
    }

    /**
     * Same kind of fixed-position split for the booking time: characters 0–3, 5–6 and 8–9 form
     * bookingDate and 13–17 form bookingTime, so the text needs at least 18 characters. The raw
     * text is kept in bookingRaw.
     */
    private void setBookingDate(BookingOrder order) {
        //訂票時間
        if (order.formData.get("BookingTkt_info2_1") != null) {
            String rawTime = order.formData.get("BookingTkt_info2_1");
            order.bookingRaw = rawTime;
            // substring("StringExpression",Index); Index從0開始
            String date = rawTime.substring(0, 4) + "/" + rawTime.substring(5, 7) + "/" + rawTime.substring(8, 10);
            String time = rawTime.substring(13, 18);
            order.bookingDate = date;
            order.bookingTime = time;
        }
    }

    /**
     * Adds up the non-null, non-empty prices, e.g. '150' and '150' give '300'. A zero sum,
     * including all prices empty, stores a fixed on-site-notice text instead of a number. A
     * non-numeric price throws NumberFormatException, and an empty list leaves totalFare
     * unchanged.
     */
    private void sumFares(BookingOrder order) {
        if (order.seatPricesOutbound.size() > 0) {
            int sum = 0;
            for (int i = 0; i < order.seatPricesOutbound.size(); i++) {
                if (order.seatPricesOutbound.get(i) != null && !order.seatPricesOutbound.get(i).equals("")) {
                    sum += Integer.valueOf(order.seatPricesOutbound.get(i));
                }
            }

            order.totalFare = (sum == 0)?"依現場公告":String.valueOf(sum);
        }
    }

    /**
     * The filter accepts every request, so all pending requests in the queue are cancelled,
     * including a captcha load and any other request in the same queue. Volley delivers no
     * response or error callbacks for cancelled requests, so the listener hears nothing more about
     * them.
     */
    public void cancelAll() {
        queue.requestQueue.cancelAll(
                new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request request) {
                        return true;
                    }
                }
        );
    }

}
