package ticket.booking;

import android.content.Context;
import android.os.Build;

import app.booking.model.BookingOrder;
import app.booking.model.BusSchedule;
import app.booking.model.BusType;
import app.booking.model.Flags;
import app.booking.model.PayMethod;
import app.booking.model.SeatMap;
import app.booking.model.TicketCount;
import app.util.Base64Decoder;
import app.util.RegexUtils;

import g9.f_2;
import g9.i0_2;
import g9.s_2;

import i9.h_2;

import a2.o_2;

import z1.e_2;
import z1.j_2;
import z1.l_2;
import z1.n_2;
import z1.p_2;
import z1.u_2;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Drives the booking web form as a chain of postbacks. Every response handler stores the new
 * __VIEWSTATE in order.formData before the next step posts it back, so the steps for one order
 * must run one after another. Each step sets order.status and notifies listener before sending,
 * and again on the result.
 */
public class CloudManager2 extends BaseRequestHelper {
    /**
     * Created on first use and then reused. httpClientManager is static and assigned by the
     * constructor, so every instance shares one request queue.
     */
    private static CloudManager2 instance = null;

    private String userAgent3;
    private PayMethod payWay;

    private static HttpClientManager httpClientManager;
    public StatusListener listener;

    /* private helper methods */
    private Map<String, String> buildHeaders() {
        Map<String, String> params = new HashMap<>();
        params.put("User-Agent", userAgent3);
        return params;
    }

    /**
     * Returns null for any bus type other than the two handled here.
     */
    private String getSeatCheckboxName(BookingOrder order, boolean isBackStroke) {
        String ckb = null;

        switch (order.busType) {
            case kBusTypeThreeRow:
                ckb = isBackStroke ? "ctl00$ContentPlaceHolder1$ckb1B" : "ctl00$ContentPlaceHolder1$ckb1A";
                break;
            case kBusTypeFourRow:
                ckb = isBackStroke ? "ctl00$ContentPlaceHolder1$ckb2B" : "ctl00$ContentPlaceHolder1$ckb2A";
                break;
        }

        return ckb;
    }

    private HashMap buildCheckboxParams(BookingOrder order, String name, boolean isBackStroke) {
        HashMap<String, String> param = new HashMap<>();

        if (isBackStroke) {
            for (int i = 0; i < order.seatCodesB.size(); i++) {
                // Each seat becomes its own field, named prefix plus seat code. For example, seat
                // code 12 gives "ctl00$ContentPlaceHolder1$ckb1A12" = "on".
                param.put(name + order.seatCodesB.get(i), "on");
            }
        } else {
            for (int i = 0; i < order.seatCodesA.size(); i++) {
                param.put(name + order.seatCodesA.get(i), "on");
            }
        }

        return param;
    }

    private HashMap buildTicketTypeParams(BookingOrder order, boolean isBackStroke) {
        TicketCount count = order.ticketCount;
        int total = count.total;
        int full = count.type1;
        int half = count.type2;
        int half2 = count.type5;
        int elderly = count.type4;
        String fullParamName;
        String halfParamName;
        String halfParam2Name;
        String elderlyParamName;

        if (order.roundTrip) {
            if (isBackStroke) {
                fullParamName = "ctl00$ContentPlaceHolder1$ddlBTicketType_ID1";
                halfParamName = "ctl00$ContentPlaceHolder1$ddlBTicketType_ID2";
                halfParam2Name = "ctl00$ContentPlaceHolder1$ddlBTicketType_ID3";
                elderlyParamName = "ctl00$ContentPlaceHolder1$ddlBTicketType_ID4";
            } else {
                fullParamName = "ctl00$ContentPlaceHolder1$ddlATicketType_ID1";
                halfParamName = "ctl00$ContentPlaceHolder1$ddlATicketType_ID2";
                halfParam2Name = "ctl00$ContentPlaceHolder1$ddlATicketType_ID3";
                elderlyParamName = "ctl00$ContentPlaceHolder1$ddlATicketType_ID4";
            }
        } else {
            fullParamName = "ctl00$ContentPlaceHolder1$ddlTicketType_ID1";
            halfParamName = "ctl00$ContentPlaceHolder1$ddlTicketType_ID2";
            halfParam2Name = "ctl00$ContentPlaceHolder1$ddlTicketType_ID3";
            elderlyParamName = "ctl00$ContentPlaceHolder1$ddlTicketType_ID4";
        }

        String[] names = new String[]{
                fullParamName,
                halfParamName,
                halfParam2Name,
                elderlyParamName
        };

        HashMap<String, String> param = new HashMap<>();

        // Each ticket slot gets the code of the next ticket kind still left to assign.
        if (total > 0) {
            // total must be at most 4. A fifth slot would index past the end of names.
            for (int i = 0; i < total; i++) {
                if (full > 0) {
                    param.put(names[i], "1");
                    full -= 1;
                } else if (half > 0) {
                    param.put(names[i], "2");
                    half -= 1;
                } else if (elderly > 0) {
                    param.put(names[i], "4");
                    elderly -= 1;
                } else if (half2 > 0) {
                    param.put(names[i], "5");
                    half2 -= 1;
                }
            }
        } else {
            // With no tickets, only the first dropdown is sent, with an empty value.
            param.put(names[0], "");
        }

        return param;
    }

    private HashMap buildTotalCountParams(BookingOrder order, boolean isBackStroke) {
        HashMap<String, String> countMap = new HashMap<>();
        int total = order.ticketCount.total;

        // With zero tickets the count field is left out of the map entirely.
        if (total > 0) {
            String name;

            if (order.roundTrip) {
                name = isBackStroke ? "ctl00$ContentPlaceHolder1$rdoBTot_Count" : "ctl00$ContentPlaceHolder1$rdoATot_Count";
            } else {
                name = "ctl00$ContentPlaceHolder1$rblTot_Count";
            }

            countMap.put(name, String.valueOf(total));
        }

        return countMap;
    }

