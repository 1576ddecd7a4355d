/*
 * Serves every page under /ORD/ from one handler: the path picks the one-way form, the round-trip
 * form or the payment page, and any other path gets an empty 404. Each form postback carries its
 * session map in __VIEWSTATE, decoded by KingBusPages. __EVENTTARGET, or a posted btnStep3_OK
 * field, picks the step, and each step writes its progress (id, stations, search times, chosen
 * buses, seats, step) into that map before it is handed to the page. The last step places the
 * order with KingBusMemory.book; the payment page sets only payWay and deadline on an open order.
 */
package sites;

import static java.nio.charset.StandardCharsets.UTF_8;
import static sites.KingBusPages.*;

import app.booking.model.StationData;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the KingBus order site (/ORD/): the one-way (ORD_M_1510_OrderGo.aspx) and round-trip
 * (ORD_M_1520_OrderGoBack.aspx) order forms and the payment page (ORD_M_1570_Pay.aspx), as
 * ASP.NET-style postbacks ({@link KingBusPages}). Timetables, seats and orders live in
 * {@link KingBusMemory}.
 */
public final class KingBusOrderSite implements HttpHandler {

    private static final String[] TYPE_NAMES = {"", "全票", "孩童票", "", "敬老票", "愛心票"};

    /** Station names by code: the site's stations are the ones the app lists. */
    private static final Map<String, String> STATIONS = new TreeMap<>();

    static {
        List<Object> names = new ArrayList<Object>(StationData.getStations());
        for (Object route : StationData.getRoutes()) {
            names.addAll((List<?>) route);
        }
        // Names that have no station code are dropped, and a name that appears in several routes
        // just puts the same code again. The TreeMap keeps the select options in code order.
        for (Object name : names) {
            String code = StationData.getStationCode((String) name);
            if (code != null) {
                STATIONS.put(code, (String) name);
            }
        }
    }

    private final KingBusMemory memory;

