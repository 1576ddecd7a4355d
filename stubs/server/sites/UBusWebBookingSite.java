/*
 * Serves each page by its path under /ubus_webbooking/ and decodes the form as Big5. The base data
 * step checks the captcha and opens a Session under a random SessionID. Every later step first
 * refuses a missing session, or one idle for twenty minutes, and then records the visitor's choice
 * on it. Each step rebuilds its choices from StationDirectory and checks the posted code against
 * them, answering with an alert page in the site's phrase rather than throwing. Seats go through
 * UBusMemory's hold and book, while booking numbers and free-seating marks are kept only here,
 * keyed by the identity of each Booking.
 */
package sites;

import app.booking.model.StationDirectory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the older UBus web booking form (ordertickets.ubus.com.tw/ubus_webbooking/): PHP
 * pages in Big5, one step a page, each page's forms carrying the session in hidden fields. The
 * agreement (index.php, which also holds the record search), the base data with a captcha image
 * whose code must be typed back, riding area and station, alighting area and station, date, time
 * range, the riding times with the seats left, quantity, seat choice (at the terminals, "轉運" in
 * the station's name; elsewhere the site gives the seats), confirm and booking success; the record
 * search, its result and the erase page. Buses, seats and bookings are the UBus booking site's
 * ({@link UBusMemory}); outcomes are told in the site's phrases.
 */
public final class UBusWebBookingSite implements HttpHandler {

    static final Charset BIG5 = Charset.forName("Big5");
    static final String AGREE = "瀏覽者尚未同意或是傳送失敗", CAPTCHA_WRONG = "驗證碼輸入錯誤，請重新輸入",
            CAPTCHA_EXPIRED = "驗證碼已經過期，請重新取得", EXPIRED = "操作動作已經超過延遲時間，請重新訂票",
            NO_DATA = "查無資料", BUSY = "可能由於系統繁忙導致資料寫入錯誤，請重新訂票",
            NO_BUS = "您所選擇的日期與時段查詢不到開放班次", ID_LIMIT = "前次訂票紀錄可能尚未取票，暫停訂票";
    /** A captcha holds for five minutes, a step of the form for twenty; tickets: 1 to 4. */
    static final int CAPTCHA_MINUTES = 5, STEP_MINUTES = 20, MAX_TICKETS = 4;
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd"), TIME = DateTimeFormatter.ofPattern("HH:mm"),
            SLASHED = DateTimeFormatter.ofPattern("yyyy/MM/dd"), WRITTEN = DateTimeFormatter.ofPattern("yyyy 年 MM 月 dd 日");

    private static volatile String lastShown;

    /** The code of the captcha image served last, as the person who sees it reads it. */
    public static String lastCaptchaShown() {
        return lastShown;
    }

    /** A person part way through the form. */
    private static final class Session {
        final String uid, mobile;
        LocalDateTime lastStep = UBusMemory.now();
        String ridingArea, ridingStation, dismountArea, dismountStation;
        LocalDate date;
        UBusMemory.Bus bus;
        boolean checkSeat;

        Session(String uid, String mobile) {
            this.uid = uid;
            this.mobile = mobile;
        }
    }

    private final UBusMemory memory;
    private final SecureRandom random = new SecureRandom();
    /** secretCode to {code, issued at}. */
    private final Map<String, Object[]> captchas = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** The booking numbers (訂位代號) the form has given. */
    private final Map<UBusMemory.Booking, String> numbers = new IdentityHashMap<>();
    /** Bookings without chosen seats: the coach's seats are taken, but the tickets say 自由選座. */
    private final Set<UBusMemory.Booking> freeSeating = Collections.newSetFromMap(new IdentityHashMap<>());

    public UBusWebBookingSite(UBusMemory memory) {
        this.memory = memory;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String page = exchange.getRequestURI().getPath().substring("/ubus_webbooking/".length());
        Map<String, String> f = BookingSites.form(exchange, BIG5);
        if (page.equals("include/validate_image.php")) {
            Object[] captcha = captchas.get(f.get("secretCode"));
            if (captcha == null) {
                BookingSites.send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            lastShown = (String) captcha[0];
            BookingSites.send(exchange, 200, "image/png", image(lastShown));
            return;
        }
        String html;
        switch (page) {
            case "":
            case "index.php":
                html = index();
                break;
            case "webbooking_00inputdata.php":
                html = "Y".equals(f.get("i_agree")) ? baseData("webbooking_01ridingarea.php") : error(AGREE);
                break;
            case "webbooking_s01searchRec_input.php":
                html = baseData("webbooking_s02searchRec_result.php");
                break;
            case "webbooking_01ridingarea.php":
                html = ridingAreas(f);
                break;
            case "webbooking_s02searchRec_result.php":
                html = records(f);
                break;
            case "webbooking_s03searchRec_erased.php":
                html = erase(f);
                break;
            default:
                Session s = sessions.get(f.getOrDefault("SessionID", ""));
                if (s == null || s.lastStep.plusMinutes(STEP_MINUTES).isBefore(UBusMemory.now())) {
                    html = error(EXPIRED);
                } else {
                    s.lastStep = UBusMemory.now();
                    html = step(page, s, f);
                }
        }
        if (html == null) {
            BookingSites.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        BookingSites.send(exchange, 200, "text/html; charset=big5", html.getBytes(BIG5));
    }

    private String step(String page, Session s, Map<String, String> f) {
        switch (page) {
            case "webbooking_02ridingstation.php":
                return ridingStations(s, f);
            case "webbooking_03dismountarea.php":
                return dismountAreas(s, f);
            case "webbooking_04dismountstation.php":
                return dismountStations(s, f);
            case "webbooking_05selectdate.php":
                return dates(s, f);
            case "webbooking_06selecttime.php":
                return timeRanges(s, f);
            case "webbooking_07ridingtime.php":
                return ridingTimes(s, f);
            case "webbooking_08setquantity.php":
                return quantity(s, f);
            case "webbooking_09choseseat.php":
                return seats(s, f);
            case "webbooking_14confirmsub.php":
                return confirm(s, f);
            case "webbooking_15bookingsuccess.php":
                return success(s, f);
            default:
                return null;
        }
    }

    // ---- the booking form

    private String index() {
        return page("<form name=\"iagree_form\" method=\"post\" action=\"webbooking_00inputdata.php\">"
                + "本人已閱讀並同意訂票須知 <input type=\"checkbox\" name=\"i_agree\" value=\"Y\" checked></form>"
                + "<form name=\"SearchRec_form_search\" method=\"post\" action=\"webbooking_s01searchRec_input.php\">"
                + hidden("SearchRec", "Y") + "</form>");
    }

    /** The base data form with a new captcha. */
    private String baseData(String action) {
        String secret = UUID.randomUUID().toString().replace("-", "");
        captchas.put(secret, new Object[] {String.format("%04d", random.nextInt(10000)), UBusMemory.now()});
        return page("<form name=\"basedatainput_form\" method=\"post\" action=\"" + action + "\">" + hidden("secretCode", secret)
                + "身分證字號 <input type=\"text\" name=\"UID\" value=\"\"> 手機號碼 <input type=\"text\" name=\"MobileNum\" value=\"\">"
                + " 驗證碼 <img src=\"include/validate_image.php?secretCode=" + secret + "\"> <input type=\"text\" name=\"CheckNum\" value=\"\">"
                + "</form>");
    }

    /** The error phrase of a captcha typed back, or null when it is the one shown (each is used once). */
    private String captchaError(Map<String, String> f) {
        Object[] captcha = captchas.remove(f.getOrDefault("secretCode", ""));
        if (captcha == null || ((LocalDateTime) captcha[1]).plusMinutes(CAPTCHA_MINUTES).isBefore(UBusMemory.now())) {
            return CAPTCHA_EXPIRED;
        }
        return captcha[0].equals(f.get("CheckNum")) ? null : CAPTCHA_WRONG;
    }

    private String ridingAreas(Map<String, String> f) {
        String wrong = captchaError(f);
        String uid = f.getOrDefault("UID", ""), mobile = f.getOrDefault("MobileNum", "");
        if (wrong != null) {
            return error(wrong);
        }
        if (uid.isEmpty() || mobile.isEmpty()) {
            return error(AGREE);
        }
        if (memory.openBookings(uid) >= UBusMemory.OPEN_BOOKINGS) {
            return error(ID_LIMIT);
        }
        String id = UUID.randomUUID().toString();
        sessions.put(id, new Session(uid, mobile));
        StringBuilder forms = new StringBuilder();
        for (Object area : StationDirectory.getDistricts()) {
            String code = StationDirectory.getDistrictCode((String) area);
            forms.append(form("ridingarea_form" + code, "webbooking_02ridingstation.php",
                    hidden("SessionID", id) + hidden("RidingArea", code) + submit("RidingArea_Submit", (String) area)));
        }
        return page(forms.toString());
    }

    private String ridingStations(Session s, Map<String, String> f) {
        int area = StationDirectory.getDistricts().indexOf(districtName(f.get("RidingArea")));
        if (area < 0) {
            return error(BUSY);
        }
        s.ridingArea = f.get("RidingArea");
        StringBuilder forms = new StringBuilder();
        for (Object station : StationDirectory.getStationGroup(area)) {
            String code = StationDirectory.getStationCode((String) station);
            forms.append(form("ridingstation_form" + code, "webbooking_03dismountarea.php",
                    hidden("SessionID", f.get("SessionID")) + hidden("RidingStation", code) + station));
        }
        return page(forms.toString());
    }

    private String dismountAreas(Session s, Map<String, String> f) {
        String riding = ridingName(s, f.get("RidingStation"));
        if (riding == null) {
            return error(BUSY);
        }
        s.ridingStation = f.get("RidingStation");
        StringBuilder forms = new StringBuilder();
        for (Object area : StationDirectory.getStationDistricts(riding)) {
            String code = StationDirectory.getDistrictCode((String) area);
            forms.append(form("dismountarea_form" + code, "webbooking_04dismountstation.php",
                    hidden("SessionID", f.get("SessionID")) + hidden("DismountArea", code) + submit("DismountArea_Submit", (String) area)));
        }
        return page(forms.toString());
    }

    private String dismountStations(Session s, Map<String, String> f) {
        List<?> stations = dismountStationsOf(s, f.get("DismountArea"));
        if (stations == null) {
            return error(BUSY);
        }
        s.dismountArea = f.get("DismountArea");
        StringBuilder forms = new StringBuilder();
        for (Object station : stations) {
            String code = StationDirectory.getStationCode((String) station);
            forms.append(form("dismountstation_form" + code, "webbooking_05selectdate.php",
                    hidden("SessionID", f.get("SessionID")) + hidden("DismountStation", code) + station));
        }
        return page(forms.toString());
    }

    /** The days open for booking: today and the sixteen after it. */
    private String dates(Session s, Map<String, String> f) {
        List<?> stations = dismountStationsOf(s, s.dismountArea);
        String code = f.get("DismountStation");
        boolean known = false;
        for (Object station : stations) {
            known |= StationDirectory.getStationCode((String) station).equals(code);
        }
        if (!known) {
            return error(BUSY);
        }
        s.dismountStation = code;
        StringBuilder forms = new StringBuilder();
        for (LocalDate day = UBusMemory.now().toLocalDate(), last = day.plusDays(16); !day.isAfter(last); day = day.plusDays(1)) {
            forms.append(form("selectdate_form" + day.format(DAY), "webbooking_06selecttime.php",
                    hidden("SessionID", f.get("SessionID")) + hidden("Choice_Date", day.format(DAY)) + submit("Date_Submit", day.format(SLASHED))));
        }
        return page(forms.toString());
    }

    /** The hours of the day (TimeRange 1 for 00:00 to 24 for 23:00) with a bus not yet left. */
    private String timeRanges(Session s, Map<String, String> f) {
        LocalDate day = day(f.get("Choice_Date"));
        if (day == null) {
            return error(NO_BUS);
        }
        s.date = day;
        StringBuilder forms = new StringBuilder();
        for (int range = 1; range <= 24; range++) {
            if (day.atTime(range - 1, 30).isAfter(UBusMemory.now())) {
                forms.append(form("selecttime_form_TimeRange" + range, "webbooking_07ridingtime.php",
                        hidden("SessionID", f.get("SessionID")) + hidden("TimeRange", String.valueOf(range))
                                + submit("Time_Submit", String.format("%02d:00", range - 1))));
            }
        }
        return forms.length() == 0 ? error(NO_BUS) : page(forms.toString());
    }

    /** The buses from the chosen hour to the end of the day, each its form with the seats left. */
    private String ridingTimes(Session s, Map<String, String> f) {
        LocalDate day = day(f.get("Choice_Date"));
        int range = number(f.get("TimeRange"));
        if (day == null || range < 1 || range > 24) {
            return error(NO_BUS);
        }
        s.date = day;
        List<UBusMemory.Bus> buses = memory.timetable(s.ridingArea, s.ridingStation, s.dismountArea, s.dismountStation,
                day.atTime(range - 1, 0));
        if (buses.isEmpty()) {
            return error(NO_BUS);
        }
        StringBuilder rows = new StringBuilder();
        for (UBusMemory.Bus bus : buses) {
            String time = bus.departure.format(TIME);
            rows.append("<table class=\"RidingTime\"><tr><td><table><tr><td class=\"Button_TD_TypeSchedule\">")
                    .append("<form name=\"ridingtime_form").append(bus.schNo).append("\" method=\"post\" action=\"webbooking_08setquantity.php\">")
                    .append(hidden("SessionID", f.get("SessionID"))).append(hidden("SchTime_Schno", bus.schNo))
                    .append(hidden("SchTime_Show", time)).append("</form><!--\n").append(bus.route()).append('\n').append(time)
                    .append("\n--></td></tr></table>剩餘：").append(memory.seatsLeft(bus)).append("</td></tr></table>");
        }
        return page(rows.toString());
    }

    /** The chosen bus: how many tickets, and whether seats are chosen here (at the terminals). */
    private String quantity(Session s, Map<String, String> f) {
        UBusMemory.Bus bus = memory.bus(f.getOrDefault("SchTime_Schno", ""));
        if (bus == null || !bus.from.equals(s.ridingStation) || !bus.to.equals(s.dismountStation)
                || !bus.departure.toLocalDate().equals(s.date) || !bus.departure.isAfter(UBusMemory.now())) {
            return error(BUSY);
        }
        s.bus = bus;
        s.checkSeat = ridingName(s, s.ridingStation).contains("轉運");
        return page("<form name=\"setquantity_form\" method=\"post\" action=\"" + (s.checkSeat ? "webbooking_09choseseat.php" : "webbooking_14confirmsub.php")
                + "\">" + hidden("SessionID", f.get("SessionID")) + hidden("SchTime_Schno", bus.schNo)
                + hidden("SchTime_Show", bus.departure.format(TIME)) + hidden("Choice_Date", s.date.format(DAY))
                + hidden("BegStation_IsCheckSeat", s.checkSeat ? "Y" : "N")
                + " 全票 " + bus.fare(true) + " 元 <select name=\"AdultTkt\"><option>0</option><option>1</option></select>"
                + " 半票 " + bus.fare(false) + " 元 <select name=\"HalfTkt\"><option>0</option><option>1</option></select></form>");
    }

    /** The seat map: free seats to choose, booked (or held) ones shown so. */
    private String seats(Session s, Map<String, String> f) {
        int adults = number(f.get("AdultTkt")), halves = number(f.get("HalfTkt"));
        if (!s.checkSeat || !tickets(adults, halves, f)) {
            return error(BUSY);
        }
        StringBuilder seats = new StringBuilder();
        for (int seat = 1; seat <= UBusMemory.SEATS; seat++) {
            seats.append(memory.taken(s.bus, seat, f.get("SessionID"))
                    ? "<div class=\"SeatStatus_wasBooked\">" + seat + "<br></div>"
                    : "<div class=\"SeatStatus_inChoice\"><input type=\"checkbox\" name=\"SeatBookingRadio_" + seat + "\" value=\"1\">" + seat + "<br></div>");
        }
        return page("<FORM name=\"SeatForm\" method=\"post\" action=\"webbooking_14confirmsub.php\">" + hidden("SessionID", f.get("SessionID"))
                + hidden("SchTime_Schno", s.bus.schNo) + hidden("SchTime_Show", s.bus.departure.format(TIME))
                + hidden("Choice_Date", s.date.format(DAY)) + seats + "</FORM>");
    }

    /** Holds the seats (the chosen ones, or the first free ones) and lists the tickets to confirm. */
    private String confirm(Session s, Map<String, String> f) {
        int adults = number(f.get("AdultTkt")), halves = number(f.get("HalfTkt"));
        if (s.bus == null || !tickets(adults, halves, f)) {
            return error(BUSY);
        }
        List<Integer> seats = new ArrayList<>();
        for (int seat = 1; seat <= UBusMemory.SEATS && seats.size() < adults + halves; seat++) {
            boolean chosen = "1".equals(f.get("SeatBookingRadio_" + seat));
            if (s.checkSeat ? chosen : !memory.taken(s.bus, seat, f.get("SessionID"))) {
                seats.add(seat);
            }
        }
        List<Boolean> fullFares = new ArrayList<>();
        for (int i = 0; i < seats.size(); i++) {
            fullFares.add(i < adults);
        }
        if (seats.size() != adults + halves || !memory.hold(f.get("SessionID"), s.bus, seats, fullFares)) {
            return error(BUSY);
        }
        StringBuilder tickets = new StringBuilder(hidden("SessionID", f.get("SessionID")));
        for (int i = 0; i < seats.size(); i++) {
            tickets.append(hidden("BookingDataSeatno_" + (i + 1), String.valueOf(seats.get(i))))
                    .append(hidden("BookingDataTktkind_" + (i + 1), fullFares.get(i) ? "全票" : "半票"))
                    .append(hidden("BookingDataPrice_" + (i + 1), String.valueOf(s.bus.fare(fullFares.get(i)))));
        }
        return page("<FORM name=\"ConfirmForm\" method=\"post\" action=\"webbooking_15bookingsuccess.php\">" + tickets + "</FORM>");
    }

    /** Books the held seats; the tickets are picked up from the station half an hour before. */
    private String success(Session s, Map<String, String> f) {
        if (memory.openBookings(s.uid) >= UBusMemory.OPEN_BOOKINGS) {
            memory.release(f.get("SessionID"));
            return error(ID_LIMIT);
        }
        UBusMemory.Booking booking = memory.book(f.get("SessionID"), s.uid, s.mobile);
        if (booking == null) {
            return error(BUSY);
        }
        sessions.remove(f.get("SessionID"));
        if (!s.checkSeat) {
            freeSeating.add(booking);
        }
        String number = number(booking);
        LocalDateTime now = UBusMemory.now(), departure = booking.bus.departure;
        StringBuilder tickets = new StringBuilder();
        for (int i = 0; i < booking.seats.size(); i++) {
            tickets.append(hidden("BookingTkt_info1_" + (i + 1), number))
                    .append(hidden("BookingTkt_info2_" + (i + 1), now.format(SLASHED) + "   " + now.format(TIME)))
                    .append(hidden("BookingTkt_info3_" + (i + 1), seat(booking, booking.seats.get(i))));
        }
        return page("訂票成功<FORM id=\"BookingRecPrinting\" name=\"BookingRecPrinting\" method=\"post\" action=\"webbooking_16printing.php\">"
                + hidden("Tkt_Show_FetchTime", departure.format(WRITTEN) + "   " + departure.format(TIME)) + tickets
                + hidden("OpenTimeSting", departure.minusMinutes(30).format(SLASHED) + " " + departure.minusMinutes(30).format(TIME))
                + hidden("UID", s.uid) + hidden("MobileNum", s.mobile) + "</FORM>");
    }

    // ---- the record search

    /** The person's bookings not yet travelled, the latest first; the erase form is for the latest. */
    private String records(Map<String, String> f) {
        String wrong = captchaError(f);
        if (wrong != null) {
            return error(wrong);
        }
        List<UBusMemory.Booking> found = new ArrayList<>();
        for (UBusMemory.Booking booking : memory.bookings(f.getOrDefault("UID", ""), f.getOrDefault("MobileNum", ""))) {
            if (!booking.seats.isEmpty() && booking.bus.departure.isAfter(UBusMemory.now())) {
                found.add(0, booking);
            }
        }
        if (found.isEmpty()) {
            return error(NO_DATA);
        }
        StringBuilder tickets = new StringBuilder();
        int row = 0;
        for (UBusMemory.Booking booking : found) {
            for (int seat : booking.seats) {
                row++;
                tickets.append(hidden("BookingTkt_info1_" + row, booking.bus.departure.format(SLASHED) + " " + booking.bus.departure.format(TIME)))
                        .append(hidden("BookingTkt_info2_" + row, number(booking)))
                        .append(hidden("BookingTkt_info3_" + row, " " + seat(booking, seat) + " "));
            }
        }
        return page("<form name=\"EarseBookingRec\" method=\"post\" action=\"webbooking_s03searchRec_erased.php\">"
                + hidden("UID", found.get(0).code) + hidden("MobileNum", found.get(0).ticketNumber)
                + hidden("BookingNo", number(found.get(0))) + "</form>"
                + "<form name=\"BookingRecPrinting\" method=\"post\" action=\"webbooking_16printing.php\">" + tickets + "</form>");
    }

    /** Gives the booking's seats back to its bus. */
    private String erase(Map<String, String> f) {
        for (UBusMemory.Booking booking : memory.bookings(f.getOrDefault("UID", ""), f.getOrDefault("MobileNum", ""))) {
            if (number(booking).equals(f.get("BookingNo")) && !booking.seats.isEmpty()) {
                for (int seat : new ArrayList<>(booking.seats)) {
                    memory.cancel(booking.bus, seat, booking.code);
                }
                return page("您的訂位紀錄已刪除");
            }
        }
        return page("發生錯誤：" + NO_DATA);
    }

    // ---- helpers

    private String number(UBusMemory.Booking booking) {
        return numbers.computeIfAbsent(booking, b -> String.format("U%07d", numbers.size() + 1));
    }

    private String seat(UBusMemory.Booking booking, int seat) {
        return freeSeating.contains(booking) ? "自由選座" : String.valueOf(seat);
    }

    private boolean tickets(int adults, int halves, Map<String, String> f) {
        return adults >= 0 && halves >= 0 && adults + halves >= 1 && adults + halves <= MAX_TICKETS
                && adults + halves == number(f.get("AllTktAmount"));
    }

    private static String districtName(String code) {
        for (Object area : StationDirectory.getDistricts()) {
            if (StationDirectory.getDistrictCode((String) area).equals(code)) {
                return (String) area;
            }
        }
        return null;
    }

    /** The name of a station of the session's riding area (as the app's lists spell it), or null. */
    private static String ridingName(Session s, String code) {
        int area = StationDirectory.getDistricts().indexOf(districtName(s.ridingArea));
        for (Object station : area < 0 ? new ArrayList<>() : StationDirectory.getStationGroup(area)) {
            if (StationDirectory.getStationCode((String) station).equals(code)) {
                return (String) station;
            }
        }
        return null;
    }

    /** The stations reached from the session's riding station in an alighting area, or null. */
    private static List<?> dismountStationsOf(Session s, String areaCode) {
        String riding = ridingName(s, s.ridingStation);
        List<?> areas = riding == null ? null : StationDirectory.getStationDistricts(riding);
        for (int i = 0; areas != null && i < areas.size(); i++) {
            if (StationDirectory.getDistrictCode((String) areas.get(i)).equals(areaCode)) {
                return (List<?>) StationDirectory.getStationRoutes(riding).get(i);
            }
        }
        return null;
    }

    /** A day open for booking (today and the sixteen after it), or null. */
    private static LocalDate day(String yyyyMMdd) {
        try {
            LocalDate day = LocalDate.parse(yyyyMMdd, DAY), today = UBusMemory.now().toLocalDate();
            return day.isBefore(today) || day.isAfter(today.plusDays(16)) ? null : day;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String page(String body) {
        return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=big5\"><title>統聯客運網路訂票</title></head><body>"
                + body + "</body></html>";
    }

    private static String error(String phrase) {
        return page("<script>alert('" + phrase + "');history.back();</script>");
    }

    private static String form(String name, String action, String inner) {
        return "<form name=\"" + name + "\" id=\"" + name + "\" method=\"post\" action=\"" + action + "\">" + inner + "</form>";
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value + "\">";
    }

    private static String submit(String name, String value) {
        return "<input type=\"submit\" name=\"" + name + "\" value=\"" + value + "\">";
    }

    /** The captcha's four digits drawn as seven-segment figures (no font needed), as a PNG. */
    static byte[] image(String code) throws IOException {
        // segments a..g of 0-9
        int[] lit = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] bars = {{2, 0, 8, 2}, {10, 2, 2, 8}, {10, 12, 2, 8}, {2, 20, 8, 2}, {0, 12, 2, 8}, {0, 2, 2, 8}, {2, 10, 8, 2}};
        BufferedImage image = new BufferedImage(4 * 16 + 4, 26, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, 0xFFFFFF);
            }
        }
        for (int d = 0; d < code.length(); d++) {
            int segments = lit[code.charAt(d) - '0'];
            for (int b = 0; b < 7; b++) {
                if ((segments >> b & 1) == 1) {
                    for (int x = 0; x < bars[b][2]; x++) {
                        for (int y = 0; y < bars[b][3]; y++) {
                            image.setRGB(4 + 16 * d + bars[b][0] + x, 2 + bars[b][1] + y, 0x1E3C78);
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