    private void applyRetryPolicy(o_2 request) {
        // Every step goes through this method, so all requests share the same settings: 20 * 1000
        // = 20000, 1 and 1.0f.
        e_2 retryPolicy = new e_2(20 * 1000, 1, 1.0f);

        request.O(retryPolicy);
    }

    private String getActionUrl(BookingOrder order) {
        String url;

        if (order.roundTrip) {
            url = "https://order.kingbus.com.tw/ORD/ORD_M_1520_OrderGoBack.aspx";
        } else {
            url = "https://order.kingbus.com.tw/ORD/ORD_M_1510_OrderGo.aspx";
        }

        return url;
    }

    private String extractMessage(f_2 doc) {
        String result = "";
        String selector = "textarea[name=\"ctl00$ContentPlaceHolder1$UsrMsgBox$txtMsg\"]";
        h_2 msgElements = doc.a1(selector);

        // Zero or several matching textareas give an empty string. That string then becomes
        // UnknownError in toCloudStatus.
        if (msgElements != null && msgElements.size() == 1) {
            s_2 msgElement = msgElements.get(0);

            if (msgElement != null) {
                i0_2 childElement = (i0_2) msgElement.x().get(0);

                if (childElement != null) {
                    result = childElement.u0();
                }
            }
        }

        return result;
    }


    /**
     * Same lookup as the overload above, for callers that have only the raw HTML.
     */
    private String extractMessage(String htmlString) {
        String result = "";
        f_2 doc = d9.a_2.a(htmlString);
        String selector = "textarea[name=\"ctl00$ContentPlaceHolder1$UsrMsgBox$txtMsg\"]";
        h_2 msgElements = doc.a1(selector);

        if (msgElements != null && msgElements.size() == 1) {
            s_2 msgElement = msgElements.get(0);

            if (msgElement != null) {
                i0_2 childElement = (i0_2) msgElement.x().get(0);

                if (childElement != null) {
                    result = childElement.u0();
                }
            }
        }

        return result;
    }

    private CloudManagerStatus toCloudStatus(String msg) {
        CloudManagerStatus status;

        // The first matching substring wins, so reordering these checks can change the result. An
        // empty message matches none of them and yields UnknownError. Several server messages
        // share one status on purpose, including three different texts that map to Done.
        if (msg.contains("查無資料")) {
            status = CloudManagerStatus.CloudManagerStatusDone;
        } else if (msg.contains("取消訂單成功")) {
            status = CloudManagerStatus.CloudManagerStatusDidCancelOrder;
        } else if (msg.contains("座位號已售出")) {
            status = CloudManagerStatus.CloudManagerStatusSeatSoldOut;
        } else if (msg.contains("主機忙線中，訂單未完成取消，請稍待再試")) {
            status = CloudManagerStatus.CloudManagerStatusTicketNoneExist;
        } else if (msg.contains("無此訂票紀錄或訂單已結案")) {
            status = CloudManagerStatus.CloudManagerStatusTicketNoneExist;
        } else if (msg.contains("此身分證號查無未結案之訂票資訊")) {
            status = CloudManagerStatus.CloudManagerStatusTicketNoneExist;
        } else if (msg.contains("請點選座位") || msg.contains("尚未選取訂票張數")) {
            status = CloudManagerStatus.CloudManagerStatusSeatSelecteIncomplete;
        } else if (msg.contains("最多可訂3次")) {
            status = CloudManagerStatus.CloudManagerStatusMeetMaxBookingLimit;
        } else if (msg.contains("不可早於現在時間")) {
            status = CloudManagerStatus.CloudManagerStatusSelectedTimeCanNotEarlierThanNow;
        } else if (msg.contains("不可早於發車前2小時")) {
            status = CloudManagerStatus.CloudManagerStatusSelectedTimeShouldLater;
        } else if (msg.contains("不可早於(或等於)去程-乘車時間")) {
            status = CloudManagerStatus.CloudManagerStatusSelectedInboundEarlierThanOutbound;
        } else if (msg.contains("此訂單,付款作業輸入中")) {
            status = CloudManagerStatus.CloudManagerStatusPaymentStillUnderProcessingError;
        } else if (msg.contains("您已訂票完成")) {
            status = CloudManagerStatus.CloudManagerStatusDone;
        } else if (msg.contains("您選擇的[去程-車種]與[回程-車種]必須相同")) {
            status = CloudManagerStatus.CloudManagerStatusRoundTripBusTypeMustSameError;
        } else if (msg.contains("本訂單，請於")) {
            status = CloudManagerStatus.CloudManagerStatusDone;
        } else if (msg.contains("您有尚未取票的訂票次數,最多可訂 3 次,請取票後再訂票")) {
            status = CloudManagerStatus.CloudManagerStatusMeetMaxBookingLimit;
        } else {
            status = CloudManagerStatus.CloudManagerStatusUnknownError;
        }

        return status;
    }


    /* Network error handler */
    private void handleError(u_2 error, BookingOrder order) {
        // Every error path sets a status and notifies listener, so the caller always gets a final
        // callback.
        if (error instanceof j_2 || error instanceof l_2) {
            order.status = CloudManagerStatus.CloudManagerStatusNetworkError;

            if (listener != null) {
                listener.onResult(order);
            }
        } else if (error instanceof z1.a_2) {
            order.status = CloudManagerStatus.CloudManagerStatusAuthorFailError;

            if (listener != null) {
                listener.onResult(order);
            }
        } else {
            order.status = CloudManagerStatus.CloudManagerStatusUnknownError;

            if (listener != null) {
                listener.onResult(order);
            }
        }
    }

    /* View updating methods */
    public void updateViewState(BookingOrder order, String htmlString) {
        // Called first in every response handler that posts a follow-up, so the next request
        // carries this page's state. The greedy .* captures up to the last quote on the matching
        // line.
        order.formData.put("__VIEWSTATE", RegexUtils.findLastGroup(htmlString, "id=\"(?:__VIEWSTATE)\".*value=\"(.*)\"", 1));
    }