    public KingBusOrderSite(KingBusMemory memory) {
        this.memory = memory;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String page = exchange.getRequestURI().getPath().substring("/ORD/".length());
        Map<String, String> form = BookingSites.form(exchange, UTF_8);
        String html;
        if (page.equals("ORD_M_1510_OrderGo.aspx") || page.equals("ORD_M_1520_OrderGoBack.aspx")) {
            html = order(page, page.startsWith("ORD_M_1520"), exchange.getRequestMethod().equals("GET"), form);
        } else if (page.equals("ORD_M_1570_Pay.aspx")) {
            html = pay(form);
        } else {
            BookingSites.send(exchange, 404, "text/plain; charset=utf-8", new byte[0]);
            return;
        }
        BookingSites.send(exchange, 200, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    private String order(String page, boolean roundTrip, boolean get, Map<String, String> f) {
        // A GET starts an empty session. A POST whose __VIEWSTATE does not decode (null) gets the
        // timeout message and an empty session.
        Map<String, String> s = get ? new LinkedHashMap<String, String>() : decode(f.get("__VIEWSTATE"));
        if (s == null) {
            return page(page, new LinkedHashMap<String, String>(), "網頁已逾時，請重新訂票", "");
        }
        String target = f.getOrDefault("__EVENTTARGET", "");
        if (get) {
            s.put("step", "1");
            return page(page, s, IDLE, customerForm());
        } else if (target.equals(P + "btnStep1_OK")) {
            return customer(page, s, f);
        } else if (target.equals(P + "ddlStation_ID_From")) {
            s.put("from", f.getOrDefault(P + "ddlStation_ID_From", ""));
            s.put("to", f.getOrDefault(P + "ddlStation_ID_To", ""));
            return page(page, s, IDLE, searchForm(s, roundTrip));
        } else if (target.equals(P + "btnStep2_OK")) {
            return search(page, s, f, roundTrip);
        } else if (target.startsWith(P + "grd")) {
            // Any target with the grid prefix is a timetable row. Only grdBList, the return grid
            // of a round trip, selects leg B; grdList (one-way) and grdAList select leg A.
            return choose(page, s, f, roundTrip, target.endsWith("BList") ? 'B' : 'A');
        } else if (f.containsKey(P + "btnStep3_OK")) {
            return seats(page, s, f, roundTrip);
        } else if (target.equals(P + "btnStep4_OK")) {
            return tickets(page, s, f, roundTrip);
        }
        return page(page, s, IDLE, "");
    }

    /** Step 1: the customer's ID and phone; at most 3 orders not yet picked up per ID. */
    private String customer(String page, Map<String, String> s, Map<String, String> f) {
        String id = f.getOrDefault(P + "txtCustomer_ID", "").trim(), phone = f.getOrDefault(P + "txtPhone", "").trim();
        if (id.isEmpty() || phone.isEmpty()) {
            return page(page, s, "請輸入身分證字號及手機號碼", customerForm());
        }
        if (memory.openOrders(id) >= 3) {
            return page(page, s, "您有尚未取票的訂票次數,最多可訂 3 次,請取票後再訂票", customerForm());
        }
        s.put("id", id);
        s.put("phone", phone);
        return page(page, s, IDLE, searchForm(s, page.startsWith("ORD_M_1520")));
    }

    /** Step 2: stations, dates and hours; the timetables from then on. */
    private String search(String page, Map<String, String> s, Map<String, String> f, boolean roundTrip) {
        s.put("from", f.getOrDefault(P + "ddlStation_ID_From", ""));
        s.put("to", f.getOrDefault(P + "ddlStation_ID_To", ""));
        LocalDateTime a = when(f, roundTrip, 'A'), b = roundTrip ? when(f, true, 'B') : null;
        if (!s.containsKey("id") || !STATIONS.containsKey(s.get("from")) || !STATIONS.containsKey(s.get("to"))
                || s.get("from").equals(s.get("to")) || a == null || roundTrip && b == null) {
            return page(page, s, "請選擇起訖站及乘車日期時間", searchForm(s, roundTrip));
        }
        if (a.isBefore(LocalDateTime.now())) {
            return page(page, s, "去程乘車時間不可早於現在時間", searchForm(s, roundTrip));
        }
        if (roundTrip && !b.isAfter(a)) {
            return page(page, s, "回程乘車時間不可早於(或等於)去程-乘車時間", searchForm(s, roundTrip));
        }
        s.put("atA", a.toString());
        if (roundTrip) {
            s.put("atB", b.toString());
        }
        s.keySet().removeIf(k -> k.startsWith("bus") || k.startsWith("seats"));
        return page(page, s, IDLE, grids(s, roundTrip));
    }

    /** Step 3: a row of a timetable chosen (Select$n); both legs of a round trip take one coach type. */
    private String choose(String page, Map<String, String> s, Map<String, String> f, boolean roundTrip, char leg) {
        List<KingBusMemory.Bus> runs = runs(s, leg);
        int row = selectedRow(f);
        if (runs == null || row < 0 || row >= runs.size()) {
            return page(page, s, "請點選班次", runs == null ? "" : grids(s, roundTrip));
        }
        KingBusMemory.Bus bus = runs.get(row), other = bus(s, leg == 'A' ? 'B' : 'A');
        if (memory.seatsLeft(bus) == 0) {
            return page(page, s, "此班次已無座位，請選擇其他班次", grids(s, roundTrip));
        }
        if (other != null && other.threeRow != bus.threeRow) {
            return page(page, s, "您選擇的[去程-車種]與[回程-車種]必須相同", grids(s, roundTrip));
        }
        s.put("bus" + leg, bus.key);
        s.remove("seats" + leg);
        s.put("step", "3");
        return page(page, s, IDLE, grids(s, roundTrip) + button("btnStep3_OK", "確定"));
    }

    /** Step 3 OK: shows the coaches' seats; then takes the seats ticked, each still free. */
    private String seats(String page, Map<String, String> s, Map<String, String> f, boolean roundTrip) {
        KingBusMemory.Bus a = bus(s, 'A'), b = bus(s, 'B');
        if (a == null || roundTrip && b == null) {
            return page(page, s, "請點選班次", runs(s, 'A') == null ? "" : grids(s, roundTrip));
        }
        List<String> seatsA = ticked(f, a, 'A'), seatsB = roundTrip ? ticked(f, b, 'B') : new ArrayList<String>();
        if (seatsA.isEmpty() && seatsB.isEmpty()) {
            // The first OK after a row is chosen (step 3) with nothing ticked only shows the seat
            // panels and moves to step 4. A later OK with nothing ticked asks for seats.
            if (!"3".equals(s.get("step"))) {
                return page(page, s, "請點選座位", seatPanels(s, roundTrip));
            }
            s.put("step", "4");
            return page(page, s, IDLE, seatPanels(s, roundTrip));
        }
        if (!memory.free(a, seatsA) || roundTrip && !memory.free(b, seatsB)) {
            return page(page, s, "您選擇的座位號已售出，請重新選擇", seatPanels(s, roundTrip));
        }
        if (!seatsA.isEmpty()) {
            s.put("seatsA", String.join(",", seatsA));
        }
        if (!seatsB.isEmpty()) {
            s.put("seatsB", String.join(",", seatsB));
        }
        return page(page, s, IDLE, seatPanels(s, roundTrip) + ticketForm(roundTrip));
    }

    /** Step 4 OK: the count and ticket types of each leg, its seats, the order placed. */
    private String tickets(String page, Map<String, String> s, Map<String, String> f, boolean roundTrip) {
        KingBusMemory.Bus a = bus(s, 'A'), b = bus(s, 'B');
        if (a == null || roundTrip && b == null || !s.containsKey("id")) {
            return page(page, s, "請點選班次", "");
        }
        if (!"on".equals(f.get(P + "chkAgree"))) {
            return page(page, s, "請勾選同意乘車規定", seatPanels(s, roundTrip) + ticketForm(roundTrip));
        }
        List<KingBusMemory.Leg> legs = new ArrayList<>();
        for (char leg : roundTrip ? new char[]{'A', 'B'} : new char[]{'A'}) {
            KingBusMemory.Bus bus = leg == 'A' ? a : b;
            String count = f.get(roundTrip ? P + "rdo" + leg + "Tot_Count" : P + "rblTot_Count");
            List<String> seats = ticked(f, bus, leg), types = new ArrayList<>();
            if (count == null || !count.matches("[1-4]")) {
                return page(page, s, "尚未選取訂票張數", seatPanels(s, roundTrip) + ticketForm(roundTrip));
            }
            if (seats.size() != Integer.parseInt(count)) {
                return page(page, s, "請點選座位，座位數須與訂票張數相同", seatPanels(s, roundTrip) + ticketForm(roundTrip));
            }
            for (int i = 1; i <= seats.size(); i++) {
                String type = f.getOrDefault(P + legName(roundTrip, leg, "ddlTicketType_ID") + i, "");
                if (!type.matches("[1245]")) {
                    return page(page, s, "請選擇票種", seatPanels(s, roundTrip) + ticketForm(roundTrip));
                }
                types.add(type);
            }
            legs.add(new KingBusMemory.Leg(bus, seats, types));
        }
        // The three-order limit is checked again here because other sessions may have booked under
        // this ID since step 1.
        if (memory.openOrders(s.get("id")) >= 3) {
            return page(page, s, "您有尚未取票的訂票次數,最多可訂 3 次,請取票後再訂票", "");
        }
        KingBusMemory.Order order = memory.book(s.get("id"), s.get("phone"), legs);
        if (order == null) {
            return page(page, s, "您選擇的座位號已售出，請重新選擇", seatPanels(s, roundTrip) + ticketForm(roundTrip));
        }
        s.put("step", "5");
        s.put("Order_ID", order.number);
        String buttons = "<a href=\"ORD_M_1570_Pay.aspx?Order_ID=" + order.number + "\">付款</a>\n"
                + "<input type=\"submit\" name=\"" + P + "btnPayAtStation\" value=\"臨櫃/超商付款\" "
                + (order.payAtStation ? "onclick=\"return confirm('確定至車站或超商付款取票？');\" " : "disabled=\"disabled\" ")
                + "id=\"" + ID + "btnPayAtStation\" />\n" + button("btnPayByCreditCard", "信用卡付款");
        return page(page, s, "本訂單，請於10分鐘內選擇付款方式，逾時將自動取消", summary(order) + buttons);
    }

    /** The payment page: pay at a station or store (where the order allows), or by card. */
    private String pay(Map<String, String> f) {
        KingBusMemory.Order order = memory.order(f.get("Order_ID"));
        Map<String, String> s = new LinkedHashMap<>();
        if (order == null || !order.open) {
            return page("ORD_M_1570_Pay.aspx", s, "無此訂票紀錄或訂單已結案", "");
        }
        s.put("Order_ID", order.number);
        String target = f.getOrDefault("__EVENTTARGET", "");
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        if (target.equals(P + "btnPayAtStation")) {
            if (!order.payAtStation) {
                return page("ORD_M_1570_Pay.aspx", s, "此訂單限以信用卡付款", summary(order));
            }
            LocalDateTime departure = order.legs.get(0).bus.departure.minusHours(1);
            order.payWay = "station";
            // The deadline is the earlier of an hour before the first departure and a day from
            // now. Example: now 12:00 and departure tomorrow 09:00 gives 08:00 tomorrow, which is
            // before 12:00 tomorrow, so that is the deadline.
            order.deadline = departure.isBefore(now.plusDays(1)) ? departure : now.plusDays(1);
            String from = STATIONS.get(order.legs.get(0).bus.from);
            return page("ORD_M_1570_Pay.aspx", s, "您已訂票完成", summary(order)
                    + span("lblStep6Message", "本訂單，請於" + order.deadline.format(KingBusMemory.DAY) + " "
                    + order.deadline.format(KingBusMemory.TIME) + "前至車站或超商付款取票，逾期未取票將自動取消訂位")
                    + span("lblStep6Address", from + "站售票窗口，或 7-11、全家、萊爾富、OK 超商"));
        }
        if (target.equals(P + "btnPayByCreditCard")) {
            order.payWay = "card";
            order.deadline = now.plusHours(1);
            return page("ORD_M_1570_Pay.aspx", s, IDLE, "<h2>信用卡付款頁面</h2>\n" + summary(order)
                    + "<input name=\"" + P + "txtCardNo\" type=\"text\" id=\"" + ID + "txtCardNo\" />\n" + button("btnPay", "確認付款"));
        }
        return page("ORD_M_1570_Pay.aspx", s, IDLE, summary(order));
    }

    // ---- the session's coaches

    private static String legName(boolean roundTrip, char leg, String name) {
        // A round trip puts the leg after the first three letters, so txtOut_Dt becomes txtBOut_Dt
        // for leg B. A one-way page keeps the name unchanged.
        return roundTrip ? name.substring(0, 3) + leg + name.substring(3) : name;
    }

    private static LocalDateTime when(Map<String, String> f, boolean roundTrip, char leg) {
        try {
            LocalDate day = LocalDate.parse(f.get(P + legName(roundTrip, leg, "txtOut_Dt")), KingBusMemory.DAY);
            return day.atTime(LocalTime.of(Integer.parseInt(f.get(P + legName(roundTrip, leg, "ddlHour"))),
                    Integer.parseInt(f.get(P + legName(roundTrip, leg, "ddlMinute")))));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The leg's timetable (leg B runs back) from the asked time, or null before a search. */
    private List<KingBusMemory.Bus> runs(Map<String, String> s, char leg) {
        String at = s.get("at" + leg);
        if (at == null) {
            return null;
        }
        return leg == 'A' ? memory.timetable(s.get("from"), s.get("to"), LocalDateTime.parse(at))
                : memory.timetable(s.get("to"), s.get("from"), LocalDateTime.parse(at));
    }

    private KingBusMemory.Bus bus(Map<String, String> s, char leg) {
        return s.containsKey("bus" + leg) ? memory.bus(s.get("bus" + leg)) : null;
    }

    /** The seats ticked for a leg: checkboxes ckb1A07 (three-row coach) or ckb2A07 (four-row). */
    private static List<String> ticked(Map<String, String> f, KingBusMemory.Bus bus, char leg) {
        String prefix = P + "ckb" + (bus.threeRow ? 1 : 2) + leg;
        List<String> seats = new ArrayList<>();
        for (Map.Entry<String, String> field : f.entrySet()) {
            if (field.getKey().startsWith(prefix) && field.getValue().equals("on")) {
                seats.add(field.getKey().substring(prefix.length()));
            }
        }
        return seats;
    }

    // ---- pages

    private static String page(String page, Map<String, String> s, String message, String body) {
        return KingBusPages.page("網路訂票", page, s, message, body);
    }

    private static String span(String id, String text) {
        return "<span id=\"" + ID + id + "\">" + text + "</span>\n";
    }

    private static String customerForm() {
        return idAndPhone("btnStep1_OK", "下一步");
    }

    private static String searchForm(Map<String, String> s, boolean roundTrip) {
        StringBuilder html = new StringBuilder();
        for (String list : new String[]{"ddlStation_ID_From", "ddlStation_ID_To"}) {
            String chosen = s.get(list.endsWith("From") ? "from" : "to");
            html.append("<select name=\"").append(P).append(list).append("\" id=\"").append(ID).append(list).append("\">");
            for (Map.Entry<String, String> station : STATIONS.entrySet()) {
                html.append("<option").append(station.getKey().equals(chosen) ? " selected=\"selected\"" : "")
                        .append(" value=\"").append(station.getKey()).append("\">").append(station.getValue()).append("</option>");
            }
            html.append("</select>\n");
        }
        for (char leg : roundTrip ? new char[]{'A', 'B'} : new char[]{'A'}) {
            for (String field : new String[]{"txtOut_Dt", "ddlHour", "ddlMinute"}) {
                String name = legName(roundTrip, leg, field);
                html.append("<input name=\"").append(P).append(name).append("\" type=\"text\" id=\"").append(ID).append(name).append("\" />\n");
            }
        }
        return html + button("btnStep2_OK", "查詢");
    }

    private String grids(Map<String, String> s, boolean roundTrip) {
        StringBuilder html = new StringBuilder();
        for (char leg : roundTrip ? new char[]{'A', 'B'} : new char[]{'A'}) {
            String grid = legName(roundTrip, leg, "grdList");
            html.append("<table id=\"").append(ID).append(grid).append("\">\n<tr><th></th><th>路線</th><th>日期</th><th>時間</th>"
                    + "<th>經停站</th><th>剩餘座位</th><th>車種</th></tr>\n");
            List<KingBusMemory.Bus> runs = runs(s, leg);
            for (int row = 0; row < runs.size(); row++) {
                KingBusMemory.Bus bus = runs.get(row);
                html.append(bus.key.equals(s.get("bus" + leg)) ? "<tr class=\"selected\">" : "<tr>")
                        .append(selectCell(grid, row)).append("<td>").append(route(bus)).append("</td><td>")
                        .append(bus.departure.format(KingBusMemory.DAY)).append("</td><td>").append(bus.departure.format(KingBusMemory.TIME))
                        .append("</td><td>直達</td><td>").append(memory.seatsLeft(bus)).append("</td><td>").append(bus.coach()).append("</td></tr>\n");
            }
            html.append("</table>\n");
        }
        return html.toString();
    }

    /** The coaches' seats (pnlSeat1 three-row, pnlSeat2 four-row; pnlASeatN/pnlBSeatN on a round trip). */
    private String seatPanels(Map<String, String> s, boolean roundTrip) {
        StringBuilder html = new StringBuilder();
        for (char leg : roundTrip ? new char[]{'A', 'B'} : new char[]{'A'}) {
            KingBusMemory.Bus bus = bus(s, leg);
            int layout = bus.threeRow ? 1 : 2;
            List<String> taken = memory.taken(bus), chosen = List.of(s.getOrDefault("seats" + leg, "").split(","));
            html.append("<div id=\"").append(ID).append(legName(roundTrip, leg, "pnlSeat")).append(layout).append("\">\n");
            for (String seat : bus.seats()) {
                String box = "ckb" + layout + leg + seat;
                boolean off = taken.contains(seat);
                html.append(off ? "<span disabled=\"disabled\">" : "<span>").append("<input id=\"").append(ID).append(box)
                        .append("\" type=\"checkbox\" name=\"").append(P).append(box).append("\"")
                        .append(chosen.contains(seat) ? " checked=\"checked\"" : "").append(off ? " disabled=\"disabled\"" : "")
                        .append(" /><label for=\"").append(ID).append(box).append("\">").append(seat).append("</label></span>\n");
            }
            html.append("</div>\n");
        }
        return html.toString();
    }

    private static String ticketForm(boolean roundTrip) {
        StringBuilder html = new StringBuilder();
        for (char leg : roundTrip ? new char[]{'A', 'B'} : new char[]{'A'}) {
            String count = roundTrip ? "rdo" + leg + "Tot_Count" : "rblTot_Count";
            html.append("<input name=\"").append(P).append(count).append("\" type=\"radio\" id=\"").append(ID).append(count).append("\" />\n");
            for (int i = 1; i <= 4; i++) {
                String type = legName(roundTrip, leg, "ddlTicketType_ID") + i;
                html.append("<select name=\"").append(P).append(type).append("\" id=\"").append(ID).append(type).append("\">");
                for (int code : new int[]{1, 2, 4, 5}) {
                    html.append("<option value=\"").append(code).append("\">").append(TYPE_NAMES[code]).append("</option>");
                }
                html.append("</select>\n");
            }
        }
        return html + "<input id=\"" + ID + "chkAgree\" type=\"checkbox\" name=\"" + P + "chkAgree\" />\n" + button("btnStep4_OK", "訂票");
    }

    /** The order's number, amount and, per leg, route, departure, seats and ticket types. */
    private static String summary(KingBusMemory.Order order) {
        StringBuilder html = new StringBuilder(span("lblOrder_No", order.number) + span("lblOrder_Amt", String.valueOf(order.amount)));
        for (int l = 0; l < order.legs.size(); l++) {
            KingBusMemory.Leg leg = order.legs.get(l);
            char name = l == 0 ? 'A' : 'B';
            html.append(span("lbl" + name + "Route", route(leg.bus)))
                    .append(span("lbl" + name + "OutDT", leg.bus.departure.format(KingBusMemory.DAY) + " " + leg.bus.departure.format(KingBusMemory.TIME)));
            for (int i = 0; i < leg.seats.size(); i++) {
                html.append(span("lbl" + name + "Seat_no" + (i + 1), leg.seats.get(i)))
                        .append(span("lbl" + name + "TicketType_N" + (i + 1), TYPE_NAMES[Integer.parseInt(leg.types.get(i))]));
            }
        }
        return html.toString();
    }

    private static String route(KingBusMemory.Bus bus) {
        return STATIONS.get(bus.from) + "-->" + STATIONS.get(bus.to);
    }
}
