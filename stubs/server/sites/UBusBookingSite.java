/*
 * Routes each request by the last segment of its path. The booking page opens a session in
 * UBusMemory and writes its id into the cookie and its token into the page. Every other call gets
 * 400 unless its cookie and token header match, and its JSON body then goes to one handler, whose
 * answer carries Success and Error_Code. A body or field that fails to parse gives 500 with the
 * exception's text.
 */
package sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the UBus booking site (booking.ubus.com.tw/TKT/). The booking page opens a session:
 * it sets the session cookie and holds the session's __RequestVerificationToken. The JSON calls
 * take the order's fields and must bring both (the cookie in Cookie, the token in its header):
 * Get_SchInfo lists the buses (R0001 when none has a free seat), Get_SchPriceSeat gives the ticket
 * prices and the seats, Get_BookingConfirm holds the chosen seats (E0001 when one is taken) and
 * CheckBookingCode books them for the booking code (I0004 at the limit of open bookings);
 * Get_CancelBooking cancels one booked seat (Q0001 for an unknown booking).
 */
public final class UBusBookingSite implements HttpHandler {

    static final String COOKIE = "ASP.NET_SessionId";
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final DateTimeFormatter SCH_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

    private final UBusMemory memory;

    public UBusBookingSite(UBusMemory memory) {
        this.memory = memory;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String call = path.substring(path.lastIndexOf('/') + 1);
        if (call.equals("booking")) {
            String[] session = memory.openSession();
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session[0] + "; path=/; HttpOnly");
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>線上訂票</title></head><body>"
                    + "<form id=\"bookingForm\" method=\"post\">"
                    + "<input name=\"__RequestVerificationToken\" type=\"hidden\" value=\"" + session[1] + "\" />"
                    + "</form></body></html>";
            BookingSites.send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String session = session(exchange.getRequestHeaders().getFirst("Cookie"));
        if (!memory.valid(session, exchange.getRequestHeaders().getFirst("__RequestVerificationToken"))) {
            BookingSites.send(exchange, 400, "text/plain; charset=utf-8",
                    "The required anti-forgery token is not present or not valid.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            JSONObject order = new JSONObject(new String(BookingSites.read(exchange.getRequestBody()), StandardCharsets.UTF_8));
            JSONObject answer;
            switch (call) {
                case "Get_SchInfo":
                    answer = schedules(order);
                    break;
                case "Get_SchPriceSeat":
                    answer = pricesAndSeats(session, order);
                    break;
                case "Get_BookingConfirm":
                    answer = confirm(session, order);
                    break;
                case "CheckBookingCode":
                    answer = book(session, order);
                    break;
                case "Get_CancelBooking":
                    answer = cancel(order);
                    break;
                default:
                    BookingSites.send(exchange, 404, "text/plain; charset=utf-8", new byte[0]);
                    return;
            }
            BookingSites.send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException e) {
            BookingSites.send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The session id in the Cookie header, or null. */
    private static String session(String cookies) {
        for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(COOKIE)) {
                return pair[1];
            }
        }
        return null;
    }

    private static JSONObject answer(int success, String errorCode) throws JSONException {
        return new JSONObject().put("Success", success).put("Error_Code", errorCode);
    }

    /** The buses from the requested time (sent in UTC) of that day in Taiwan. */
    private JSONObject schedules(JSONObject order) throws JSONException {
        LocalDateTime at = LocalDateTime.ofInstant(Instant.parse(order.getString("StartTime")), UBusMemory.TAIPEI);
        String from = order.optString("Origin_Stn"), to = order.optString("Destination_Stn");
        List<UBusMemory.Bus> buses = from.isEmpty() || to.isEmpty() || from.equals(to) ? new ArrayList<>()
                : memory.timetable(order.getString("RegionID_F"), from, order.getString("RegionID_T"), to, at);
        JSONArray data = new JSONArray();
        int seatsLeft = 0;
        for (UBusMemory.Bus bus : buses) {
            int left = memory.seatsLeft(bus);
            seatsLeft += left;
            data.put(new JSONObject().put("SchNo", bus.schNo).put("SchDate", bus.departure.format(DAY))
                    .put("SchTime", bus.departure.format(TIME)).put("RouteName", bus.route()).put("RemainSeat", left));
        }
        return seatsLeft == 0 ? answer(2, "R0001") : answer(0, "").put("Data", data);
    }

    /** The ticket kinds with their prices, and each seat: Status "1" taken, "0" free. */
    private JSONObject pricesAndSeats(String session, JSONObject order) throws JSONException {
        UBusMemory.Bus bus = memory.bus(order.getString("SchNo"));
        if (bus == null) {
            return answer(2, "R0001");
        }
        JSONArray prices = new JSONArray()
                .put(new JSONObject().put("KindCode", "1").put("KindName", "全票").put("Price", bus.fare(true)))
                .put(new JSONObject().put("KindCode", "2").put("KindName", "半票").put("Price", bus.fare(false)));
        JSONArray seats = new JSONArray();
        for (int seat = 1; seat <= UBusMemory.SEATS; seat++) {
            seats.put(new JSONObject().put("SeatNo", String.valueOf(seat)).put("Status", memory.taken(bus, seat, session) ? "1" : "0"));
        }
        JSONArray data = new JSONArray().put(new JSONObject().put("TktPrice", prices).put("SeatStatus", seats));
        return answer(0, "").put("Data", data);
    }

    /** Holds the seats of BookingSeat for the session; Data1 one row a seat, Data2 the sum. */
    private JSONObject confirm(String session, JSONObject order) throws JSONException {
        UBusMemory.Bus bus = memory.bus(order.getString("SchNo"));
        JSONArray chosen = order.getJSONArray("BookingSeat");
        List<Integer> seats = new ArrayList<>();
        List<Boolean> fullFares = new ArrayList<>();
        for (int i = 0; i < chosen.length(); i++) {
            seats.add(Integer.parseInt(chosen.getJSONObject(i).getString("SeatNo")));
            fullFares.add(chosen.getJSONObject(i).getString("KindCode").equals("1"));
        }
        if (bus == null || seats.isEmpty() || !memory.hold(session, bus, seats, fullFares)) {
            return answer(2, "E0001");
        }
        JSONArray rows = new JSONArray();
        int sum = 0;
        for (int i = 0; i < seats.size(); i++) {
            int price = bus.fare(fullFares.get(i));
            sum += price;
            rows.put(new JSONObject().put("SeatNo", String.valueOf(seats.get(i))).put("KindName", fullFares.get(i) ? "全票" : "半票")
                    .put("Price", price).put("OD_Stn", bus.route()).put("SchTime", bus.departure.format(DAY_TIME)));
        }
        return answer(0, "").put("Data1", rows).put("Data2", new JSONArray().put(new JSONObject().put("SumPrice", sum)));
    }

    /**
     * Cancels one seat of a booking, found by its booking code, bus (SchNo and SchTime,
     * "yyyyMMddHHmm") and seat; Q0001 when there is no such booking.
     */
    private JSONObject cancel(JSONObject order) throws JSONException {
        UBusMemory.Bus bus = memory.bus(order.optString("SchNo"));
        boolean found = bus != null && order.optString("SchTime").equals(bus.departure.format(SCH_TIME))
                && order.optString("SeatNo").matches("\\d+")
                && memory.cancel(bus, Integer.parseInt(order.getString("SeatNo")), order.optString("BookingCode"));
        return found ? answer(0, "") : answer(2, "Q0001");
    }

    /** Books the held seats under the booking code; the tickets must be picked up half an hour before. */
    private JSONObject book(String session, JSONObject order) throws JSONException {
        String code = order.getString("BookingCode");
        if (memory.openBookings(code) >= UBusMemory.OPEN_BOOKINGS) {
            memory.release(session);
            return answer(2, "I0004");
        }
        UBusMemory.Booking booking = memory.book(session, code, order.optString("GetTktNum"));
        if (booking == null) {
            return answer(2, "E0001");
        }
        JSONObject row = new JSONObject().put("BookSuccess", "Y")
                .put("ExpirationTime", booking.bus.departure.minusMinutes(30).format(DAY_TIME));
        return answer(0, "").put("Data", new JSONArray().put(row));
    }
}