    /* Parse methods */
    private BookingOrder parseRoute(f_2 doc, BookingOrder order, boolean isReturn) {
        if (isReturn) {
            order.routeB = doc.a1("span[id=\"ctl00_ContentPlaceHolder1_lblBRoute\"]").C();
        } else {
            order.routeA = doc.a1("span[id=\"ctl00_ContentPlaceHolder1_lblARoute\"]").C();
        }

        return order;
    }

    private ArrayList<BusSchedule> parseBusList(f_2 doc, String selector) {
        h_2 tableElements = doc.a1(selector).A("tr");
        ArrayList<BusSchedule> results = new ArrayList<>();

        // A table with only a header row yields an empty list.
        if (tableElements.size() != 0) {
            ArrayList<h_2> trElements = new ArrayList<>();

            // Append rows to trElements array.
            for (int i = 0; i < tableElements.size(); i++) {
                trElements.add(tableElements.u(i));
            }

            // Remove title row.
            trElements.remove(0);

            ArrayList<h_2> tdElementsList = new ArrayList<>();

            // Get cols in each row.
            for (int i = 0; i < trElements.size(); i++) {
                h_2 subTrElement = trElements.get(i);
                h_2 tdElements = subTrElement.A("td");
                tdElementsList.add(tdElements);
            }

            ArrayList<ArrayList<String>> busElementsList = new ArrayList<>();

            for (int i = 0; i < tdElementsList.size(); i++) {
                h_2 tdElements = tdElementsList.get(i);
                ArrayList<String> subElement = new ArrayList<>();

                for (int j = 0; j < tdElements.size(); j++) {
                    subElement.add(tdElements.u(j).C());
                }

                busElementsList.add(subElement);
            }

            // Build one bus schedule from each row of the timetable.
            for (int i = 0; i < busElementsList.size(); i++) {
                ArrayList<String> busElements = busElementsList.get(i);
                BusSchedule sche = new BusSchedule();

                // Columns 0 and 1 are skipped. Columns 2 to 6 hold date, time, stop station,
                // vacancy and bus type.
                for (int j = 0; j < busElements.size(); j++) {
                    switch (j) {
                        case 0:
                            break;
                        case 1:
                            break;
                        case 2:
                            sche.date = (String) busElements.get(j);
                            break;
                        case 3:
                            sche.time = (String) busElements.get(j);
                            break;
                        case 4:
                            sche.stopStation = (String) busElements.get(j);
                            break;
                        case 5:
                            sche.vacancy = (String) busElements.get(j);
                            break;
                        case 6:
                            // Only an exact, case-insensitive match of "國光號" counts as the
                            // three-row type. Any other text is treated as the four-row type.
                            sche.busType = busElements.get(j).equalsIgnoreCase("國光號") ? BusType.kBusTypeThreeRow : BusType.kBusTypeFourRow;
                            break;
                    }
                }

                String tempBusType;

                if (sche.busType == BusType.kBusTypeThreeRow) {
                    tempBusType = "（國光號）\n";
                } else {
                    tempBusType = "（中興號）\n";
                }

                // The bus-type label and a newline are prepended to the station text for display.
                sche.stopStation = tempBusType + sche.stopStation;
                results.add(sche);
            }
        }

        return results;
    }


    private BookingOrder parseAddress(f_2 doc, BookingOrder order) {
        order.address = doc.a1("span[id=\"ctl00_ContentPlaceHolder1_lblStep6Address\"]").C();

        return order;
    }


    private BookingOrder parseConfirmMessage(f_2 doc, BookingOrder order) {
        String msg = doc.a1("span[id=\"ctl00_ContentPlaceHolder1_lblStep6Message\"]").C();
        // Greedy, so the message keeps everything before the last full-width comma.
        String msgWithoutLocation = RegexUtils.findLastGroup(msg, "(.*)，", 1);
        // Group 1 starts at the first digit and runs lazily to the first whitespace. Group 2 runs
        // from there to the last digit.
        String date = RegexUtils.findLastGroup(msg, "([0-9].*?)\\s(.*[0-9])", 1);
        String time = RegexUtils.findLastGroup(msg, "([0-9].*?)\\s(.*[0-9])", 2);

        order.outDate = date;
        order.outTime = time;
        order.message = msgWithoutLocation;

        return order;
    }

    private BookingOrder parseOutTime(f_2 doc, BookingOrder order, boolean isReturn) {
        String rawText;

        if (isReturn) {
            rawText = doc.a1("span[id=\"ctl00_ContentPlaceHolder1_lblBOutDT\"]").C();
            order.rawOutTimeB = rawText;
        } else {
            rawText = doc.a1("span[id=\"ctl00_ContentPlaceHolder1_lblAOutDT\"]").C();
            order.rawOutTimeA = rawText;
        }

        // Expects a date token of at least 10 characters, a space, then the time. Anything after
        // the first 10 characters of the date token is dropped. Text without a space throws
        // ArrayIndexOutOfBoundsException.
        String[] datetime = rawText.split(" ");
        String date = datetime[0].substring(0, 10);
        String time = datetime[1];

        if (isReturn) {
            order.outDateB = date;
            order.outTimeB = time;
        } else {
            order.outDateA = date;
            order.outTimeA = time;
        }

        return order;
    }


