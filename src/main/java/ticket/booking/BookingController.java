package ticket.booking;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.util.LruCache;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import a2.i_2;
import app.booking.model.BookingOrder;
import app.booking.model.BusSchedule;
import app.booking.model.Flags;
import app.util.RegexUtils;
import g9.s_2;
import g9.y_2;
import i9.h_2;
import prefs.AppPreferences;
import z1.n_2;
import z1.o_2;
import z1.p_2;
import z1.t_2;
import z1.u_2;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookingController extends WebFormClient {

    private HttpClientManager queue;

    public ResultCallback listener;

    private CloudManagerStatus status;

    private String userAgent6;

    private static BookingController instance;

    private BookingController(Context context) {
        super(context);

        queue = HttpClientManager.getInstance(context);

        userAgent6 = loadUserAgent(context);
    }

    private ArrayList parseSeatCounts(h_2 spans){
        ArrayList array = new ArrayList<>();

        for (int j = 0; j < spans.size(); j++) {
            String totalSeat = spans.get(j).toString().replaceAll("\\s+", "");

            //正則式【取出span內 標籤和br之間的數字】
            array.add(RegexUtils.findLastGroup(totalSeat, ">([0-9]*)<br>", 1));
        }

        return array;
    }

    private ArrayList parseTicketCounts(h_2 spans){
        ArrayList array = new ArrayList<>();

        for (int j = 0; j < spans.size(); j++) {
            String ticketCount = spans.get(j).toString().replaceAll("\\s+", "");

            //正則式【取出span內 標籤和br之間的數字】
            array.add(RegexUtils.findLastGroup(ticketCount, ">([0-9]*)<br>", 1));
        }

        return array;
    }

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

    private ArrayList parseTitles(h_2 spans){
        ArrayList array = new ArrayList<>();

        for (Object item : spans) {
            s_2 element = (s_2) item;
            String kind = RegexUtils.findLastGroup(element.X().X().X().X().toString(), "table>.*：(.*)<", 1);
            //判斷字串關鍵字串"&nbsp"，並將字串儲存至rc
            if (kind.contains("&nbsp")) {
                String[] rc = kind.split("&");
                if (rc != null && rc.length > 0) {
                    kind = rc[0];
                }
            }
            array.add(kind.replace(" ", ""));
        }

        return array;
    }

    private ArrayList parseScheduleNos(h_2 forms){
        ArrayList array = new ArrayList<>();

        for (int j = 0; j < forms.size(); j++) {
            h_2 spans = ((y_2) forms.get(j)).n1();

            for (int i = 0; i < spans.size(); i++) {
                String input = spans.get(i).toString();

                if (input.contains("SchTime_Schno")) {
                    array.add(RegexUtils.findLastGroup(input, "name=\\\"(.*?)\\\".*value=\\\"(.*?)\\\"", 2));
                }
            }
        }

        return array;
    }

    private ArrayList parseTimes(h_2 cells) {
        ArrayList array = new ArrayList<>();

        for (int j = 0; j < cells.size(); j++) {
            String time = ((s_2) cells.get(j)).x().get(1).toString();

            array.add(RegexUtils.findLastGroup(time, "\\n(.*)\\n(.*)", 2).replace(" ", ""));
        }

        return array;
    }

    private CloudManagerStatus toErrorStatus(String strHTML) {
        if (strHTML.contains("前次訂票紀錄可能尚未取票")) {
            status = CloudManagerStatus.CloudManagerStatusIdCanNotUse;
        } else if (strHTML.contains("操作動作已經超過延遲時間")
                || strHTML.contains("驗證碼已經過期")) {
            status = CloudManagerStatus.CloudManagerStatusSessionExpiredError;
        } else if (strHTML.contains("驗證碼輸入錯誤")) {
            status = CloudManagerStatus.CloudManagerStatusCaptchaError;
        } else if (strHTML.contains("查無資料")) {
            status = CloudManagerStatus.CloudManagerStatusTicketNoneExist;
        } else if (strHTML.contains("可能由於系統繁忙導致資料寫入錯誤")) {
            status = CloudManagerStatus.CloudManagerStatusDataError;
        } else if (strHTML.contains("您所選擇的日期與時段查詢不到開放班次")) {
            status = CloudManagerStatus.CloudManagerStatusNoBusError;
        } else if (strHTML.contains("瀏覽者尚未同意或是傳送失敗")) {
            status = CloudManagerStatus.CloudManagerStatusNoBusError;
            return CloudManagerStatus.CloudManagerStatusAuthorFailError;
        } else {
            status = CloudManagerStatus.CloudManagerStatusNoBusError;
            return CloudManagerStatus.CloudManagerStatusUnknownError;
        }

        return status;
    }

    public static BookingController getInstance(Context context) {
        if (instance == null) {
            instance = new BookingController(context);
        }

        return instance;
    }

    public void requestIndex(final BookingOrder order) {
        if (Build.VERSION.SDK_INT >= 24) {
            queue.initDefaultStack();
        }
        final long startTime = System.currentTimeMillis();
        //初始化
        Big5StringRequest request =
            new Big5StringRequest(
                0, "http://ordertickets.ubus.com.tw/ubus_webbooking/index.php",
                new p_2.b_2() {
                    @Override
                    public void a(Object o1) {
                        handleResponse((String) o1);
                    }

                    public void handleResponse(String str) {
                        if ((System.currentTimeMillis() - startTime) > 6000) {
                            order.status = CloudManagerStatus.CloudManagerStatusServerSlow;
                            listener.onResult(order);
                        }

                        final CookieManager cookieManager = new CookieManager();
                        CookieHandler.setDefault(cookieManager);
                        s_2 doc = d9.a_2.a(str);
                        h_2 inputs = doc
                                .a1("form[name=\"iagree_form\"]")
                                .A("INPUT");

                        parseHiddenFields(inputs, order);

                        requestInputData(order);
                    }

                }, new p_2.a_2() {

                    @Override
                    public void b(u_2 error) {
                        handleError(error, order);
                    }
                }) {

                @Override
                public Map r() {
                    return getHeaders();
                }
            };

        configureRetry(request);

        queue.requestQueue.a(request);
    }

    public void requestRidingTime(final BookingOrder order) {
        order.status = CloudManagerStatus.CloudManagerStatusSendTime;

        if (listener != null) {
            listener.onResult(order);
        }

        Big5StringRequest request =
            new Big5StringRequest(
                1, "http://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_07ridingtime.php",
                new p_2.b_2() {
                    @Override
                    public void a(Object o1) {
                        handleResponse((String) o1);
                    }

                    public void handleResponse(String str) {
                        order.formData.clear();

                        s_2 doc = d9.a_2.a(str);
                        h_2 inputs;

                        h_2 forms = doc.a1("form[method=\"post\"]");
                        if (forms != null) {
                            List list_form = forms.w();
                            //判斷是否存在日期或時段班次
                            if (list_form.size() == 0) {
                                order.status = CloudManagerStatus.CloudManagerStatusBusesWithoutSeatError;
                                if (listener == null) {
                                    return;
                                }
                                listener.onResult(order);
                            } else {

                                order.scheduleNos = parseScheduleNos(forms);

                                inputs = ((y_2) list_form.get(0)).n1();

                                parseHiddenFields(inputs, order);

                                h_2 date_website = forms.x();

                                h_2 tds = date_website.A("tr")
                                        .A("td.Button_TD_TypeSchedule");

                                //座位以張計 判斷tr元素下的td.Button_TD_TypeSchedule
                                ArrayList kinds = parseTitles(tds);

                                //車次時間
                                ArrayList times = parseTimes(tds);

                                ArrayList spans2 = buildTicketList(times, kinds);

                                if (spans2 != null && spans2.size() > 0) {
                                    order.busSchedules = spans2;
                                    order.status = CloudManagerStatus.CloudManagerStatusDone;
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

                }, new p_2.a_2() {

                @Override
                public void b(u_2 error) {
                    handleError(error, order);
                }

            }) {

                @Override
                public Map r() {
                    return getHeaders();
                }

                @Override
                protected Map t() {
                    Map params = new HashMap();
                    params.putAll(order.formData);
                    params.put("Choice_Date", order.dateSelection.date);
                    params.put("TimeRange", order.dateSelection.timeRange);
                    return params;
                }
            };

        configureRetry(request);

        queue.requestQueue.a(request);
    }

    public void requestQuantity(final BookingOrder order, final boolean first) {
        order.status = CloudManagerStatus.CloudManagerStatusSelectTicket;
        if (listener != null) {
            listener.onResult(order);
        }

        //查詢張數
        Big5StringRequest request =
            new Big5StringRequest(
                1, "http://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_08setquantity.php",
                new p_2.b_2() {
                    @Override
                    public void a(Object o1) {
                        handleResponse((String) o1);
                    }
                    
                    public void handleResponse(String str) {
                        order.formData.clear();

                        s_2 doc = d9.a_2.a(str);
                        h_2 inputsFirst = doc.a1("input[name]");
                        parseHiddenFields(inputsFirst, order);

                        if (inputsFirst.size() > 0) {
                            if (((String) order.formData.get("BegStation_IsCheckSeat")).equalsIgnoreCase("Y")) {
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
                }, new p_2.a_2() {

                @Override
                public void b(u_2 error) {
                    handleError(error, order);
                }

            }) {

                @Override
                public Map r() {
                    return getHeaders();
                }

                @Override
                protected Map t() {
                    Map params = new HashMap();
                    params.putAll(first ? order.chosenFormData : order.formData);
                    params.put("SchTime_Show", order.selectedSchedule.time);
                    params.put("SchTime_Schno", order.selectedSchedule.scheduleNo);
                    return params;
                }

            };

        configureRetry(request);

        queue.requestQueue.a(request);
    }

    public void requestSeat(final BookingOrder order) {
        order.status = CloudManagerStatus.CloudManagerStatusSelectSeat;
        if (listener != null) {
            listener.onResult(order);
        }

        //查詢座位
        Big5StringRequest request =
            new Big5StringRequest(
                1, "http://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_09choseseat.php",
                new p_2.b_2() {
                    @Override
                    public void a(Object o1) {
                        handleResponse((String) o1);
                    }

                    public void handleResponse(String str) {
                        s_2 doc = d9.a_2.a(str);
                        order.formData.clear();
                        h_2 forms = doc.a1("FORM[name=\"SeatForm\"]");
                        if (forms != null) {

                            h_2 inputs = forms.A("input[type=\"hidden\"]");
                            //已選位
                            h_2 inChoice = forms.A("div.SeatStatus_inChoice");
                            inChoice.A("input");
                            //已售出
                            h_2 wasBooked = forms.A("div.SeatStatus_wasBooked");

                            parseHiddenFields(inputs, order);
                            order.formData.put("image_submit.x", "10");
                            order.formData.put("image_submit.y", "6");

                            //取出已被訂位的座位號碼
                            ArrayList bookedSeats;
                            //取出已選位的座位號碼
                            ArrayList chosenSeats;

                            if ((inChoice.size() > -1) && (wasBooked.size() > -1)) {

                                chosenSeats = parseSeatCounts(inChoice);

                                order.seatInfo.chosenSeats = chosenSeats;

                                bookedSeats = parseTicketCounts(wasBooked);

                                order.seatInfo.bookedSeats = bookedSeats;

                                order.status = CloudManagerStatus.CloudManagerStatusDone;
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

                }, new p_2.a_2() {

                        @Override
                        public void b(u_2 error) {
                            handleError(error, order);
                        }

                    }) {

                @Override
                public Map r() {
                    return getHeaders();
                }

                @Override
                protected Map t() {
                    Map params = new HashMap();
                    params.putAll(order.formData);
                    params.put("AdultTkt", String.valueOf(order.tickets.adultTickets));
                    params.put("HalfTkt", String.valueOf(order.tickets.halfTickets));
                    params.put("AllTktAmount", String.valueOf(order.tickets.allTicketAmount));
                    params.put("SchTime_Show", order.selectedSchedule.time);
                    params.put("SchTime_Schno", order.selectedSchedule.scheduleNo);
                    return params;
                }
            };

        configureRetry(request);

        queue.requestQueue.a(request);
    }

    public void requestConfirm(final BookingOrder order) {
        order.status = CloudManagerStatus.CloudManagerStatusConfirmTicket;
        listener.onResult(order);

        //確認訂票
        Big5StringRequest request =
            new Big5StringRequest(
                1, "http://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_14confirmsub.php",
                new p_2.b_2() {
                    @Override
                    public void a(Object o1) {
                        handleResponse((String) o1);
                    }

                    public void handleResponse(String str) {
                        order.formData.clear();

                        s_2 doc = d9.a_2.a(str);
                        h_2 forms = doc.a1("FORM[name=\"ConfirmForm\"]");
                        if (forms != null) {

                            h_2 inputs = forms.A("input[type=\"hidden\"]");

                            parseHiddenFields(inputs, order);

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

                }, new p_2.a_2() {

                        @Override
                        public void b(u_2 error) {
                            handleError(error, order);
                        }

                    }) {

                @Override
                public Map r() {
                    return getHeaders();
                }

                @Override
                protected Map t() {
                    Map params = new HashMap();
                    order.formData.put("AdultTkt", String.valueOf(order.tickets.adultTickets));
                    order.formData.put("HalfTkt", String.valueOf(order.tickets.halfTickets));
                    order.formData.put("AllTktAmount", String.valueOf(order.tickets.allTicketAmount));
                    params.putAll(order.formData);
                    params.putAll(buildSeatForm(order));
                    return params;
                }
            };

        configureRetry(request);

        queue.requestQueue.a(request);
    }

    public void requestSuccess(final BookingOrder order) {
        order.status = CloudManagerStatus.CloudManagerStatusConfirmTicket;
        if (listener != null) {
            listener.onResult(order);
        }

        //訂票成功
        Big5StringRequest request =
            new Big5StringRequest(
                1, "http://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_15bookingsuccess.php",
                new p_2.b_2() {
                    @Override
                    public void a(Object o1) {
                        handleResponse((String) o1);
                    }

                    public void handleResponse(String str) {
                        order.formData.clear();

                        s_2 doc = d9.a_2.a(str);
                        h_2 inputs;

                        h_2 forms = doc.a1("FORM[id=\"BookingRecPrinting\"]");
                        if (forms != null) {

                            y_2 form = (y_2)forms.v();

                            if (form != null) {

                                inputs = form.n1();

                                parseHiddenFields(inputs, order);

                                setFetchTime(order);

                                setShowTime(order);

                                setTicketInfo(order);

                                setBookingDate(order);

                                sumTicketCounts(order);

                                order.flags = Flags.flagFirst;

                                setUid(order);

                                order.bookingDate.replace("/", "");

                                order.openTime = (String) order.formData.get("OpenTimeSting");

                                setMobileNum(order);

                                if (inputs.size() > 0) {
                                    order.status = CloudManagerStatus.CloudManagerStatusDone;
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
                }, new p_2.a_2() {

                @Override
                public void b(u_2 error) {
                    handleError(error, order);
                }

            }) {

                @Override
                public Map r() {
                    return getHeaders();
                }

                @Override
                protected Map t() {
                    Map params = new HashMap();
                    fillSeats(order);
                    params.putAll(order.formData);
                    return params;
                }

            };

        configureRetry(request);

        queue.requestQueue.a(request);
    }

    public void requestInputData(final BookingOrder order) {
        Big5StringRequest request =
            new Big5StringRequest(
                1, "http://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_00inputdata.php",
                new p_2.b_2() {
                    @Override
                    public void a(Object o1) {
                        handleResponse((String) o1);
                    }
                    public void handleResponse(String str) {
                        order.formData.clear();

                        s_2 doc = d9.a_2.a(str);
                        h_2 inputs = doc.a1("form[name=\"basedatainput_form\"]")
                                .A("INPUT[type=\"hidden\"]");
                        parseHiddenFields(inputs, order);

                        if ((order.formData != null) && (order.formData.size() > 0)) {
                            String secretCode = (String) order.formData.get("secretCode");

                            if (secretCode.length() > 0) {
                                //使用secretCode取得驗證碼圖片
                                order.captcha.imageUrl =
                                        "http://ordertickets.ubus.com.tw/ubus_webbooking/include/validate_image.php?secretCode="
                                        + (String) order.formData.get("secretCode");

                                loadCaptcha(order);
                            } else {
                                status = CloudManagerStatus.CloudManagerStatusUnknownError;
                                order.status = status;
                                if (listener != null) {
                                    listener.onResult(order);
                                }
                            }
                        } else {
                            status = CloudManagerStatus.CloudManagerStatusUnknownError;
                            order.status = status;
                            if (listener != null) {
                                listener.onResult(order);
                            }
                        }
                    }
                }, new p_2.a_2() {

                    @Override
                    public void b(u_2 error) {
                        handleError(error, order);
                    }

                }) {

                @Override
                public Map r() {
                    return getHeaders();
                }

                @Override
                protected Map t() {
                    Map params = new HashMap();
                    params.putAll(order.formData);
                    return params;
                }
            };

        configureRetry(request);

        queue.requestQueue.a(request);

    }

    public void loadCaptcha(final BookingOrder order) {
        String url = order.captcha.imageUrl;
        BitmapLoader loadr = new BitmapLoader(
                                queue.requestQueue,
                                new i_2.c_2() {

                                    private final LruCache mLruCache =
                                            new LruCache(20);

                                    @Override
                                    public Bitmap a(String key) {
                                        return (Bitmap) mLruCache.get(key);
                                    }

                                    @Override
                                    public void b(String key, Bitmap bitmap) {
                                        mLruCache.put(key, bitmap);
                                    }

                                }
                        );

        loadr.load(
            url,
            new i_2.e_2() {

                @Override
                public void a(i_2.d_2 response, boolean isImmediate) {
                    order.status = CloudManagerStatus.CloudManagerStatusDone;
                    order.captcha.image = response.c();

                    if (listener != null) {
                        listener.onResult(order);
                    }
                }

                @Override
                public void b(u_2 error) {
                    handleError(error, order);
                }

            }, 200, 40, ImageView.ScaleType.CENTER_INSIDE);

    }

    public void requestRidingArea(final BookingOrder order) {
        Big5StringRequest request =
            new Big5StringRequest(
                1, "http://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_01ridingarea.php",
                new p_2.b_2() {
                    @Override
                    public void a(Object o1) {
                        handleResponse((String) o1);
                    }

                    public void handleResponse(String str) {
                        order.formData.clear();

                        s_2 doc = d9.a_2.a(str);
                        h_2 table = doc.a1("form[name=\"ridingarea_form" + order.areaIndexes.ridingArea + "\"]");
                        if (table != null) {
                            List forms = table.w();

                            h_2 inputs = new h_2();
                            if (forms.size() > 0) {
                                inputs = ((y_2)forms.get(0)).n1();
                            } else {
                                order.status = toErrorStatus(str);
                                if (listener != null) {
                                    listener.onResult(order);
                                }
                            }

                            parseHiddenFields(inputs, order);

                            requestStation(order);
                        } else {
                            order.status = toErrorStatus(str);
                            if (listener != null) {
                                listener.onResult(order);
                            }
                        }

                    }

                }, new p_2.a_2() {

                        @Override
                        public void b(u_2 error) {
                            handleError(error, order);
                        }

                }) {

                @Override
                public Map r() {
                    return getHeaders();
                }

                @Override
                protected Map t() {
                    Map params = new HashMap();
                    params.put("CheckNum", order.captcha.checkNum);
                    params.put("UID", order.userInfo.uid);
                    params.put("MobileNum", order.userInfo.mobileNum);
                    params.put("TktType", "single");
                    params.putAll(order.formData);
                    params.remove("i_agree");
                    params.remove("RidingArea");
                    order.formData.remove("i_agree");
                    return params;
                }
            };

        configureRetry(request);

        queue.requestQueue.a(request);
    }

    public void requestStation(final BookingOrder order) {
        order.status = CloudManagerStatus.CloudManagerStatusSendBeginStation;
        if (listener != null) {
            listener.onResult(order);
        }

        //傳送起站
        Big5StringRequest request =
            new Big5StringRequest(
                1, "http://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_02ridingstation.php",
                new p_2.b_2() {
                    @Override
                    public void a(Object o1) {
                        handleResponse((String) o1);
                    }
                    public void handleResponse(String str) {
                        order.formData.clear();

                        s_2 doc = d9.a_2.a(str);
                        h_2 table = doc.a1("form[name=\"ridingstation_form" + order.areaIndexes.ridingStation
                                    + "\"]");
                        if (table != null) {
                            List forms = table.w();

                            y_2 form;
                            h_2 inputs = new h_2();
                            if (forms.size() > 0) {
                                form = (y_2)forms.get(0);
                                //取得表單內全部子元素
                                inputs = form.n1();

                                //取得表單內的子節點
                                List nodes = form.x();

                                int c = nodes.size() - 1;
                                Object node = nodes.get(c);

                                //將最後一個子節點的內容轉為字串儲存
                                String strStation = node.toString();

                                order.beginStation = strStation;
                            } else {
                                order.status = toErrorStatus(str);
                                if (listener != null) {
                                    listener.onResult(order);
                                }
                            }

                            parseHiddenFields(inputs, order);

                            requestDismountArea(order);
                        } else {
                            order.status = toErrorStatus(str);
                            if (listener != null) {
                                listener.onResult(order);
                            }
                        }
                    }

                }, new p_2.a_2() {

                    @Override
                    public void b(u_2 error) {
                        handleError(error, order);
                    }

                    }) {

                @Override
                public Map r() {
                    return getHeaders();
                }

                @Override
                protected Map t() {
                    Map params = new HashMap();
                    params.putAll(order.formData);
                    return params;
                }
            };

        configureRetry(request);

        queue.requestQueue.a(request);
    }

    public void requestDismountArea(final BookingOrder order) {
        order.status = CloudManagerStatus.CloudManagerStatusSendEndArea;
        if (listener != null) {
            listener.onResult(order);
        }

        Big5StringRequest request =
            new Big5StringRequest(
                1, "http://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_03dismountarea.php",
                new p_2.b_2() {
                    @Override
                    public void a(Object o1) {
                        handleResponse((String) o1);
                    }
                    public void handleResponse(String str) {
                        order.formData.clear();

                        s_2 doc = d9.a_2.a(str);
                        h_2 table = doc.a1("form[id=\"dismountarea_form" + order.areaIndexes.dismountArea + "\"]");
                        if (table != null) {
                            List forms = table.w();

                            h_2 inputs = new h_2();
                            if (forms.size() > 0) {
                                inputs = ((y_2)forms.get(0)).n1();
                            } else {
                                order.status = toErrorStatus(str);
                                if (listener != null) {
                                    listener.onResult(order);
                                }
                            }

                            parseHiddenFields(inputs, order);

                            requestDismountStation(order);
                        } else {
                            order.status = toErrorStatus(str);
                            if (listener != null) {
                                listener.onResult(order);
                            }
                        }

                    }

                }, new p_2.a_2() {

                    @Override
                    public void b(u_2 error) {
                        handleError(error, order);
                    }

                    }) {

                @Override
                public Map r() {
                    return getHeaders();
                }

                @Override
                protected Map t() {
                    Map params = new HashMap();
                    params.putAll(order.formData);
                    return params;
                }
            };
        configureRetry(request);

        queue.requestQueue.a(request);
    }

    public void requestDismountStation(final BookingOrder order) {
        order.status = CloudManagerStatus.CloudManagerStatusSendEndStation;

        if (listener != null) {
            listener.onResult(order);
        }

        Big5StringRequest request =
            new Big5StringRequest(
                1, "http://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_04dismountstation.php",
                new p_2.b_2() {
                    @Override
                    public void a(Object o1) {
                        handleResponse((String) o1);
                    }
                    public void handleResponse(String str) {
                        order.formData.clear();

                        s_2 doc = d9.a_2.a(str);

                        h_2 table = doc.a1("form[id=\"dismountstation_form" + order.areaIndexes.dismountStation + "\"]");
                        if (table != null) {
                            List forms = table.w();

                            h_2 inputs = new h_2();
                            if (forms.size() > 0) {
                                inputs = ((y_2)forms.get(0)).n1();
                            } else {
                                order.status = toErrorStatus(str);
                                if (listener != null) {
                                    listener.onResult(order);
                                }
                            }

                            parseHiddenFields(inputs, order);

                            requestDate(order);
                        } else {
                            order.status = toErrorStatus(str);
                            if (listener != null) {
                                listener.onResult(order);
                            }
                        }

                    }

                }, new p_2.a_2() {

                        @Override
                        public void b(u_2 error) {
                            handleError(error, order);
                        }

                    }) {

                @Override
                public Map r() {
                    return getHeaders();
                }

                @Override
                protected Map t() {
                    Map params = new HashMap();
                    params.putAll(order.formData);
                    return params;
                }
            };

        configureRetry(request);

        queue.requestQueue.a(request);
    }

    public void requestDate(final BookingOrder order) {

        order.status = CloudManagerStatus.CloudManagerStatusSelectDate;

        if (listener != null) {
            listener.onResult(order);
        }

        Big5StringRequest request =
            new Big5StringRequest(
                1, "http://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_05selectdate.php",
                new p_2.b_2() {
                    @Override
                    public void a(Object o1) {
                        handleResponse((String) o1);
                    }

                    public void handleResponse(String str) {
                        order.formData.clear();

                        //取得訂票日期
                        String date = buildBookingDate(order);

                        if (date != null) {
                            s_2 doc = d9.a_2.a(str);
                            h_2 table = doc.a1("form[id=\"selectdate_form" + date + "\"]");

                            if (table != null) {
                                List list_form = table.w();

                                h_2 inputs = new h_2();
                                if (list_form.size() > 0) {
                                    inputs = ((y_2)list_form.get(0)).n1();
                                } else {
                                    order.status = toErrorStatus(str);
                                    if (listener != null) {
                                        listener.onResult(order);
                                    }
                                }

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

                }, new p_2.a_2() {

                    @Override
                    public void b(u_2 error) {
                        handleError(error, order);
                    }

                    }) {

                @Override
                public Map r() {
                    return getHeaders();
                }

                @Override
                protected Map t() {
                    Map params = new HashMap();
                    params.putAll(order.formData);
                    return params;
                }
            };

        configureRetry(request);

        queue.requestQueue.a(request);
    }

    public void requestTime(final BookingOrder order) {
        order.status = CloudManagerStatus.CloudManagerStatusSelectTime;
        
        if (listener != null) {
            listener.onResult(order);
        }

        Big5StringRequest request =
            new Big5StringRequest(
                1, "http://ordertickets.ubus.com.tw/ubus_webbooking/webbooking_06selecttime.php",
                new p_2.b_2() {
                    @Override
                    public void a(Object o1) {
                        handleResponse((String) o1);
                    }

                    public void handleResponse(String str) {
                        order.formData.clear();

                        s_2 doc = d9.a_2.a(str);

                        h_2 table = doc.a1("form[id=\"selecttime_form_TimeRange" + order.dateSelection.timeRange + "\"]");
                        if (table != null) {
                            List forms = table.w();

                            h_2 inputs = new h_2();
                            if (forms.size() > 0) {
                                inputs = ((y_2)forms.get(0)).n1();
                            } else if ((forms.size() == 0) && (!str.toString().contains("selecttime_form_TimeRange"))) {
                                order.status = toErrorStatus(str);
                                if (listener != null) {
                                    listener.onResult(order);
                                }
                            } else {
                                order.status = CloudManagerStatus.CloudManagerStatusSelectedTimeCanNotEarlierThanNow;
                                if (listener != null) {
                                    listener.onResult(order);
                                }
                            }

                            parseHiddenFields(inputs, order);

                            requestRidingTime(order);
                        } else {
                            order.status = toErrorStatus(str);
                            if (listener != null) {
                                listener.onResult(order);
                            }
                        }

                    }

                }, new p_2.a_2() {

                    @Override
                    public void b(u_2 error) {
                        handleError(error, order);
                    }

                    }) {

                @Override
                public Map r() {
                    return getHeaders();
                }

                //傳遞表單日期與時段
                @Override
                protected Map t() {
                    Map params = new HashMap();
                    params.putAll(order.formData);
                    params.put("Choice_Date", order.dateSelection.date);
                    params.put("TimeRange", order.dateSelection.timeRange);
                    return params;
                }

            };

        configureRetry(request);

        queue.requestQueue.a(request);
    }

    private Map getHeaders() {
        Map params = new HashMap();
        params.put("User-Agen", userAgent6);
        return params;
    }

    private HashMap buildSeatForm(BookingOrder order) {
        HashMap seatForm = new HashMap();

        for (int i = 0; i < order.seatIndexes.size(); i++) {
            String selected = "SeatBookingRadio_" + order.seatIndexes.get(i) + "_hidden";
            String enabled  = "SeatBookingRadio_" + order.seatIndexes.get(i);

            seatForm.put(selected, "1");
            seatForm.put(enabled, "1");
        }

        return seatForm;
    }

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

    private void handleError(u_2 error, BookingOrder order) {
        Log.d("Error.Response", error.toString());

        if ((error instanceof z1.j_2) ||
            (error instanceof z1.l_2) ||
            (error instanceof t_2)) {

            status = CloudManagerStatus.CloudManagerStatusNetworkError;
            order.status = status;
            if (listener != null) {
                listener.onResult(order);
            }
        } else if (error instanceof z1.a_2) {
            if (status == CloudManagerStatus.CloudManagerStatusCaptchaError) {
                status = null;
            } else {
                status = CloudManagerStatus.CloudManagerStatusAuthorFailError;
                order.status = status;
                if (listener != null) {
                    listener.onResult(order);
                }
            }
        } else {
            status = CloudManagerStatus.CloudManagerStatusUnknownError;
            order.status = status;
            if (listener != null) {
                listener.onResult(order);
            }
        }
    }

    private String buildBookingDate(BookingOrder order) {
        String date = null;

        //取得當月日期
        Calendar cal = Calendar.getInstance();
        int booking_m = cal.get(Calendar.MONTH);
        int date_m = 0;

        if (order.dateSelection.date != null) {
            date_m = Integer.valueOf(order.dateSelection.date.substring(4, 6))-1;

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
                date = order.dateSelection.date;
            }
        }

        return date;
    }

    private void fillSeats(BookingOrder order) {
        String formKeySeatno = "BookingDataSeatno_";
        String formKeyTktkind = "BookingDataTktkind_";
        String formKeyPrice = "BookingDataPrice_";

        int i = 1;
        int breakStartNumber;
        breakStartNumber = order.tickets.allTicketAmount + 1;

        while (i < breakStartNumber) {

            String seat = formKeySeatno + String.valueOf(i);
            String kind = formKeyTktkind + String.valueOf(i);
            String price = formKeyPrice + String.valueOf(i);

            if (order.checkSeat) {
                order.seatNos.add(order.formData.get(seat));
            } else {
                order.seatNos.add("自由選座");
            }

            order.ticketKinds.add(order.formData.get(kind));
            order.prices.add(order.formData.get(price));

            i++;
        }
    }

    private void setFetchTime(BookingOrder order) {
        if (order.formData.get("Tkt_Show_FetchTime") != null) {
            order.fetchTime = (String) order.formData.get("Tkt_Show_FetchTime");
        }
    }

    private void setTicketInfo(BookingOrder order) {
        if (order.formData.get("BookingTkt_info1_1") != null) {
            order.ticketInfo = (String) order.formData.get("BookingTkt_info1_1");
        }
    }

    private void setUid(BookingOrder order) {
        if (order.formData.get("UID") != null) {
            order.uid = (String) order.formData.get("UID");
        }
    }

    private void setMobileNum(BookingOrder order) {
        if (order.formData.get("MobileNum") != null) {
            order.mobileNum = (String) order.formData.get("MobileNum");
        }
    }

    private void setShowTime(BookingOrder order) {
        //搭乘時間
        if (order.formData.get("Tkt_Show_FetchTime") != null) {
            String rawTime = (String) order.formData.get("Tkt_Show_FetchTime");
            order.showRaw = rawTime;
            // substring("StringExpression",Index); Index從0開始
            String date = rawTime.substring(0, 4) + "/" + rawTime.substring(7, 9) + "/" + rawTime.substring(12, 14);
            String time = rawTime.substring(19, 24);
            order.showDate = date;
            order.showTime = time;
        }
    }

    private void setBookingDate(BookingOrder order) {
        //訂票時間
        if (order.formData.get("BookingTkt_info2_1") != null) {
            String rawTime = (String) order.formData.get("BookingTkt_info2_1");
            order.bookingRaw = rawTime;
            // substring("StringExpression",Index); Index從0開始
            String date = rawTime.substring(0, 4) + "/" + rawTime.substring(5, 7) + "/" + rawTime.substring(8, 10);
            String time = rawTime.substring(13, 18);
            order.bookingDate = date;
            order.bookingTime = time;
        }
    }

    private void sumTicketCounts(BookingOrder order) {
        if (order.prices.size() > 0) {
            int sum = 0;
            for (int i = 0; i < order.prices.size(); i++) {
                if (order.prices.get(i) != null && !order.prices.get(i).equals("")) {
                    sum += Integer.valueOf((String) order.prices.get(i));
                }
            }

            order.ticketSum = (sum == 0)?"依現場公告":String.valueOf(sum);
        }
    }

    public void cancelAll() {
        queue.requestQueue.c(
                new o_2.a_2() {
                    @Override
                    public boolean a(n_2 request) {
                        return true;
                    }
                }
        );
    }

}
