/*
 * Keeps each seat's state on its Bus: booked maps a seat to its Booking, while heldBy and
 * heldUntil track a session's hold, and the holds map keeps each session's latest Hold so that
 * release and book can find it. Buses are made on demand by timetable, keyed by stations and
 * departure and numbered in the order they are made, so the same run always gets the same SchNo.
 * Every method that reads or changes this state is synchronized on the one instance, and a session
 * must hold its seats before book, which gives null once the hold has lapsed.
 */
package sites;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.booking.model.StationDirectory;

/**
 * Stand-in for what the UBus booking site keeps: the sessions its booking page opens, its buses
 * with their seats (free, held by a session while it confirms, booked) and the bookings. One memory
 * serves every UBus site of the running server (the booking site now; its cancel call and the older
 * web form use the same buses and bookings), kept while the JVM runs.
 */
public final class UBusMemory {

    /** The memory of the running sites (one server a JVM). */
    public static final UBusMemory SHARED = new UBusMemory();

    /** The site's clock and the times it serves are Taiwan's. */
    static final ZoneId TAIPEI = ZoneId.of("Asia/Taipei");
    /** The coach's seats are numbered 1 to 28. */
    static final int SEATS = 28;
    /** A person (booking code, the ID number) may hold this many bookings not yet travelled. */
    static final int OPEN_BOOKINGS = 3;
    /** Seats a session holds while confirming are let go after ten minutes. */
    static final int HOLD_MINUTES = 10;

    /** One run of a coach from one station to another. */
    public static final class Bus {
        public final String schNo, regionFrom, from, regionTo, to;
        public final LocalDateTime departure;
        /** Seat number to the booking that has it. */
        final Map<Integer, Booking> booked = new HashMap<>();
        /** Seat number to the session holding it, and when the hold ends. */
        final Map<Integer, String> heldBy = new HashMap<>();
        final Map<Integer, LocalDateTime> heldUntil = new HashMap<>();

        Bus(String schNo, String regionFrom, String from, String regionTo, String to, LocalDateTime departure) {
            this.schNo = schNo;
            this.regionFrom = regionFrom;
            this.from = from;
            this.regionTo = regionTo;
            this.to = to;
            this.departure = departure;
        }

        /** The full fare grows with the regions crossed; the half fare is half of it. */
        public int fare(boolean full) {
            int fare = 150 + 100 * Math.abs(Integer.parseInt(regionFrom) - Integer.parseInt(regionTo));
            return full ? fare : fare / 2;
        }

        public String route() {
            return stationName(from) + "-" + stationName(to);
        }
    }

    /** The seats one person booked on one bus, with their kinds (true: full fare). */
    public static final class Booking {
        public final String code, ticketNumber;
        public final Bus bus;
        public final List<Integer> seats;
        public final List<Boolean> fullFares;

        Booking(String code, String ticketNumber, Bus bus, List<Integer> seats, List<Boolean> fullFares) {
            this.code = code;
            this.ticketNumber = ticketNumber;
            this.bus = bus;
            this.seats = seats;
            this.fullFares = fullFares;
        }
    }

    /** Seats a session holds on one bus while it confirms, with their kinds. */
    static final class Hold {
        final Bus bus;
        final List<Integer> seats;
        final List<Boolean> fullFares;

        Hold(Bus bus, List<Integer> seats, List<Boolean> fullFares) {
            this.bus = bus;
            this.seats = seats;
            this.fullFares = fullFares;
        }
    }

    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Hold> holds = new HashMap<>();
    private final Map<String, Bus> buses = new HashMap<>();
    private final Map<String, Bus> busesByRun = new HashMap<>();
    private final List<Booking> bookings = new ArrayList<>();

    /** Added to the sites' clock: a test sets the time of day the sites see, and puts back zero. */
    public static Duration clockShift = Duration.ZERO;

    public static LocalDateTime now() {
        return LocalDateTime.now(TAIPEI).plus(clockShift);
    }

    /** A new session: {its id (the cookie), its request verification token}. */
    public synchronized String[] openSession() {
        String[] session = {UUID.randomUUID().toString(), UUID.randomUUID().toString()};
        tokens.put(session[0], session[1]);
        return session;
    }

    /** True when the session is one this site opened and the token is the one its page held. */
    public synchronized boolean valid(String session, String token) {
        return session != null && token != null && token.equals(tokens.get(session));
    }

    /**
     * The buses of the day from one station to another that have not left by the given time (or
     * now). Coaches leave every half hour, day and night.
     */
    public synchronized List<Bus> timetable(String regionFrom, String from, String regionTo, String to, LocalDateTime at) {
        List<Bus> runs = new ArrayList<>();
        LocalDateTime now = now();
        for (LocalDateTime departure = at.toLocalDate().atStartOfDay(); departure.toLocalDate().equals(at.toLocalDate());
                departure = departure.plusMinutes(30)) {
            if (!departure.isBefore(at) && departure.isAfter(now)) {
                String run = from + "|" + to + "|" + departure;
                Bus bus = busesByRun.get(run);
                if (bus == null) {
                    bus = new Bus(String.format("%06d", buses.size() + 1), regionFrom, from, regionTo, to, departure);
                    busesByRun.put(run, bus);
                    buses.put(bus.schNo, bus);
                }
                runs.add(bus);
            }
        }
        return runs;
    }