    private BookingOrder parseSeatNumbers(f_2 doc, BookingOrder order, boolean isReturn) {
        String[] tt = null;
        String[] sNos = null;

        // Return-trip spans are read only when the order is a round trip. Otherwise the A spans
        // are read, even with isReturn set, and stored in the B fields.
        if (order.roundTrip && isReturn) {
            tt = buildSelectors("span[id=\"ctl00_ContentPlaceHolder1_lblBTicketType_N", 4);
            sNos = buildSelectors("span[id=\"ctl00_ContentPlaceHolder1_lblBSeat_no", 4);
        } else {
            tt = buildSelectors("span[id=\"ctl00_ContentPlaceHolder1_lblATicketType_N", 4);
            sNos = buildSelectors("span[id=\"ctl00_ContentPlaceHolder1_lblASeat_no", 4);
        }

        ArrayList<String> ttList = new ArrayList<>();
        ArrayList<String> sNoList = new ArrayList<>();

        h_2 ttElements;
        h_2 sNoElements;

        for (int i = 0; i < 4; i++) {
            ttElements = doc.a1(tt[i]);
            sNoElements = doc.a1(sNos[i]);

            // Blank spans are skipped, so the lists hold only filled slots. Ticket types and seat
            // numbers can therefore differ in length.
            if (!ttElements.C().equalsIgnoreCase("")) {
                ttList.add(ttElements.C());
            }

            if (!sNoElements.C().equalsIgnoreCase("")) {
                sNoList.add(sNoElements.C());
            }
        }

        if (isReturn) {
            order.ticketTypesB = ttList;
            order.seatNosB = sNoList;
        } else {
            order.ticketTypesA = ttList;
            order.seatNosA = sNoList;
        }

        return order;
    }

    private BookingOrder parseOrderNo(f_2 doc, BookingOrder order) {
        String orderNo = doc.a1("span[id=\"ctl00_ContentPlaceHolder1_lblOrder_No\"]").C();
        order.orderNo = orderNo;

        return order;
    }

    /**
     * Builds numbered id selectors from 1 to size. For example, a prefix ending in "_N" with i=0
     * gives ...N1"].
     */
    private String[] buildSelectors(String substring, int size) {
        String[] selectors = new String[size];

        for (int i = 0; i < size; i++) {
            selectors[i] = substring + String.valueOf(i + 1) + "\"]";
        }

        return selectors;
    }

    private BookingOrder parseOrderAmount(f_2 doc, BookingOrder order) {
        order.orderAmount = doc.a1("span[id=\"ctl00_ContentPlaceHolder1_lblOrder_Amt\"]").C();

        return order;
    }

    private BookingOrder parseSeats(f_2 doc, BookingOrder order, BusType busType, boolean isReturn) {
        String seatsSelector;

        if (busType == BusType.kBusTypeThreeRow) {
            if (order.roundTrip) {
                if (isReturn) {
                    seatsSelector = "div[id=\"ctl00_ContentPlaceHolder1_pnlBSeat1\"]";
                } else {
                    seatsSelector = "div[id=\"ctl00_ContentPlaceHolder1_pnlASeat1\"]";
                }
            } else {
                seatsSelector = "div[id=\"ctl00_ContentPlaceHolder1_pnlSeat1\"]";
            }
        } else {
            if (order.roundTrip) {
                if (isReturn) {
                    seatsSelector = "div[id=\"ctl00_ContentPlaceHolder1_pnlBSeat2\"]";
                } else {
                    seatsSelector = "div[id=\"ctl00_ContentPlaceHolder1_pnlASeat2\"]";
                }
            } else {
                seatsSelector = "div[id=\"ctl00_ContentPlaceHolder1_pnlSeat2\"]";
            }
        }

        h_2 divElements = doc.a1(seatsSelector);
        // all seats.
        h_2 leftSeatsElements = divElements.A("label");
        // Every label in the panel counts as a seat. A seat is occupied when its label sits inside
        // a disabled span.
        h_2 occSeatsElements = divElements.A("span[disabled] > label");
        ArrayList<String> leftSeats = new ArrayList<>();

        for (s_2 element : leftSeatsElements) {
            leftSeats.add(element.f1());
        }

        ArrayList<String> occSeats = new ArrayList<>();

        for (s_2 element : occSeatsElements) {
            occSeats.add(element.f1());
        }

        ArrayList<String> totalSeats;
        ArrayList<String> availableSeats;

        totalSeats = (ArrayList<String>) leftSeats.clone();

        // remove(Object) drops only the first equal entry, so a duplicate seat label would leave
        // one copy among the available seats.
        for (int i = 0; i < occSeats.size(); i++) {
            leftSeats.remove(occSeats.get(i).toString());
        }

        availableSeats = (ArrayList<String>) leftSeats.clone();

        SeatMap seatMap;

        // The return map is used only on the return pass of a round trip. All other calls write to
        // outSeatMap.
        if (order.roundTrip && isReturn) {
            seatMap = order.returnSeatMap;
        } else {
            seatMap = order.outSeatMap;
        }

        seatMap.availableSeats = availableSeats;
        seatMap.seats = totalSeats;
        seatMap.occupiedSeats = occSeats;

        return order;
    }


    public static CloudManager2 getInstance(Context context) {
        if (instance == null) {
            instance = new CloudManager2(context);
        }
        return instance;
    }

    private CloudManager2(Context context) {
        super(context);
        httpClientManager = HttpClientManager.getInstance(context);
    }

    public void sendUserData(final BookingOrder order) {
        // initSslStack is only called on API level 24 and above.
        if (Build.VERSION.SDK_INT >= 24) {
            httpClientManager.initSslStack();
        }

        // Installs a new default CookieManager at the start of every booking. Anything that reads
        // the JVM default handler stops using cookies from the previous session.
        CookieHandler.setDefault(new CookieManager());

        String url = getActionUrl(order);
        order.status = CloudManagerStatus.CloudManagerStatusSendUserData;

        if (listener != null) {
            listener.onResult(order);
        }

        // Method 0 is a GET request.
        o_2 fReq = new o_2(
                0, url, new p_2.b_2() {
            @Override
            public void a(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                updateViewState(order, response);
                CloudManagerStatus status = toCloudStatus(extractMessage(response));

                if (status == CloudManagerStatus.CloudManagerStatusDone) {
                    sendCustomerInfo(order);
                } else {
                    order.status = status;

                    if (status == CloudManagerStatus.CloudManagerStatusUnknownError) {
                        order.errorDetail = extractMessage(response);
                    }

                    if (listener != null) {
                        listener.onResult(order);
                    }
                }
            }
        },
                new p_2.a_2() {
                    @Override
                    public void b(u_2 error) {
                        handleError(error, order);
                    }
                }) {
            @Override
            public Map r() {
                return buildHeaders();
            }
        };

        applyRetryPolicy(fReq);
        httpClientManager.requestQueue.a(fReq);
    }

