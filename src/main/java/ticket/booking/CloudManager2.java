/*
 * Books bus tickets by driving a server-rendered web form through chained Volley requests,
 * carrying each page's __VIEWSTATE value in order.formData into the next POST. sendUserData opens
 * the session with a GET and chains to sendCustomerInfo, sendTime and sendStation, which reports
 * the parsed timetables; sendBusChoice leads to selectBus for seat maps, and selectSeat leads to
 * selectTicket and then one of two payment confirmations. Each step sets order.status and notifies
 * listener before queuing, and its handler maps the page's message text to a BookingStatus,
 * chaining on Done and reporting anything else. Steps share the BookingOrder, the singleton's
 * listener and payWay, and the static request queue.
 */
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.TextNode;
import org.jsoup.nodes.Element;

import org.jsoup.select.Elements;

import com.android.volley.toolbox.StringRequest;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton reached through getInstance. The BookingOrder passed into each step is the only
 * per-booking state; every step mutates it in place and hands the same object to
 * listener.onResult, so callers read progress and results from it rather than from return values.
 */
public class CloudManager2 extends BaseRequestHelper {
    /**
     * Created lazily on the first getInstance call and then reused, so the Context given on that
     * first call is the one the HttpClientManager is built from.
     */
    private static CloudManager2 instance = null;

    /**
     * Written in selectTicket's handler from the markup of the pay-at-station button and read
     * right after to choose the confirmation request. It lives on the singleton, so it is cleared
     * before each order's button is inspected.
     */
    private PayMethod payWay;

    /**
     * Assigned only in the constructor, which runs once. Every step adds its request to this
     * object's requestQueue, and cancelPendingRequests clears that same queue.
     */
    private static HttpClientManager httpClientManager;
    /**
     * Receives the order every time its status changes: once when a step starts and once when a
     * chain ends or fails. When null, no notifications are sent but the request chain still runs
     * and still fills the order.
     */
    public ResultCallback listener;

    /* private helper methods */
    private Map<String, String> buildHeaders() {
        // Every request in this class returns this map from getHeaders, so all steps send the same
        // User-Agent; userAgent is not declared in this class.
        Map<String, String> params = new HashMap<>();
        params.put("User-Agent", userAgent);
        return params;
    }

    /**
     * The prefix picks the seat panel: 1 for three-row and 2 for four-row buses, A for the
     * outbound leg and B for the return leg. The switch has no default, so any other bus type
     * yields null.
     */
    private String getSeatCheckboxName(BookingOrder order, boolean isReturn) {
        String ckb = null;

        switch (order.busType) {
            case kBusTypeThreeRow:
                ckb = isReturn ? "ctl00$ContentPlaceHolder1$ckb1B" : "ctl00$ContentPlaceHolder1$ckb1A";
                break;
            case kBusTypeFourRow:
                ckb = isReturn ? "ctl00$ContentPlaceHolder1$ckb2B" : "ctl00$ContentPlaceHolder1$ckb2A";
                break;
        }

        return ckb;
    }

    /**
     * Each selected seat becomes one checked checkbox whose field name is the prefix followed by
     * the seat label. For example, prefix ctl00$ContentPlaceHolder1$ckb1A and seat "12" give the
     * key ctl00$ContentPlaceHolder1$ckb1A12 with value "on". Outbound uses departSeats and return
     * uses returnSeatsSelected; an empty list gives an empty map.
     */
    private HashMap buildCheckboxParams(BookingOrder order, String name, boolean isReturn) {
        HashMap<String, String> param = new HashMap<>();

        if (isReturn) {
            for (int i = 0; i < order.returnSeatsSelected.size(); i++) {
                param.put(name + order.returnSeatsSelected.get(i), "on");
            }
        } else {
            for (int i = 0; i < order.departSeats.size(); i++) {
                param.put(name + order.departSeats.get(i), "on");
            }
        }

        return param;
    }