    public synchronized Bus bus(String schNo) {
        return buses.get(schNo);
    }

    /** True when the seat is booked, or held by another session whose hold still runs. */
    public synchronized boolean taken(Bus bus, int seat, String session) {
        LocalDateTime until = bus.heldUntil.get(seat);
        boolean heldByOther = until != null && until.isAfter(now()) && !bus.heldBy.get(seat).equals(session);
        return bus.booked.containsKey(seat) || heldByOther;
    }

    public synchronized int seatsLeft(Bus bus) {
        int left = 0;
        for (int seat = 1; seat <= SEATS; seat++) {
            left += taken(bus, seat, "") ? 0 : 1;
        }
        return left;
    }

    /**
     * Holds the seats for the session (in place of what it held before), or returns false when one
     * of them is not a seat of the coach or is taken.
     */
    public synchronized boolean hold(String session, Bus bus, List<Integer> seats, List<Boolean> fullFares) {
        for (int seat : seats) {
            if (seat < 1 || seat > SEATS || taken(bus, seat, session)) {
                return false;
            }
        }
        release(session);
        for (int seat : seats) {
            bus.heldBy.put(seat, session);
            bus.heldUntil.put(seat, now().plusMinutes(HOLD_MINUTES));
        }
        holds.put(session, new Hold(bus, seats, fullFares));
        return true;
    }

    /** Lets go of the seats the session holds. */
    public synchronized void release(String session) {
        Hold hold = holds.remove(session);
        if (hold != null) {
            for (int seat : hold.seats) {
                if (session.equals(hold.bus.heldBy.get(seat))) {
                    hold.bus.heldBy.remove(seat);
                    hold.bus.heldUntil.remove(seat);
                }
            }
        }
    }

    /** The person's bookings whose bus has not left yet. */
    public synchronized int openBookings(String code) {
        int open = 0;
        for (Booking booking : bookings) {
            open += booking.code.equals(code) && booking.bus.departure.isAfter(now()) && !booking.seats.isEmpty() ? 1 : 0;
        }
        return open;
    }

    /** The bookings made under the booking code (the ID) and ticket number, oldest first. */
    public synchronized List<Booking> bookings(String code, String ticketNumber) {
        List<Booking> found = new ArrayList<>();
        for (Booking booking : bookings) {
            if (booking.code.equals(code) && booking.ticketNumber.equals(ticketNumber)) {
                found.add(booking);
            }
        }
        return found;
    }

    /** Books the seats the session holds for the person; null when it holds none (or they lapsed). */
    public synchronized Booking book(String session, String code, String ticketNumber) {
        Hold hold = holds.get(session);
        if (hold == null) {
            return null;
        }
        for (int seat : hold.seats) {
            if (!session.equals(hold.bus.heldBy.get(seat)) || !hold.bus.heldUntil.get(seat).isAfter(now())) {
                return null;
            }
        }
        release(session);
        Booking booking = new Booking(code, ticketNumber, hold.bus, new ArrayList<>(hold.seats), hold.fullFares);
        for (int seat : hold.seats) {
            hold.bus.booked.put(seat, booking);
        }
        bookings.add(booking);
        return booking;
    }

    /**
     * Cancels the person's seat on the bus: the booking gives it up and the seat is free again.
     * False when the seat is not booked under that code.
     */
    public synchronized boolean cancel(Bus bus, int seat, String code) {
        Booking booking = bus.booked.get(seat);
        if (booking == null || !booking.code.equals(code)) {
            return false;
        }
        booking.seats.remove(Integer.valueOf(seat));
        bus.booked.remove(seat);
        return true;
    }

    private static Map<String, String> stationNames;

    /** The name of a station code, as the site shows it (the site knows the app's stations). */
    static synchronized String stationName(String code) {
        if (stationNames == null) {
            stationNames = new HashMap<>();
            for (Object group : StationDirectory.getStationGroups()) {
                for (Object station : (List<?>) group) {
                    List<Object> names = new ArrayList<>();
                    names.add(station);
                    List<?> routes = StationDirectory.getStationRoutes((String) station);
                    for (Object route : routes == null ? new ArrayList<>() : routes) {
                        names.addAll((List<?>) route);
                    }
                    for (Object name : names) {
                        stationNames.put(StationDirectory.getStationCode((String) name), ((String) name).trim());
                    }
                }
            }
        }
        return stationNames.getOrDefault(code, code);
    }
}