    public void sendCustomerInfo(final BookingOrder order) {
        String url = getActionUrl(order);
        // Step 2 of the chain. It posts the customer ID and phone, and on Done goes on to
        // sendTime.
        order.status = CloudManagerStatus.CloudManagerStatusSelectTime;

        if (listener != null) {
            listener.onResult(order);
        }

        // Method 1 is a POST request.
        o_2 fReq = new o_2(1, url, new p_2.b_2() {
            @Override
            public void a(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                updateViewState(order, response);
                CloudManagerStatus status = toCloudStatus(extractMessage(response));

                if (status == CloudManagerStatus.CloudManagerStatusDone) {
                    sendTime(order);
                } else {
                    order.status = status;

                    if (status == CloudManagerStatus.CloudManagerStatusUnknownError) {
                        order.errorDetail = extractMessage(response);
                    }

                    if (listener != null) {
                        listener.onResult(order);
                    }
                }
            }
        },
                new p_2.a_2() {
                    @Override
                    public void b(u_2 error) {
                        handleError(error, order);
                    }
                }) {
            @Override
            public Map r() {
                return buildHeaders();
            }

            @Override
            protected Map t() {
                HashMap<String, String> params = new HashMap<>();
                params.put("__EVENTARGUMENT", "");
                params.put("__EVENTTARGET", "ctl00$ContentPlaceHolder1$btnStep1_OK");
                params.put("__VIEWSTATE", (String) order.formData.get("__VIEWSTATE"));
                params.put("ctl00$ContentPlaceHolder1$txtCustomer_ID", order.customer.customerId);
                params.put("ctl00$ContentPlaceHolder1$txtPhone", order.customer.phone);

                return params;
            }
        };

        applyRetryPolicy(fReq);
        httpClientManager.requestQueue.a(fReq);
    }