    /**
     * Fills one ticket-type dropdown per seat from the order's passenger counts. The counts are
     * copied into locals and decremented here, so order.ticketCount itself is left unchanged.
     */
    private HashMap buildTicketTypeParams(BookingOrder order, boolean isReturn) {
        TicketCount count = order.ticketCount;
        int total = count.kBusTotal;
        int full = count.adultCount;
        int half = count.childCount;
        int disabled = count.disabledCount;
        int elderly = count.elderlyCount;
        String firstTicketTypeName;
        String secondTicketTypeName;
        String thirdTicketTypeName;
        String fourthTicketTypeName;

        // Round-trip forms carry separate dropdown sets, A for outbound and B for return; the
        // one-way form uses names with no letter.
        if (order.isRoundTrip) {
            if (isReturn) {
                firstTicketTypeName = "ctl00$ContentPlaceHolder1$ddlBTicketType_ID1";
                secondTicketTypeName = "ctl00$ContentPlaceHolder1$ddlBTicketType_ID2";
                thirdTicketTypeName = "ctl00$ContentPlaceHolder1$ddlBTicketType_ID3";
                fourthTicketTypeName = "ctl00$ContentPlaceHolder1$ddlBTicketType_ID4";
            } else {
                firstTicketTypeName = "ctl00$ContentPlaceHolder1$ddlATicketType_ID1";
                secondTicketTypeName = "ctl00$ContentPlaceHolder1$ddlATicketType_ID2";
                thirdTicketTypeName = "ctl00$ContentPlaceHolder1$ddlATicketType_ID3";
                fourthTicketTypeName = "ctl00$ContentPlaceHolder1$ddlATicketType_ID4";
            }
        } else {
            firstTicketTypeName = "ctl00$ContentPlaceHolder1$ddlTicketType_ID1";
            secondTicketTypeName = "ctl00$ContentPlaceHolder1$ddlTicketType_ID2";
            thirdTicketTypeName = "ctl00$ContentPlaceHolder1$ddlTicketType_ID3";
            fourthTicketTypeName = "ctl00$ContentPlaceHolder1$ddlTicketType_ID4";
        }

        // Indexed by seat slot. The form has four slots, so kBusTotal must be at most 4; a larger
        // total would index past this array.
        String[] names = new String[]{
                firstTicketTypeName,
                secondTicketTypeName,
                thirdTicketTypeName,
                fourthTicketTypeName
        };

        HashMap<String, String> param = new HashMap<>();

        // Each ticket slot gets the code of the next ticket kind still left to assign.
        if (total > 0) {
            // Kinds are handed out in a fixed priority: adult "1", child "2", elderly "4",
            // disabled "5". For example, total 3 with one adult and two elderly gives slot 1 "1",
            // slot 2 "4" and slot 3 "4". If the four counts add up to less than total, the
            // remaining slots get no entry.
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
                } else if (disabled > 0) {
                    param.put(names[i], "5");
                    disabled -= 1;
                }
            }
        } else {
            // With a total of zero or less, the first dropdown is still posted, with an empty
            // value.
            param.put(names[0], "");
        }

        return param;
    }

    /**
     * Returns the total-ticket radio field for the leg, or an empty map when kBusTotal is zero or
     * less, so in that case no count is posted at all.
     */
    private HashMap buildTotalCountParams(BookingOrder order, boolean isReturn) {
        HashMap<String, String> countMap = new HashMap<>();
        int total = order.ticketCount.kBusTotal;

        if (total > 0) {
            String name;

            if (order.isRoundTrip) {
                name = isReturn ? "ctl00$ContentPlaceHolder1$rdoBTot_Count" : "ctl00$ContentPlaceHolder1$rdoATot_Count";
            } else {
                name = "ctl00$ContentPlaceHolder1$rblTot_Count";
            }

            countMap.put(name, String.valueOf(total));
        }

        return countMap;
    }

    private void applyRetryPolicy(StringRequest request) {
        // Every step goes through this method, so all requests share the same settings: a timeout of
        // 20 * 1000 = 20000 ms and Volley's default retries and backoff.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(20 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        request.setRetryPolicy(retryPolicy);
    }

    /**
     * Round trips and one-way trips use different form pages. Every step except the two payment
     * confirmations posts here; those post to order.ticketUrl, which selectTicket builds.
     */
    private String getActionUrl(BookingOrder order) {
        String url;

        if (order.isRoundTrip) {
            url = "https://order.kingbus.com.tw/ORD/ORD_M_1520_OrderGoBack.aspx";
        } else {
            url = "https://order.kingbus.com.tw/ORD/ORD_M_1510_OrderGo.aspx";
        }

        return url;
    }

    /**
     * Reads the server's message box, a textarea with this field name. Text is returned only when
     * exactly one such textarea exists and it has a first child node; otherwise the result is "",
     * which toCloudStatus maps to UnknownError.
     */
    private String extractMessage(Document doc) {
        String result = "";
        String selector = "textarea[name=\"ctl00$ContentPlaceHolder1$UsrMsgBox$txtMsg\"]";
        Elements msgElements = doc.select(selector);

        if (msgElements != null && msgElements.size() == 1) {
            Element msgElement = msgElements.get(0);

            if (msgElement != null && msgElement.childNodeSize() > 0) {
                TextNode childElement = (TextNode) msgElement.childNodes().get(0);

                if (childElement != null) {
                    result = childElement.text();
                }
            }
        }

        return result;
    }


    /**
     * Same lookup as the Document overload, but parses the raw HTML first. Handlers call it a
     * second time on failure to fill errorDetail, so the page is parsed again there.
     */
    private String extractMessage(String htmlString) {
        String result = "";
        Document doc = Jsoup.parse(htmlString);
        String selector = "textarea[name=\"ctl00$ContentPlaceHolder1$UsrMsgBox$txtMsg\"]";
        Elements msgElements = doc.select(selector);

        if (msgElements != null && msgElements.size() == 1) {
            Element msgElement = msgElements.get(0);

            if (msgElement != null && msgElement.childNodeSize() > 0) {
                TextNode childElement = (TextNode) msgElement.childNodes().get(0);

                if (childElement != null) {
                    result = childElement.text();
                }
            }
        }

        return result;
    }

    /**
     * Substring tests run top to bottom and the first match wins, so a message holding two known
     * phrases takes the earlier branch. Three phrases map to Done, the value every step treats as
     * go-ahead, and three map to TicketNoneExist. Text matching nothing, including an empty
     * message, becomes UnknownError.
     */
    private BookingStatus toCloudStatus(String msg) {
        BookingStatus status;

        if (msg.contains("查無資料")) {
            status = BookingStatus.CloudManagerStatusDone;
        } else if (msg.contains("取消訂單成功")) {
            status = BookingStatus.CloudManagerStatusDidCancelOrder;
        } else if (msg.contains("座位號已售出")) {
            status = BookingStatus.CloudManagerStatusSeatSoldOut;
        } else if (msg.contains("主機忙線中，訂單未完成取消，請稍待再試")) {
            status = BookingStatus.CloudManagerStatusTicketNoneExist;
        } else if (msg.contains("無此訂票紀錄或訂單已結案")) {
            status = BookingStatus.CloudManagerStatusTicketNoneExist;
        } else if (msg.contains("此身分證號查無未結案之訂票資訊")) {
            status = BookingStatus.CloudManagerStatusTicketNoneExist;
        } else if (msg.contains("請點選座位") || msg.contains("尚未選取訂票張數")) {
            status = BookingStatus.CloudManagerStatusSeatSelecteIncomplete;
        } else if (msg.contains("最多可訂3次")) {
            status = BookingStatus.CloudManagerStatusMeetMaxBookingLimit;
        } else if (msg.contains("不可早於現在時間")) {
            status = BookingStatus.CloudManagerStatusSelectedTimeCanNotEarlierThanNow;
        } else if (msg.contains("不可早於發車前2小時")) {
            status = BookingStatus.CloudManagerStatusSelectedTimeShouldLater;
        } else if (msg.contains("不可早於(或等於)去程-乘車時間")) {
            status = BookingStatus.CloudManagerStatusSelectedInboundEarlierThanOutbound;
        } else if (msg.contains("此訂單,付款作業輸入中")) {
            status = BookingStatus.CloudManagerStatusPaymentStillUnderProcessingError;
        } else if (msg.contains("您已訂票完成")) {
            status = BookingStatus.CloudManagerStatusDone;
        } else if (msg.contains("您選擇的[去程-車種]與[回程-車種]必須相同")) {
            status = BookingStatus.CloudManagerStatusRoundTripBusTypeMustSameError;
        } else if (msg.contains("本訂單，請於")) {
            status = BookingStatus.CloudManagerStatusDone;
        } else if (msg.contains("您有尚未取票的訂票次數,最多可訂 3 次,請取票後再訂票")) {
            status = BookingStatus.CloudManagerStatusMeetMaxBookingLimit;
        } else {
            status = BookingStatus.CloudManagerStatusUnknownError;
        }

        return status;
    }


    /* Network error handler */
    private void handleError(VolleyError error, BookingOrder order) {
        // Every failure notifies listener with one of three statuses. Network and no-connection
        // errors give NetworkError, auth failures give AuthorFailError, and everything else, such
        // as timeouts or server error codes, gives UnknownError. errorDetail is not set on this
        // path.
        if (error instanceof NetworkError || error instanceof NoConnectionError) {
            order.status = BookingStatus.CloudManagerStatusNetworkError;

            if (listener != null) {
                listener.onResult(order);
            }
        } else if (error instanceof AuthFailureError) {
            order.status = BookingStatus.CloudManagerStatusAuthorFailError;

            if (listener != null) {
                listener.onResult(order);
            }
        } else {
            order.status = BookingStatus.CloudManagerStatusUnknownError;

            if (listener != null) {
                listener.onResult(order);
            }
        }
    }

    /* View updating methods */
    public void updateViewState(BookingOrder order, String htmlString) {
        // Stores the page's __VIEWSTATE value in order.formData, where the next step's getParams
        // reads it. Each handler calls this before chaining, since posting a previous page's value
        // would send the server stale form state.
        order.formData.put("__VIEWSTATE", RegexUtils.findLastGroup(htmlString, "id=\"(?:__VIEWSTATE)\".*value=\"(.*)\"", 1));
    }


    /* Parse methods */
    private BookingOrder parseRoute(Document doc, BookingOrder order, boolean isReturn) {
        // Reads the route label of the chosen leg from span B or span A. If the span is missing,
        // the route becomes the empty string.
        if (isReturn) {
            order.returnRoute = doc.select("span[id=\"ctl00_ContentPlaceHolder1_lblBRoute\"]").text();
        } else {
            order.outboundRoute = doc.select("span[id=\"ctl00_ContentPlaceHolder1_lblARoute\"]").text();
        }

        return order;
    }

    /**
     * Turns a timetable grid into schedules: rows are gathered, the header row is dropped, each
     * row's cell texts are collected, and cells 2 to 6 fill date, time, stop, vacancy and bus
     * type. A table with only a header gives an empty list, and a row with fewer cells leaves the
     * missing fields unset.
     */
    private ArrayList<BusSchedule> parseBusList(Document doc, String selector) {
        Elements tableElements = doc.select(selector).select("tr");
        ArrayList<BusSchedule> results = new ArrayList<>();

        // Without this check, removing the header row from an empty list would throw.
        if (tableElements.size() != 0) {
            ArrayList<Elements> trElements = new ArrayList<>();

            // Append rows to trElements array.
            for (int i = 0; i < tableElements.size(); i++) {
                // eq(i) wraps the single row as its own Elements, so the later select("td") reads
                // cells from that row only.
                trElements.add(tableElements.eq(i));
            }

            // Remove title row.
            trElements.remove(0);

            ArrayList<Elements> tdElementsList = new ArrayList<>();

            // Get cols in each row.
            for (int i = 0; i < trElements.size(); i++) {
                Elements subTrElement = trElements.get(i);
                Elements tdElements = subTrElement.select("td");
                tdElementsList.add(tdElements);
            }

            ArrayList<ArrayList<String>> busElementsList = new ArrayList<>();

            for (int i = 0; i < tdElementsList.size(); i++) {
                Elements tdElements = tdElementsList.get(i);
                ArrayList<String> subElement = new ArrayList<>();

                for (int j = 0; j < tdElements.size(); j++) {
                    subElement.add(tdElements.eq(j).text());
                }

                busElementsList.add(subElement);
            }

            // Build one bus schedule from each row of the timetable.
            for (int i = 0; i < busElementsList.size(); i++) {
                ArrayList<String> busElements = busElementsList.get(i);
                BusSchedule sche = new BusSchedule();

                for (int j = 0; j < busElements.size(); j++) {
                    // Cells 0 and 1 are read but not stored.
                    switch (j) {
                        case 0:
                            break;
                        case 1:
                            break;
                        case 2:
                            sche.date = busElements.get(j);
                            break;
                        case 3:
                            sche.time = busElements.get(j);
                            break;
                        case 4:
                            sche.stopStation = busElements.get(j);
                            break;
                        case 5:
                            sche.vacancy = busElements.get(j);
                            break;
                        case 6:
                            // Only the exact text 國光號, ignoring case, counts as three-row; any
                            // other text, including an empty cell, becomes four-row.
                            sche.busType = busElements.get(j).equalsIgnoreCase("國光號") ? BusType.kBusTypeThreeRow : BusType.kBusTypeFourRow;
                            break;
                    }
                }

                String busTypeLabel;

                // Chooses the label from the parsed busType, so any value other than three-row,
                // including a row with no seventh cell, gets the second label.
                if (sche.busType == BusType.kBusTypeThreeRow) {
                    busTypeLabel = "（國光號）\n";
                } else {
                    busTypeLabel = "（中興號）\n";
                }

                // The label line is put in front of the stop text; for a stop "X" the result is
                // the label, a newline, then "X".
                sche.stopStation = busTypeLabel + sche.stopStation;
                results.add(sche);
            }
        }

        return results;
    }


    private BookingOrder parseAddress(Document doc, BookingOrder order) {
        // Station address from the confirmation page; the empty string when the span is absent.
        order.station = doc.select("span[id=\"ctl00_ContentPlaceHolder1_lblStep6Address\"]").text();

        return order;
    }


    private BookingOrder parseConfirmMessage(Document doc, BookingOrder order) {
        // Splits the confirmation sentence. The first pattern is greedy, so the message keeps
        // everything before the last full-width comma. The date group starts at the first digit
        // and stops before the next whitespace, and the time group runs on to the last digit: for
        // "at 1/2 3:4 ok" the date is "1/2" and the time is "3:4". These overwrite any expiration
        // fields set earlier.
        String msg = doc.select("span[id=\"ctl00_ContentPlaceHolder1_lblStep6Message\"]").text();
        String msgWithoutLocation = RegexUtils.findLastGroup(msg, "(.*)，", 1);
        String date = RegexUtils.findLastGroup(msg, "([0-9].*?)\\s(.*[0-9])", 1);
        String time = RegexUtils.findLastGroup(msg, "([0-9].*?)\\s(.*[0-9])", 2);

        order.expirationDate = date;
        order.expirationTime = time;
        order.message = msgWithoutLocation;

        return order;
    }

    private BookingOrder parseOutTime(Document doc, BookingOrder order, boolean isReturn) {
        String rawText;

        if (isReturn) {
            rawText = doc.select("span[id=\"ctl00_ContentPlaceHolder1_lblBOutDT\"]").text();
            // The raw span text is kept even when it cannot be split into a date and a time below.
            order.returnDateText = rawText;
        } else {
            rawText = doc.select("span[id=\"ctl00_ContentPlaceHolder1_lblAOutDT\"]").text();
            order.departureDateText = rawText;
        }

        // Expects a date token of at least 10 characters, a space, then the time. Anything after
        // the first 10 characters of the date token is dropped. Text without a space, as on a page
        // without the span, sets neither.
        String[] datetime = rawText.split(" ");
        if (datetime.length < 2) return order;
        String date = datetime[0].substring(0, 10);
        String time = datetime[1];

        if (isReturn) {
            order.returnDate = date;
            order.returnTime = time;
        } else {
            order.departDate = date;
            order.departTime = time;
        }

        return order;
    }


    /**
     * Reads up to four ticket-type and seat-number spans, numbered 1 to 4, for one leg. Empty
     * spans are skipped, so the two lists may differ in length and their indexes need not match:
     * if slot 2 is empty, slot 3 moves to index 1.
     */
    private BookingOrder parseSeatNumbers(Document doc, BookingOrder order, boolean isReturn) {
        String[] ticketTypeSelectors = null;
        String[] seatNoSelectors = null;

        // Return spans (B) are read only on the return pass of a round trip; a return call on a
        // one-way order reads the A spans but still writes to the return fields.
        if (order.isRoundTrip && isReturn) {
            ticketTypeSelectors = buildSelectors("span[id=\"ctl00_ContentPlaceHolder1_lblBTicketType_N", 4);
            seatNoSelectors = buildSelectors("span[id=\"ctl00_ContentPlaceHolder1_lblBSeat_no", 4);
        } else {
            ticketTypeSelectors = buildSelectors("span[id=\"ctl00_ContentPlaceHolder1_lblATicketType_N", 4);
            seatNoSelectors = buildSelectors("span[id=\"ctl00_ContentPlaceHolder1_lblASeat_no", 4);
        }

        ArrayList<String> ticketTypes = new ArrayList<>();
        ArrayList<String> seatNos = new ArrayList<>();

        Elements ticketTypeElements;
        Elements seatNoElements;

        for (int i = 0; i < 4; i++) {
            ticketTypeElements = doc.select(ticketTypeSelectors[i]);
            seatNoElements = doc.select(seatNoSelectors[i]);

            if (!ticketTypeElements.text().equalsIgnoreCase("")) {
                ticketTypes.add(ticketTypeElements.text());
            }

            if (!seatNoElements.text().equalsIgnoreCase("")) {
                seatNos.add(seatNoElements.text());
            }
        }

        if (isReturn) {
            order.seatTypesReturn = ticketTypes;
            order.seatNumbersReturn = seatNos;
        } else {
            order.seatTypesOutbound = ticketTypes;
            order.seatNumbersOutbound = seatNos;
        }

        return order;
    }

    private BookingOrder parseOrderNo(Document doc, BookingOrder order) {
        String orderNo = doc.select("span[id=\"ctl00_ContentPlaceHolder1_lblOrder_No\"]").text();
        order.orderId = orderNo;

        return order;
    }

    /**
     * Completes attribute selectors whose prefix leaves the quote and bracket open. For example,
     * prefix span[id="..._lblASeat_no with size 4 gives four selectors ending in 1"] through 4"].
     */
    private String[] buildSelectors(String substring, int size) {
        String[] selectors = new String[size];

        for (int i = 0; i < size; i++) {
            selectors[i] = substring + String.valueOf(i + 1) + "\"]";
        }

        return selectors;
    }

    private BookingOrder parseOrderAmount(Document doc, BookingOrder order) {
        // Total fare as shown on the page, kept as text; the empty string when the span is
        // missing.
        order.totalFare = doc.select("span[id=\"ctl00_ContentPlaceHolder1_lblOrder_Amt\"]").text();

        return order;
    }

    /**
     * Reads one seat panel chosen by bus type (1 three-row, 2 four-row) and leg (A, B or none for
     * one-way). Every label in the panel counts as a seat, labels inside a span with a disabled
     * attribute count as booked, and available seats are the rest. For example, labels 1, 2 and 3
     * with 2 disabled give seats [1,2,3], booked [2] and available [1,3].
     */
    private BookingOrder parseSeats(Document doc, BookingOrder order, BusType busType, boolean isReturn) {
        String seatsSelector;

        if (busType == BusType.kBusTypeThreeRow) {
            if (order.isRoundTrip) {
                if (isReturn) {
                    seatsSelector = "div[id=\"ctl00_ContentPlaceHolder1_pnlBSeat1\"]";
                } else {
                    seatsSelector = "div[id=\"ctl00_ContentPlaceHolder1_pnlASeat1\"]";
                }
            } else {
                seatsSelector = "div[id=\"ctl00_ContentPlaceHolder1_pnlSeat1\"]";
            }
        } else {
            if (order.isRoundTrip) {
                if (isReturn) {
                    seatsSelector = "div[id=\"ctl00_ContentPlaceHolder1_pnlBSeat2\"]";
                } else {
                    seatsSelector = "div[id=\"ctl00_ContentPlaceHolder1_pnlASeat2\"]";
                }
            } else {
                seatsSelector = "div[id=\"ctl00_ContentPlaceHolder1_pnlSeat2\"]";
            }
        }

        Elements divElements = doc.select(seatsSelector);
        // all seats.
        Elements leftSeatsElements = divElements.select("label");
        Elements occSeatsElements = divElements.select("span[disabled] > label");
        ArrayList<String> leftSeats = new ArrayList<>();

        for (Element element : leftSeatsElements) {
            leftSeats.add(element.text());
        }

        ArrayList<String> occSeats = new ArrayList<>();

        for (Element element : occSeatsElements) {
            occSeats.add(element.text());
        }

        ArrayList<String> totalSeats;
        ArrayList<String> availableSeats;

        // Cloned before booked seats are removed, so seats keeps the full list.
        totalSeats = (ArrayList<String>) leftSeats.clone();

        for (int i = 0; i < occSeats.size(); i++) {
            // remove(Object) drops the first equal label only, so a booked label appearing twice
            // in the panel is removed once.
            leftSeats.remove(occSeats.get(i));
        }

        availableSeats = (ArrayList<String>) leftSeats.clone();

        SeatMap seatMap;

        // The return map is used only on the return pass of a round trip. All other calls write to
        // seatMap.
        if (order.isRoundTrip && isReturn) {
            seatMap = order.returnSeatMap;
        } else {
            seatMap = order.seatMap;
        }

        // The target map must already exist on the order; this method fills its three lists and
        // does not create it.
        seatMap.availableSeats = availableSeats;
        seatMap.seats = totalSeats;
        seatMap.bookedSeats = occSeats;

        return order;
    }


    /**
     * Lazy creation; later calls return the same object and ignore their Context argument.
     */
    public static CloudManager2 getInstance(Context context) {
        if (instance == null) {
            instance = new CloudManager2(context);
        }
        return instance;
    }

    private CloudManager2(Context context) {
        super(context);
        // The static manager is set only here, which runs once because the constructor is private
        // and getInstance creates a single instance.
        httpClientManager = HttpClientManager.getInstance(context);
    }

    /**
     * Entry point of a booking. A GET loads the first form page; the handler stores its view state
     * and moves on to sendCustomerInfo only when the page's message maps to Done. Any other status
     * ends the chain and is reported.
     */
    public void sendUserData(final BookingOrder order) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API level 24 and up the manager's SSL setup runs before the first request.
            httpClientManager.initSslStack();
        }

        // Installs a fresh process-wide cookie store, so cookies from an earlier booking run are
        // not sent and the new session starts empty.
        CookieHandler.setDefault(new CookieManager());

        String url = getActionUrl(order);
        // The status is set and reported before the request is queued, so listeners learn of the
        // step before any network result.
        order.status = BookingStatus.CloudManagerStatusSendUserData;

        if (listener != null) {
            listener.onResult(order);
        }

        StringRequest fReq = new StringRequest(
                Request.Method.GET, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                updateViewState(order, response);
                BookingStatus status = toCloudStatus(extractMessage(response));

                if (status == BookingStatus.CloudManagerStatusDone) {
                    sendCustomerInfo(order);
                } else {
                    order.status = status;

                    if (status == BookingStatus.CloudManagerStatusUnknownError) {
                        // errorDetail holds the raw message text only for UnknownError; it may be
                        // "" when the page had no message box.
                        order.errorDetail = extractMessage(response);
                    }

                    if (listener != null) {
                        listener.onResult(order);
                    }
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleError(error, order);
                    }
                }) {
            @Override
            public Map getHeaders() {
                return buildHeaders();
            }
        };

        applyRetryPolicy(fReq);
        httpClientManager.requestQueue.add(fReq);
    }

    /**
     * Posts the customer ID and phone number through the step-1 button. The status reported at the
     * start is SelectTime; on a Done message the chain moves on to sendTime.
     */
    public void sendCustomerInfo(final BookingOrder order) {
        String url = getActionUrl(order);
        order.status = BookingStatus.CloudManagerStatusSelectTime;

        if (listener != null) {
            listener.onResult(order);
        }

        StringRequest fReq = new StringRequest(Request.Method.POST, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                updateViewState(order, response);
                BookingStatus status = toCloudStatus(extractMessage(response));

                if (status == BookingStatus.CloudManagerStatusDone) {
                    sendTime(order);
                } else {
                    order.status = status;

                    if (status == BookingStatus.CloudManagerStatusUnknownError) {
                        order.errorDetail = extractMessage(response);
                    }

                    if (listener != null) {
                        listener.onResult(order);
                    }
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleError(error, order);
                    }
                }) {
            @Override
            public Map getHeaders() {
                return buildHeaders();
            }

            @Override
            protected Map getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("__EVENTARGUMENT", "");
                // In ASP.NET postbacks __EVENTTARGET names the control that raised the event, so
                // the server treats this POST as a press of the step-1 OK button.
                params.put("__EVENTTARGET", "ctl00$ContentPlaceHolder1$btnStep1_OK");
                params.put("__VIEWSTATE", order.formData.get("__VIEWSTATE"));
                params.put("ctl00$ContentPlaceHolder1$txtCustomer_ID", order.details.userId);
                params.put("ctl00$ContentPlaceHolder1$txtPhone", order.details.userMobile);

                return params;
            }
        };

        applyRetryPolicy(fReq);
        httpClientManager.requestQueue.add(fReq);
    }

    /**
     * Posts the station pair and the chosen trip times through the step-2 button. It ends the
     * automatic chain: on Done it reports Done with the parsed timetables, leaving bus choice to
     * the caller.
     */
    public void sendStation(final BookingOrder order) {
        String url = getActionUrl(order);
        order.status = BookingStatus.CloudManagerStatusSendStation;

        if (listener != null) {
            listener.onResult(order);
        }

        StringRequest fReq = new StringRequest(Request.Method.POST, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                updateViewState(order, response);
                Document doc = Jsoup.parse(response);

                if (order.isRoundTrip) {
                    // Timetables are parsed before the status check, so these lists are replaced
                    // even when the message reports an error. One-way orders leave returnSchedules
                    // untouched.
                    order.departSchedules = parseBusList(doc, "table[id=\"ctl00_ContentPlaceHolder1_grdAList\"]");
                    order.returnSchedules = parseBusList(doc, "table[id=\"ctl00_ContentPlaceHolder1_grdBList\"]");
                } else {
                    order.departSchedules = parseBusList(doc, "table[id=\"ctl00_ContentPlaceHolder1_grdList\"]");
                }

                // Get current status, if it is successful.
                BookingStatus status = toCloudStatus(extractMessage(doc));

                if (status == BookingStatus.CloudManagerStatusDone) {
                    order.status = BookingStatus.CloudManagerStatusDone;
                    if (listener != null) {
                        listener.onResult(order);
                    }
                } else {
                    order.status = status;

                    if (status == BookingStatus.CloudManagerStatusUnknownError) {
                        order.errorDetail = extractMessage(response);
                    }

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
                return buildHeaders();
            }

            @Override
            protected Map getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("__EVENTARGUMENT", "");
                params.put("__EVENTTARGET", "ctl00$ContentPlaceHolder1$btnStep2_OK");
                // View state comes from sendTime's response, which updateViewState stored just
                // before this step was queued.
                params.put("__VIEWSTATE", order.formData.get("__VIEWSTATE"));
                params.put("ctl00$ContentPlaceHolder1$ddlStation_ID_From", order.kRoute.fromStationCode);
                params.put("ctl00$ContentPlaceHolder1$ddlStation_ID_To", order.kRoute.toStationCode);

                // One-way and round-trip forms use different field names. Only the set matching
                // order.isRoundTrip is sent.
                if (!order.isRoundTrip) {
                    params.put("ctl00$ContentPlaceHolder1$txtOut_Dt", order.tripInfo.date);
                    params.put("ctl00$ContentPlaceHolder1$ddlHour", order.tripInfo.hour);
                    params.put("ctl00$ContentPlaceHolder1$ddlMinute", order.tripInfo.minute);
                }

                if (order.isRoundTrip) {
                    params.put("ctl00$ContentPlaceHolder1$txtAOut_Dt", order.tripInfo.date);
                    params.put("ctl00$ContentPlaceHolder1$ddlAHour", order.tripInfo.hour);
                    params.put("ctl00$ContentPlaceHolder1$ddlAMinute", order.tripInfo.minute);
                    params.put("ctl00$ContentPlaceHolder1$txtBOut_Dt", order.returnTrip.date);
                    params.put("ctl00$ContentPlaceHolder1$ddlBHour", order.returnTrip.hour);
                    params.put("ctl00$ContentPlaceHolder1$ddlBMinute", order.returnTrip.minute);
                }

                return params;
            }
        };

        applyRetryPolicy(fReq);
        httpClientManager.requestQueue.add(fReq);
    }

    /**
     * Posts the station pair with the from-station dropdown as the event target. On Done it chains
     * to sendStation, so the order is customer info, then this, then the timed search.
     */
    public void sendTime(final BookingOrder order) {
        String url = getActionUrl(order);
        order.status = BookingStatus.CloudManagerStatusSendTime;

        if (listener != null) {
            listener.onResult(order);
        }

        StringRequest fReq = new StringRequest(Request.Method.POST, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                updateViewState(order, response);
                BookingStatus status = toCloudStatus(extractMessage(response));

                if (status == BookingStatus.CloudManagerStatusDone) {
                    sendStation(order);
                } else {
                    order.status = status;

                    if (status == BookingStatus.CloudManagerStatusUnknownError) {
                        order.errorDetail = extractMessage(response);
                    }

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
                return buildHeaders();
            }

            @Override
            protected Map getParams() {
                HashMap<String, String> params = new HashMap<>();
                // The event target is the dropdown itself, not a button, so the server handles the
                // POST as that dropdown's change event.
                params.put("__EVENTTARGET", "ctl00$ContentPlaceHolder1$ddlStation_ID_From");
                params.put("__EVENTARGUMENT", "");
                params.put("__VIEWSTATE", order.formData.get("__VIEWSTATE"));
                params.put("ctl00$ContentPlaceHolder1$ddlStation_ID_From", order.kRoute.fromStationCode);
                params.put("ctl00$ContentPlaceHolder1$ddlStation_ID_To", order.kRoute.toStationCode);

                return params;
            }
        };

        applyRetryPolicy(fReq);
        httpClientManager.requestQueue.add(fReq);
    }

    /**
     * Presses the step-3 OK button and, on Done, reads the seat map or maps for the order's bus
     * type. The two switch cases differ only in the BusType passed to parseSeats.
     */
    public void selectBus(final BookingOrder order) {
        String url = getActionUrl(order);
        order.status = BookingStatus.CloudManagerStatusSelectBus;

        if (listener != null) {
            listener.onResult(order);
        }

        StringRequest fReq = new StringRequest(Request.Method.POST, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                updateViewState(order, response);
                Document doc = Jsoup.parse(response);
                BookingStatus status;

                switch (order.busType) {
                    case kBusTypeThreeRow:
                        status = toCloudStatus(extractMessage(doc));

                        if (status == BookingStatus.CloudManagerStatusDone) {
                            if (order.isRoundTrip) {
                                // Outbound is parsed first, then return; each call writes to its
                                // own SeatMap, so neither overwrites the other.
                                parseSeats(doc, order, BusType.kBusTypeThreeRow, false);
                                parseSeats(doc, order, BusType.kBusTypeThreeRow, true);
                            } else {
                                parseSeats(doc, order, BusType.kBusTypeThreeRow, false);
                            }

                            order.status = BookingStatus.CloudManagerStatusDone;
                            if (listener != null) {
                                listener.onResult(order);
                            }
                        } else {
                            order.status = status;

                            if (status == BookingStatus.CloudManagerStatusUnknownError) {
                                order.errorDetail = extractMessage(response);
                            }

                            if (listener != null) {
                                listener.onResult(order);
                            }
                        }

                        break;
                    case kBusTypeFourRow:
                        status = toCloudStatus(extractMessage(doc));

                        if (status == BookingStatus.CloudManagerStatusDone) {
                            if (order.isRoundTrip) {
                                parseSeats(doc, order, BusType.kBusTypeFourRow, false);
                                parseSeats(doc, order, BusType.kBusTypeFourRow, true);
                            } else {
                                parseSeats(doc, order, BusType.kBusTypeFourRow, false);
                            }

                            order.status = BookingStatus.CloudManagerStatusDone;
                            if (listener != null) {
                                listener.onResult(order);
                            }
                        } else {
                            order.status = status;

                            if (status == BookingStatus.CloudManagerStatusUnknownError) {
                                order.errorDetail = extractMessage(response);
                            }

                            if (listener != null) {
                                listener.onResult(order);
                            }
                        }

                        break;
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
                return buildHeaders();
            }

            @Override
            protected Map getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("__EVENTARGUMENT", "");
                params.put("__EVENTTARGET", "");
                params.put("__VIEWSTATE", order.formData.get("__VIEWSTATE"));
                params.put("ctl00$ContentPlaceHolder1$btnStep3_OK", "確定");

                return params;
            }
        };

        applyRetryPolicy(fReq);
        httpClientManager.requestQueue.add(fReq);
    }


    /**
     * Selects a timetable row by posting the grid as the event target and "Select$" plus the row
     * index as its argument. On a round trip the outbound pass chains to a return pass of this
     * same method; the last pass goes on to selectBus.
     */
    public void sendBusChoice(final BookingOrder order, boolean isReturn) {
        String url = getActionUrl(order);
        order.status = BookingStatus.CloudManagerStatusSendData;

        if (listener != null) {
            listener.onResult(order);
        }

        StringRequest fReq = new StringRequest(Request.Method.POST, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                updateViewState(order, response);
                BookingStatus status = toCloudStatus(extractMessage(response));

                if (status == BookingStatus.CloudManagerStatusDone) {
                    if (order.isRoundTrip && !isReturn) {
                        sendBusChoice(order, true);
                    } else {
                        selectBus(order);
                    }
                } else {
                    order.status = status;

                    if (status == BookingStatus.CloudManagerStatusUnknownError) {
                        order.errorDetail = extractMessage(response);
                    }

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
                return buildHeaders();
            }

            @Override
            protected Map getParams() {
                HashMap<String, String> params = new HashMap<>();
                // Chosen below from the trip kind and leg: grid A or B for round trips, the
                // unlettered grid for one-way.
                String parameterTarget;
                // The argument is the row index in the server's grid. For example, index 2 gives
                // "Select$2". The return trip replaces it with returnSchedule.listIndex.
                String parameterArgument = "Select$" + order.schedule.listIndex;

                if (order.isRoundTrip) {
                    if (isReturn) {
                        parameterTarget = "ctl00$ContentPlaceHolder1$grdBList";
                        parameterArgument = "Select$" + order.returnSchedule.listIndex;
                    } else {
                        parameterTarget = "ctl00$ContentPlaceHolder1$grdAList";
                    }
                } else {
                    parameterTarget = "ctl00$ContentPlaceHolder1$grdList";
                }

                params.put("__EVENTTARGET", parameterTarget);
                params.put("__EVENTARGUMENT", parameterArgument);
                params.put("__VIEWSTATE", order.formData.get("__VIEWSTATE"));

                return params;
            }
        };

        applyRetryPolicy(fReq);
        httpClientManager.requestQueue.add(fReq);
    }

    /**
     * Posts the step-3 OK button with the chosen seats as checked boxes. On Done the outbound pass
     * chains to a return pass, and the return pass chains to selectTicket with isReturn false.
     */
    public void selectSeat(final BookingOrder order, boolean isReturn) {
        String url = getActionUrl(order);
        order.status = BookingStatus.CloudManagerStatusSelectSeat;

        if (listener != null) {
            listener.onResult(order);
        }

        StringRequest fReq = new StringRequest(Request.Method.POST, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                updateViewState(order, response);
                BookingStatus status = toCloudStatus(extractMessage(response));

                if (status == BookingStatus.CloudManagerStatusDone) {
                    // The outbound call always goes on to a second call with isReturn set, even
                    // for one-way orders. That second call posts only the outbound seats, because
                    // the B seats are added only when isRoundTrip is true.
                    if (isReturn) {
                        selectTicket(order, false);
                    } else {
                        selectSeat(order, true);
                    }

                } else {
                    order.status = status;

                    if (status == BookingStatus.CloudManagerStatusUnknownError) {
                        order.errorDetail = extractMessage(response);
                    }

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
                return buildHeaders();
            }

            @Override
            protected Map getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("__EVENTARGUMENT", "");
                params.put("__EVENTTARGET", "");
                params.put("__VIEWSTATE", order.formData.get("__VIEWSTATE"));
                params.put("ctl00$ContentPlaceHolder1$btnStep3_OK", "確定");
                // Outbound seats go in every pass; the return checkboxes use B-panel names, so
                // adding them never replaces an outbound key.
                params.putAll(buildCheckboxParams(order, getSeatCheckboxName(order, false), false));

                if (order.isRoundTrip && isReturn) {
                    params.putAll(buildCheckboxParams(order, getSeatCheckboxName(order, true), true));
                }

                return params;
            }
        };

        applyRetryPolicy(fReq);
        httpClientManager.requestQueue.add(fReq);
    }

    /**
     * Posts the step-4 form with the terms box checked, ticket counts, ticket kinds and seats. The
     * final pass looks for an order ID in the response, picks the payment route from the
     * pay-at-station button, and hands over to the matching confirmation request with the order
     * fields already filled.
     */
    public void selectTicket(final BookingOrder order, boolean isReturn) {
        String url = getActionUrl(order);
        order.status = BookingStatus.CloudManagerStatusSelectTicket;

        if (listener != null) {
            listener.onResult(order);
        }

        StringRequest fReq = new StringRequest(Request.Method.POST, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                BookingStatus status;
                updateViewState(order, response);

                // Repeat this step for the return trip.
                if (order.isRoundTrip && !isReturn) {
                    selectTicket(order, true);
                } else {
                    // A response with "Order_ID" is taken as the order page; without it the mapped
                    // status is reported and the method returns, and errorDetail is not filled on
                    // that path.
                    if (response.contains("Order_ID")) {
                        // Parse order ID
                        String orderID = RegexUtils.findLastGroup(response, "Order_ID(.*?)\"", 1);
                        // The capture runs from after "Order_ID" up to the next double quote, so
                        // it keeps what follows, such as "=". For example, markup holding
                        // Order_ID=123" gives orderID "=123" and a URL ending in ?Order_ID=123.
                        order.ticketUrl = "https://order.kingbus.com.tw/ORD/ORD_M_1570_Pay.aspx?Order_ID" + orderID;

                        // To determine whether the payment button is pay-at-station button (ENABLED) or pay-by-credit-card button (DISABLED).
                        String payment = RegexUtils.findLastGroup(response, "ctl00\\$ContentPlaceHolder1\\$btnPayAtStation(.*\\/>)", 1);

                        payWay = null; // this order's button alone tells how it is paid
                        if (!payment.equals("")) {
                            if (payment.contains("onclick")) { // Pay-At-Station
                                payWay = PayMethod.KBusPayWayPayAtStationAndStore;
                            } else if (payment.contains("disabled=\"disabled\"")) { // Pay-By-Credit-Card
                                payWay = PayMethod.KBusPayWayPayByCreditCard;
                            }
                        }

                        status = toCloudStatus(extractMessage(response));
                        if (status == BookingStatus.CloudManagerStatusDone && payWay == null) {
                            status = BookingStatus.CloudManagerStatusUnknownError; // no way to pay it
                        }
                    } else {
                        status = toCloudStatus(extractMessage(response));
                        order.status = status;

                        if (listener != null) {
                            listener.onResult(order);
                        }

                        return;
                    }

                    // Reaching here with Done means payWay was set, because a Done status with no
                    // payment button was turned into UnknownError above.
                    if (status == BookingStatus.CloudManagerStatusDone) {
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
                                    orderNo = orderNo.substring(2, 16);
                                    order.orderId = orderNo;
                                    Document doc = Jsoup.parse(response);
                                    // Expiration and message are built from the local clock, one
                                    // hour ahead, because this route does not reach the
                                    // confirmation page that parseConfirmMessage reads.
                                    fillTicketNotice(order);
                                    // No pickup station applies to this route, so any earlier
                                    // value is cleared.
                                    order.station = "";
                                    order.idNumber = order.details.userId;

                                    // Seats, route, fare and date come from this order page, not
                                    // from the credit-card page posted next.
                                    parseSeatNumbers(doc, order, false);
                                    parseRoute(doc, order, false);
                                    parseOrderAmount(doc, order);
                                    parseOutTime(doc, order, false);

                                    // 來回票
                                    if (order.isRoundTrip) {
                                        parseSeatNumbers(doc, order, true);
                                        parseOutTime(doc, order, true);
                                        parseRoute(doc, order, true);
                                    }

                                    // Posts to the ticketUrl built above, using the view state
                                    // stored from this response.
                                    confirmCreditCardPayment(order);
                                } else {
                                    // Base64 error.
                                    order.status = BookingStatus.CloudManagerStatusBase64Error;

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

                        if (status == BookingStatus.CloudManagerStatusUnknownError) {
                            order.errorDetail = extractMessage(response);
                        }

                        if (listener != null) {
                            listener.onResult(order);
                        }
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
                return buildHeaders();
            }

            @Override
            protected Map getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("__EVENTARGUMENT", "");
                params.put("__EVENTTARGET", "ctl00$ContentPlaceHolder1$btnStep4_OK");
                params.put("ctl00$ContentPlaceHolder1$chkAgree", "on");
                params.put("__VIEWSTATE", order.formData.get("__VIEWSTATE"));
                // Outbound count, kinds and seats come first; return fields are added only on the
                // return pass of a round trip. Their keys carry a different letter, so putAll
                // never replaces outbound values.
                params.putAll(buildTotalCountParams(order, false));
                params.putAll(buildTicketTypeParams(order, false));
                params.putAll(buildCheckboxParams(order, getSeatCheckboxName(order, false), false));

                if (order.isRoundTrip && isReturn) {
                    params.putAll(buildCheckboxParams(order, getSeatCheckboxName(order, true), true));
                    params.putAll(buildTicketTypeParams(order, true));
                    params.putAll(buildTotalCountParams(order, true));
                }

                return params;
            }
        };

        applyRetryPolicy(fReq);
        httpClientManager.requestQueue.add(fReq);
    }

    /**
     * Presses the pay-at-station button on the order page at ticketUrl. The handler parses order
     * number, confirmation text, address, fare, seats, route and departure time before checking
     * the message, so these fields are set even when the result is an error.
     */
    public void confirmPayAtStation(final BookingOrder order) {
        order.status = BookingStatus.CloudManagerStatusConfirmTicket;

        if (listener != null) {
            listener.onResult(order);
        }

        StringRequest fReq = new StringRequest(Request.Method.POST, order.ticketUrl, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                updateViewState(order, response);
                BookingStatus status;
                Document doc = Jsoup.parse(response);

                parseOrderNo(doc, order);
                parseConfirmMessage(doc, order);
                parseAddress(doc, order);
                parseOrderAmount(doc, order);
                parseSeatNumbers(doc, order, false);
                parseRoute(doc, order, false);
                parseOutTime(doc, order, false);

                // 來回票
                if (order.isRoundTrip) {
                    parseSeatNumbers(doc, order, true);
                    parseOutTime(doc, order, true);
                    parseRoute(doc, order, true);
                }

                // set customer id to order.
                order.idNumber = order.details.userId;
                // Marks the pay-at-station result. Credit-card results use payByCreditCard or
                // pickupAtStationOnly.
                order.pickupFlag = Flags.pickupAtStationOrStore;
                // The outcome still depends on the message box; a Done message finishes the whole
                // booking.
                status = toCloudStatus(extractMessage(doc));

                if (status == BookingStatus.CloudManagerStatusDone) {
                    order.status = BookingStatus.CloudManagerStatusDone;

                    if (listener != null) {
                        listener.onResult(order);
                    }

                } else {
                    order.status = status;

                    if (status == BookingStatus.CloudManagerStatusUnknownError) {
                        order.errorDetail = extractMessage(response);
                    }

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
                return buildHeaders();
            }

            @Override
            protected Map getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("__EVENTARGUMENT", "");
                params.put("__EVENTTARGET", "ctl00$ContentPlaceHolder1$btnPayAtStation");
                params.put("__VIEWSTATE", order.formData.get("__VIEWSTATE"));
                return params;
            }
        };

        applyRetryPolicy(fReq);
        httpClientManager.requestQueue.add(fReq);
    }

    /**
     * Presses the credit-card button on the order page. The outcome is judged from the response
     * text and the fields selectTicket already parsed, not from the message box, and every path
     * reports to listener.
     */
    public void confirmCreditCardPayment(BookingOrder order) {
        order.status = BookingStatus.CloudManagerStatusConfirmTicket;

        if (listener != null) {
            listener.onResult(order);
        }

        StringRequest fReq = new StringRequest(Request.Method.POST, order.ticketUrl, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                // A response containing this text ends the flow with payByCreditCard. Without it, the
                // order still counts as Done only if both the order number and the outbound date
                // were parsed earlier.
                if (response.contains("信用卡付款頁面")) {
                    order.status = BookingStatus.CloudManagerStatusDone;


                    if (listener != null) {
                        order.pickupFlag = Flags.payByCreditCard;
                        listener.onResult(order);
                    }

                } else {
                    // An empty order number or outbound date means the earlier parsing of the
                    // order page found nothing, so the booking is reported as UnknownError with
                    // the page message as detail.
                    if (order.orderId.equals("") || order.departDate.equals("")) {
                        order.status = BookingStatus.CloudManagerStatusUnknownError;
                        order.errorDetail = extractMessage(response);


                        if (listener != null) {
                            listener.onResult(order);
                        }
                    } else {
                        order.status = BookingStatus.CloudManagerStatusDone;

                        if (listener != null) {
                            order.pickupFlag = Flags.pickupAtStationOnly;
                            listener.onResult(order);
                        }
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
                return buildHeaders();
            }

            @Override
            protected Map getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("__EVENTARGUMENT", "");
                params.put("__EVENTTARGET", "ctl00$ContentPlaceHolder1$btnPayByCreditCard");
                params.put("__VIEWSTATE", order.formData.get("__VIEWSTATE"));
                return params;
            }
        };

        applyRetryPolicy(fReq);
        httpClientManager.requestQueue.add(fReq);
    }

    /**
     * The filter returns true for every request, so everything waiting in the shared queue is
     * cancelled. Volley skips callbacks for cancelled requests, so the chain stops with no further
     * listener call.
     */
    public void cancelPendingRequests() {
        httpClientManager.requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request request) {
                return true;
            }
        });
    }

    /**
     * Builds the pickup deadline as the current local time plus one hour. Calendar.add rolls over,
     * so 23:30 on one day gives 00:30 on the next day with the date advanced. MONTH is zero-based,
     * hence the +1, and single digits are padded: month 7 becomes "07", giving date yyyy/MM/dd and
     * time HH:mm, which the message text embeds.
     */
    private void fillTicketNotice(BookingOrder order) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        String formattedMonth = month < 10 ? "0" + String.valueOf(month) : String.valueOf(month);
        String formattedDay = day < 10 ? "0" + String.valueOf(day) : String.valueOf(day);
        String formattedHour = hour < 10 ? "0" + String.valueOf(hour) : String.valueOf(hour);
        String formattedMin = min < 10 ? "0" + String.valueOf(min) : String.valueOf(min);
        String date = String.valueOf(year) + "/" + formattedMonth + "/" + formattedDay;
        String time = formattedHour + ":" + formattedMin;
        order.expirationDate = date;
        order.expirationTime = time;
        order.message = "您已訂票完成，請於" + date + " " + time + " 前至車站或三大超商，付費取票，提醒您！ 此票券僅保留一小時！！";
    }
}
