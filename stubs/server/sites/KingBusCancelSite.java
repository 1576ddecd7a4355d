package sites;

import static java.nio.charset.StandardCharsets.UTF_8;
import static sites.KingBusPages.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the KingBus order-cancel page (/ORD/ORD_Q_1550_OrderCancel.aspx), an ASP.NET-style
 * postback page: query by customer ID and phone (btnQuery), which shows the one open order's detail
 * (grdOrderDetail) or a list of them (grdOrderList: Select$n, then btnNext); btnCancel cancels the
 * order shown. An order may be cancelled until an hour before its first departure. The session
 * (its __VIEWSTATE, {@link KingBusPages}) keeps the order shown as "Order_ID_Selected". The orders
 * live in {@link KingBusMemory}, shared with the order pages.
 */
public final class KingBusCancelSite implements HttpHandler {

    private static final String PAGE = "ORD_Q_1550_OrderCancel.aspx", ORDER = "Order_ID_Selected";

    private final KingBusMemory memory;

    public KingBusCancelSite(KingBusMemory memory) {
        this.memory = memory;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> f = BookingSites.form(exchange, UTF_8);
        String html = exchange.getRequestMethod().equals("GET") ? page(fresh(), IDLE, queryForm()) : post(f);
        BookingSites.send(exchange, 200, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    private String post(Map<String, String> f) {
        Map<String, String> s = decode(f.get("__VIEWSTATE"));
        if (s == null) {
            return page(fresh(), "網頁已逾時，請重新查詢", queryForm());
        }
        String target = f.getOrDefault("__EVENTTARGET", "");
        if (f.containsKey(P + "btnQuery")) {
            return query(f);
        }
        if (!s.containsKey("id")) {
            return page(s, "請輸入身分證字號及手機號碼", queryForm());
        }
        List<KingBusMemory.Order> orders = memory.openOrders(s.get("id"), s.get("phone"));
        if (target.equals(P + "grdOrderList")) {
            int row = selectedRow(f);
            if (row < 0 || row >= orders.size()) {
                return page(s, "請點選訂單", list(orders, null));
            }
            s.put(ORDER, orders.get(row).number);
            return page(s, IDLE, list(orders, orders.get(row).number) + button("btnNext", "下一步"));
        }
        KingBusMemory.Order order = memory.order(s.get(ORDER));
        if (target.equals(P + "btnNext")) {
            return order == null ? page(s, "請點選訂單", list(orders, null)) : page(s, IDLE, detail(order));
        }
        if (target.equals(P + "btnCancel")) {
            if (order == null || !order.open || !order.customerId.equals(s.get("id"))) {
                return page(s, "無此訂票紀錄或訂單已結案", queryForm());
            }
            if (!LocalDateTime.now().isBefore(order.legs.get(0).bus.departure.minusHours(1))) {
                return page(s, "本訂單已超過可取消時間，不可取消", detail(order));
            }
            memory.cancel(order);
            s.remove(ORDER);
            return page(s, "取消訂單成功", queryForm());
        }
        return page(s, IDLE, queryForm());
    }

    /** The query: the one open order's detail, or the list of them to choose from. */
    private String query(Map<String, String> f) {
        Map<String, String> s = fresh();
        String id = f.getOrDefault(P + "txtCustomer_ID", "").trim(), phone = f.getOrDefault(P + "txtPhone", "").trim();
        if (id.isEmpty() || phone.isEmpty()) {
            return page(s, "請輸入身分證字號及手機號碼", queryForm());
        }
        List<KingBusMemory.Order> orders = memory.openOrders(id, phone);
        if (orders.isEmpty()) {
            return page(s, "此身分證號查無未結案之訂票資訊", queryForm());
        }
        s.put("id", id);
        s.put("phone", phone);
        if (orders.size() == 1) {
            s.put(ORDER, orders.get(0).number);
            return page(s, IDLE, detail(orders.get(0)));
        }
        return page(s, IDLE, list(orders, null));
    }

    /** A session that has not queried yet. */
    private static Map<String, String> fresh() {
        Map<String, String> s = new LinkedHashMap<>();
        s.put("step", "query");
        return s;
    }

    // ---- pages

    private static String page(Map<String, String> s, String message, String body) {
        return KingBusPages.page("取消訂票", PAGE, s, message, body);
    }

    private static String queryForm() {
        return idAndPhone("btnQuery", "查詢");
    }

    /** The orders, one row each after the header, the chosen one marked. */
    private static String list(List<KingBusMemory.Order> orders, String chosen) {
        StringBuilder html = new StringBuilder("<table id=\"" + ID + "grdOrderList\">\n<tr><th></th><th>訂單編號</th>"
                + "<th>乘車時間</th><th>路線</th><th>金額</th></tr>\n");
        for (int row = 0; row < orders.size(); row++) {
            KingBusMemory.Order order = orders.get(row);
            html.append(order.number.equals(chosen) ? "<tr class=\"selected\">" : "<tr>")
                    .append(selectCell("grdOrderList", row)).append("<td>").append(order.number).append("</td><td>")
                    .append(departure(order.legs.get(0))).append("</td><td>").append(order.legs.get(0).bus.from).append("-")
                    .append(order.legs.get(0).bus.to).append("</td><td>").append(order.amount).append("</td></tr>\n");
        }
        return html.append("</table>\n").toString();
    }

    /** One order: a row a seat of each leg, and the cancel button. */
    private static String detail(KingBusMemory.Order order) {
        StringBuilder html = new StringBuilder("<span id=\"" + ID + "lblOrder_No\">" + order.number + "</span>\n<table id=\""
                + ID + "grdOrderDetail\">\n<tr><th>乘車時間</th><th>車種</th><th>座位</th></tr>\n");
        for (KingBusMemory.Leg leg : order.legs) {
            for (String seat : leg.seats) {
                html.append("<tr><td>").append(departure(leg)).append("</td><td>").append(leg.bus.coach())
                        .append("</td><td>").append(seat).append("</td></tr>\n");
            }
        }
        return html.append("</table>\n").append(button("btnCancel", "取消訂單")).toString();
    }

    private static String departure(KingBusMemory.Leg leg) {
        return leg.bus.departure.format(KingBusMemory.DAY) + " " + leg.bus.departure.format(KingBusMemory.TIME);
    }
}