    public void sendStation(final BookingOrder order) {
        String url = getActionUrl(order);
        // Last step of the search chain. It posts the stations and departure times, and its Done
        // result ends the chain with the timetables filled in.
        order.status = CloudManagerStatus.CloudManagerStatusSendStation;

        if (listener != null) {
            listener.onResult(order);
        }

        o_2 fReq = new o_2(1, url, new p_2.b_2() {
            @Override
            public void a(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                updateViewState(order, response);
                f_2 doc = d9.a_2.a(response);

                // The bus lists are parsed before the status is checked, so they are overwritten
                // even when the server reports an error.
                if (order.roundTrip) {
                    order.outBusList = parseBusList(doc, "table[id=\"ctl00_ContentPlaceHolder1_grdAList\"]");
                    order.returnBusList = parseBusList(doc, "table[id=\"ctl00_ContentPlaceHolder1_grdBList\"]");
                } else {
                    order.outBusList = parseBusList(doc, "table[id=\"ctl00_ContentPlaceHolder1_grdList\"]");
                }

                // Get current status, if it is successful.
                CloudManagerStatus status = toCloudStatus(extractMessage(doc));

                if (status == CloudManagerStatus.CloudManagerStatusDone) {
                    order.status = CloudManagerStatus.CloudManagerStatusDone;
                    if (listener != null) {
                        listener.onResult(order);
                    }
                } else {
                    order.status = status;

                    if (status == CloudManagerStatus.CloudManagerStatusUnknownError) {
                        order.errorDetail = extractMessage(response);
                    }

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
                return buildHeaders();
            }

            @Override
            protected Map t() {
                HashMap<String, String> params = new HashMap<>();
                params.put("__EVENTARGUMENT", "");
                params.put("__EVENTTARGET", "ctl00$ContentPlaceHolder1$btnStep2_OK");
                params.put("__VIEWSTATE", (String) order.formData.get("__VIEWSTATE"));
                params.put("ctl00$ContentPlaceHolder1$ddlStation_ID_From", order.stations.fromStation);
                params.put("ctl00$ContentPlaceHolder1$ddlStation_ID_To", order.stations.toStation);

                // One-way and round-trip forms use different field names. Only the set matching
                // order.roundTrip is sent.
                if (!order.roundTrip) {
                    params.put("ctl00$ContentPlaceHolder1$txtOut_Dt", order.outSchedule.date);
                    params.put("ctl00$ContentPlaceHolder1$ddlHour", order.outSchedule.hour);
                    params.put("ctl00$ContentPlaceHolder1$ddlMinute", order.outSchedule.minute);
                }

                if (order.roundTrip) {
                    params.put("ctl00$ContentPlaceHolder1$txtAOut_Dt", order.outSchedule.date);
                    params.put("ctl00$ContentPlaceHolder1$ddlAHour", order.outSchedule.hour);
                    params.put("ctl00$ContentPlaceHolder1$ddlAMinute", order.outSchedule.minute);
                    params.put("ctl00$ContentPlaceHolder1$txtBOut_Dt", order.returnSchedule.date);
                    params.put("ctl00$ContentPlaceHolder1$ddlBHour", order.returnSchedule.hour);
                    params.put("ctl00$ContentPlaceHolder1$ddlBMinute", order.returnSchedule.minute);
                }

                return params;
            }
        };

        applyRetryPolicy(fReq);
        httpClientManager.requestQueue.a(fReq);
    }

    public void sendTime(final BookingOrder order) {
        String url = getActionUrl(order);
        // Runs before sendStation. It fires the from-station dropdown postback so the server
        // refreshes the form for the chosen stations. On Done it calls sendStation.
        order.status = CloudManagerStatus.CloudManagerStatusSendTime;

        if (listener != null) {
            listener.onResult(order);
        }

        o_2 fReq = new o_2(1, url, new p_2.b_2() {
            @Override
            public void a(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                updateViewState(order, response);
                CloudManagerStatus status = toCloudStatus(extractMessage(response));

                if (status == CloudManagerStatus.CloudManagerStatusDone) {
                    sendStation(order);
                } else {
                    order.status = status;

                    if (status == CloudManagerStatus.CloudManagerStatusUnknownError) {
                        order.errorDetail = extractMessage(response);
                    }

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
                return buildHeaders();
            }

            @Override
            protected Map t() {
                HashMap<String, String> params = new HashMap<>();
                params.put("__EVENTTARGET", "ctl00$ContentPlaceHolder1$ddlStation_ID_From");
                params.put("__EVENTARGUMENT", "");
                params.put("__VIEWSTATE", (String) order.formData.get("__VIEWSTATE"));
                params.put("ctl00$ContentPlaceHolder1$ddlStation_ID_From", order.stations.fromStation);
                params.put("ctl00$ContentPlaceHolder1$ddlStation_ID_To", order.stations.toStation);

                return params;
            }
        };

        applyRetryPolicy(fReq);
        httpClientManager.requestQueue.a(fReq);
    }

    public void selectBus(final BookingOrder order) {
        String url = getActionUrl(order);
        order.status = CloudManagerStatus.CloudManagerStatusSelectBus;

        if (listener != null) {
            listener.onResult(order);
        }

        o_2 fReq = new o_2(1, url, new p_2.b_2() {
            @Override
            public void a(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                updateViewState(order, response);
                f_2 doc = d9.a_2.a(response);
                CloudManagerStatus status;

                // An order whose busType matches neither case gets no result callback.
                switch (order.busType) {
                    case kBusTypeThreeRow:
                        status = toCloudStatus(extractMessage(doc));

                        if (status == CloudManagerStatus.CloudManagerStatusDone) {
                            if (order.roundTrip) {
                                parseSeats(doc, order, BusType.kBusTypeThreeRow, false);
                                parseSeats(doc, order, BusType.kBusTypeThreeRow, true);
                            } else {
                                parseSeats(doc, order, BusType.kBusTypeThreeRow, false);
                            }

                            order.status = CloudManagerStatus.CloudManagerStatusDone;
                            if (listener != null) {
                                listener.onResult(order);
                            }
                        } else {
                            order.status = status;

                            if (status == CloudManagerStatus.CloudManagerStatusUnknownError) {
                                order.errorDetail = extractMessage(response);
                            }

                            if (listener != null) {
                                listener.onResult(order);
                            }
                        }

                        break;
                    case kBusTypeFourRow:
                        status = toCloudStatus(extractMessage(doc));

                        if (status == CloudManagerStatus.CloudManagerStatusDone) {
                            if (order.roundTrip) {
                                parseSeats(doc, order, BusType.kBusTypeFourRow, false);
                                parseSeats(doc, order, BusType.kBusTypeFourRow, true);
                            } else {
                                parseSeats(doc, order, BusType.kBusTypeFourRow, false);
                            }

                            order.status = CloudManagerStatus.CloudManagerStatusDone;
                            if (listener != null) {
                                listener.onResult(order);
                            }
                        } else {
                            order.status = status;

                            if (status == CloudManagerStatus.CloudManagerStatusUnknownError) {
                                order.errorDetail = extractMessage(response);
                            }

                            if (listener != null) {
                                listener.onResult(order);
                            }
                        }

                        break;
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
                return buildHeaders();
            }

            @Override
            protected Map t() {
                HashMap<String, String> params = new HashMap<>();
                params.put("__EVENTARGUMENT", "");
                params.put("__EVENTTARGET", "");
                params.put("__VIEWSTATE", (String) order.formData.get("__VIEWSTATE"));
                params.put("ctl00$ContentPlaceHolder1$btnStep3_OK", "確定");

                return params;
            }
        };

        applyRetryPolicy(fReq);
        httpClientManager.requestQueue.a(fReq);
    }


    public void sendBusChoice(final BookingOrder order, boolean isReturn) {
        String url = getActionUrl(order);
        order.status = CloudManagerStatus.CloudManagerStatusSendData;

        if (listener != null) {
            listener.onResult(order);
        }

        o_2 fReq = new o_2(1, url, new p_2.b_2() {
            @Override
            public void a(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                updateViewState(order, response);
                CloudManagerStatus status = toCloudStatus(extractMessage(response));

                if (status == CloudManagerStatus.CloudManagerStatusDone) {
                    // On a round trip the outbound choice is posted first and then the return
                    // choice. Only after both does selectBus load the seat maps.
                    if (order.roundTrip && !isReturn) {
                        sendBusChoice(order, true);
                    } else {
                        selectBus(order);
                    }
                } else {
                    order.status = status;

                    if (status == CloudManagerStatus.CloudManagerStatusUnknownError) {
                        order.errorDetail = extractMessage(response);
                    }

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
                return buildHeaders();
            }

            @Override
            protected Map t() {
                HashMap<String, String> params = new HashMap<>();
                String parameterTarget;
                // The argument is the row index in the server's grid. For example, index 2 gives
                // "Select$2". The return trip replaces it with returnSelected.index.
                String parameterArgument = "Select$" + order.outSelected.index;

                if (order.roundTrip) {
                    if (isReturn) {
                        parameterTarget = "ctl00$ContentPlaceHolder1$grdBList";
                        parameterArgument = "Select$" + order.returnSelected.index;
                    } else {
                        parameterTarget = "ctl00$ContentPlaceHolder1$grdAList";
                    }
                } else {
                    parameterTarget = "ctl00$ContentPlaceHolder1$grdList";
                }

                params.put("__EVENTTARGET", parameterTarget);
                params.put("__EVENTARGUMENT", parameterArgument);
                params.put("__VIEWSTATE", (String) order.formData.get("__VIEWSTATE"));

                return params;
            }
        };

        applyRetryPolicy(fReq);
        httpClientManager.requestQueue.a(fReq);
    }

    public void selectSeat(final BookingOrder order, boolean isReturn) {
        String url = getActionUrl(order);
        order.status = CloudManagerStatus.CloudManagerStatusSelectSeat;

        if (listener != null) {
            listener.onResult(order);
        }

        o_2 fReq = new o_2(1, url, new p_2.b_2() {
            @Override
            public void a(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                updateViewState(order, response);
                CloudManagerStatus status = toCloudStatus(extractMessage(response));

                if (status == CloudManagerStatus.CloudManagerStatusDone) {
                    // The outbound call always goes on to a second call with isReturn set, even
                    // for one-way orders. That second call posts only the outbound seats, because
                    // the B seats are added only when roundTrip is true.
                    if (isReturn) {
                        selectTicket(order, false);
                    } else {
                        selectSeat(order, true);
                    }

                } else {
                    order.status = status;

                    if (status == CloudManagerStatus.CloudManagerStatusUnknownError) {
                        order.errorDetail = extractMessage(response);
                    }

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
                return buildHeaders();
            }

            @Override
            protected Map t() {
                HashMap<String, String> params = new HashMap<>();
                params.put("__EVENTARGUMENT", "");
                params.put("__EVENTTARGET", "");
                params.put("__VIEWSTATE", (String) order.formData.get("__VIEWSTATE"));
                params.put("ctl00$ContentPlaceHolder1$btnStep3_OK", "確定");
                // The outbound seats are posted on every pass, and the return seats are added only
                // on the return pass of a round trip.
                params.putAll(buildCheckboxParams(order, getSeatCheckboxName(order, false), false));

                if (order.roundTrip && isReturn) {
                    params.putAll(buildCheckboxParams(order, getSeatCheckboxName(order, true), true));
                }

                return params;
            }
        };

        applyRetryPolicy(fReq);
        httpClientManager.requestQueue.a(fReq);
    }

    public void selectTicket(final BookingOrder order, boolean isReturn) {
        String url = getActionUrl(order);
        order.status = CloudManagerStatus.CloudManagerStatusSelectTicket;

        if (listener != null) {
            listener.onResult(order);
        }

        o_2 fReq = new o_2(1, url, new p_2.b_2() {
            @Override
            public void a(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                CloudManagerStatus status;
                updateViewState(order, response);

                // Repeat this step for the return trip.
                if (order.roundTrip && !isReturn) {
                    selectTicket(order, true);
                } else {
                    // A response without "Order_ID" means no order was created. Its message is
                    // reported as the status, and no payment step follows.
                    if (response.toString().contains("Order_ID")) {
                        // Parse order ID
                        String orderID = RegexUtils.findLastGroup(response, "Order_ID(.*?)\"", 1);
                        // The captured group holds everything after "Order_ID" up to the next
                        // quote, including the separator. For example, a response containing
                        // Order_ID=ABC" gives a URL ending in "?Order_ID=ABC".
                        order.ticketUrl = "https://order.kingbus.com.tw/ORD/ORD_M_1570_Pay.aspx?Order_ID" + orderID;

                        // To determine whether the payment button is pay-at-station button (ENABLED) or pay-by-credit-card button (DISABLED).
                        String payment = RegexUtils.findLastGroup(response, "ctl00\\$ContentPlaceHolder1\\$btnPayAtStation(.*\\/>)", 1);

                        if (!payment.equals("")) {
                            if (payment.contains("onclick")) { // Pay-At-Station
                                payWay = PayMethod.KBusPayWayPayAtStationAndStore;
                            } else if (payment.contains("disabled=\"disabled\"")) { // Pay-By-Credit-Card
                                payWay = PayMethod.KBusPayWayPayByCreditCard;
                            }
                        }

                        status = toCloudStatus(extractMessage(response));
                    } else {
                        status = toCloudStatus(extractMessage(response));
                        order.status = status;

                        if (listener != null) {
                            listener.onResult(order);
                        }

                        return;
                    }

                    if (status == CloudManagerStatus.CloudManagerStatusDone) {
                        switch (payWay) {
                            case KBusPayWayPayAtStationAndStore:
                                confirmPayAtStation(order);
                                break;
                            case KBusPayWayPayByCreditCard:
                                // Parse the order number out of the __VIEWSTATE value.
                                String vsBase64 = RegexUtils.findLastGroup(response, "id=\"(?:__VIEWSTATE)\".*value=\"(.*)\"", 1);
                                // Parse content in base64
                                String vsString = Base64Decoder.decodeUtf8(vsBase64);

                                if (vsString != null) {
                                    // __VIEWSTATE value parsed successfully.
                                    String orderNo = RegexUtils.findLastGroup(vsString, "Order_ID(.*)", 1).replace(" ", "");
                                    // Drops the first two characters and keeps the next 14
                                    // (indexes 2 to 15). A match shorter than 16 characters after
                                    // spaces are removed throws StringIndexOutOfBoundsException.
                                    orderNo = orderNo.substring(2, 16);
                                    order.orderNo = orderNo;
                                    f_2 doc = d9.a_2.a(response);
                                    fillTicketNotice(order);
                                    order.address = "";
                                    order.customerId = order.customer.customerId;

                                    parseSeatNumbers(doc, order, false);
                                    parseRoute(doc, order, false);
                                    parseOrderAmount(doc, order);
                                    parseOutTime(doc, order, false);

                                    // 來回票
                                    if (order.roundTrip) {
                                        parseSeatNumbers(doc, order, true);
                                        parseOutTime(doc, order, true);
                                        parseRoute(doc, order, true);
                                    }

                                    confirmCreditCardPayment(order);
                                } else {
                                    // Base64 error.
                                    order.status = CloudManagerStatus.CloudManagerStatusBase64Error;

                                    if (listener != null) {
                                        listener.onResult(order);
                                    }
                                }

                                break;

                            default:
                                break;
                        }

                    } else {
                        order.status = status;

                        if (status == CloudManagerStatus.CloudManagerStatusUnknownError) {
                            order.errorDetail = extractMessage(response);
                        }

                        if (listener != null) {
                            listener.onResult(order);
                        }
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
                return buildHeaders();
            }

            @Override
            protected Map t() {
                HashMap<String, String> params = new HashMap<>();
                params.put("__EVENTARGUMENT", "");
                params.put("__EVENTTARGET", "ctl00$ContentPlaceHolder1$btnStep4_OK");
                params.put("ctl00$ContentPlaceHolder1$chkAgree", "on");
                params.put("__VIEWSTATE", (String) order.formData.get("__VIEWSTATE"));
                params.putAll(buildTotalCountParams(order, false));
                params.putAll(buildTicketTypeParams(order, false));
                params.putAll(buildCheckboxParams(order, getSeatCheckboxName(order, false), false));

                if (order.roundTrip && isReturn) {
                    params.putAll(buildCheckboxParams(order, getSeatCheckboxName(order, true), true));
                    params.putAll(buildTicketTypeParams(order, true));
                    params.putAll(buildTotalCountParams(order, true));
                }

                return params;
            }
        };

        applyRetryPolicy(fReq);
        httpClientManager.requestQueue.a(fReq);
    }

    public void confirmPayAtStation(final BookingOrder order) {
        order.status = CloudManagerStatus.CloudManagerStatusConfirmTicket;

        if (listener != null) {
            listener.onResult(order);
        }

        o_2 fReq = new o_2(1, order.ticketUrl, new p_2.b_2() {
            @Override
            public void a(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                updateViewState(order, response);
                CloudManagerStatus status;
                f_2 doc = d9.a_2.a(response);

                parseOrderNo(doc, order);
                parseConfirmMessage(doc, order);
                parseAddress(doc, order);
                parseOrderAmount(doc, order);
                parseSeatNumbers(doc, order, false);
                parseRoute(doc, order, false);
                parseOutTime(doc, order, false);

                // 來回票
                if (order.roundTrip) {
                    parseSeatNumbers(doc, order, true);
                    parseOutTime(doc, order, true);
                    parseRoute(doc, order, true);
                }

                // set customer id to order.
                order.customerId = order.customer.customerId;
                // Marks the pay-at-station result. Credit-card results use flagSecond or
                // flagThird.
                order.flags = Flags.flagFirst;
                status = toCloudStatus(extractMessage(doc));

                if (status == CloudManagerStatus.CloudManagerStatusDone) {
                    order.status = CloudManagerStatus.CloudManagerStatusDone;

                    if (listener != null) {
                        listener.onResult(order);
                    }

                } else {
                    order.status = status;

                    if (status == CloudManagerStatus.CloudManagerStatusUnknownError) {
                        order.errorDetail = extractMessage(response);
                    }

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
                return buildHeaders();
            }

            @Override
            protected Map t() {
                HashMap<String, String> params = new HashMap<>();
                params.put("__EVENTARGUMENT", "");
                params.put("__EVENTTARGET", "ctl00$ContentPlaceHolder1$btnPayAtStation");
                params.put("__VIEWSTATE", (String) order.formData.get("__VIEWSTATE"));
                return params;
            }
        };

        applyRetryPolicy(fReq);
        httpClientManager.requestQueue.a(fReq);
    }

    public void confirmCreditCardPayment(BookingOrder order) {
        order.status = CloudManagerStatus.CloudManagerStatusConfirmTicket;

        if (listener != null) {
            listener.onResult(order);
        }

        o_2 fReq = new o_2(1, order.ticketUrl, new p_2.b_2() {
            @Override
            public void a(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                // A response containing this text ends the flow with flagSecond. Without it, the
                // order still counts as Done only if both the order number and the outbound date
                // were parsed earlier.
                if (response.toString().contains("信用卡付款頁面")) {
                    order.status = CloudManagerStatus.CloudManagerStatusDone;


                    // The flags are set only when a listener is attached.
                    if (listener != null) {
                        order.flags = Flags.flagSecond;
                        listener.onResult(order);
                    }

                } else {
                    if (order.orderNo.equals("") || order.outDateA.equals("")) {
                        order.status = CloudManagerStatus.CloudManagerStatusUnknownError;
                        order.errorDetail = extractMessage(response);


                        if (listener != null) {
                            listener.onResult(order);
                        }
                    } else {
                        order.status = CloudManagerStatus.CloudManagerStatusDone;

                        if (listener != null) {
                            order.flags = Flags.flagThird;
                            listener.onResult(order);
                        }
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
                return buildHeaders();
            }

            @Override
            protected Map t() {
                HashMap<String, String> params = new HashMap<>();
                params.put("__EVENTARGUMENT", "");
                params.put("__EVENTTARGET", "ctl00$ContentPlaceHolder1$btnPayByCreditCard");
                params.put("__VIEWSTATE", (String) order.formData.get("__VIEWSTATE"));
                return params;
            }
        };

        applyRetryPolicy(fReq);
        httpClientManager.requestQueue.a(fReq);
    }

    public void cancelPendingRequests() {
        // The filter matches every request in the shared queue, including requests this class did
        // not add.
        httpClientManager.requestQueue.c(new z1.o_2.a_2() {
            @Override
            public boolean a(n_2 request) {
                return true;
            }
        });
    }

    private void fillTicketNotice(BookingOrder order) {
        Calendar calendar = Calendar.getInstance();
        // The notice time is one hour from now. At 23:30 the hour rolls over to 00:30, and
        // Calendar advances the day, month and year to match.
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        // Single digits are zero-padded. For example, month 3 gives "03" and minute 5 gives "05".
        String formattedMonth = month < 10 ? "0" + String.valueOf(month) : String.valueOf(month);
        String formattedDay = day < 10 ? "0" + String.valueOf(day) : String.valueOf(day);
        String formattedHour = hour < 10 ? "0" + String.valueOf(hour) : String.valueOf(hour);
        String formattedMin = min < 10 ? "0" + String.valueOf(min) : String.valueOf(min);
        String date = String.valueOf(year) + "/" + formattedMonth + "/" + formattedDay;
        String time = formattedHour + ":" + formattedMin;
        order.outDate = date;
        order.outTime = time;
        order.message = "您已訂票完成，請於" + date + " " + time + " 前至車站或三大超商，付費取票，提醒您！ 此票券僅保留一小時！！";
    }
}
