package sites;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Stand-in for what the KingBus order site keeps: its timetables with each coach's seats, and the
 * orders with their numbers and amounts. One memory serves the KingBus pages of the running server
 * (the order pages and the cancel page), kept while the JVM runs.
 */
public final class KingBusMemory {

    /** The memory of the running sites (one server a JVM). */
    public static final KingBusMemory SHARED = new KingBusMemory();

    /** Seat labels of the three-row coach (國光號) and of the four-row coach (中興號). */
    static final List<String> THREE_ROW_SEATS = new ArrayList<>(), FOUR_ROW_SEATS = new ArrayList<>();

    static {
        for (int seat = 3; seat <= 30; seat++) {
            if (seat != 25) {
                THREE_ROW_SEATS.add(String.format("%02d", seat));
            }
        }
        for (int seat = 1; seat <= 40; seat++) {
            FOUR_ROW_SEATS.add(String.format("%02d", seat));
        }
    }

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    /** One run of a coach from one station to another, with its taken seats. */
    public static final class Bus {
        public final String key, from, to;
        public final LocalDateTime departure;
        public final boolean threeRow;
        public final int fare;
        final TreeSet<String> taken = new TreeSet<>();

        Bus(String from, String to, LocalDateTime departure, boolean threeRow, int fare) {
            this.key = from + "|" + to + "|" + departure;
            this.from = from;
            this.to = to;
            this.departure = departure;
            this.threeRow = threeRow;
            this.fare = fare;
        }

        public List<String> seats() {
            return threeRow ? THREE_ROW_SEATS : FOUR_ROW_SEATS;
        }

        public String coach() {
            return threeRow ? "國光號" : "中興號";
        }
    }

    /** The seats one order holds on one bus, with their ticket types (1 full, 2 child, 4, 5). */
    public static final class Leg {
        public final Bus bus;
        public final List<String> seats, types;

        public Leg(Bus bus, List<String> seats, List<String> types) {
            this.bus = bus;
            this.seats = seats;
            this.types = types;
        }

        public int price(int index) {
            return types.get(index).equals("1") ? bus.fare : bus.fare / 2;
        }
    }

    public static final class Order {
        public final String number, customerId, phone;
        public final List<Leg> legs;
        public final int amount;
        /** Pay at a station or store only while the first departure is two hours away or more. */
        public final boolean payAtStation;
        /** "station" or "card" once the customer chose; the pickup (or payment) deadline. */
        public String payWay;
        public LocalDateTime deadline;
        public boolean open = true;

        Order(String number, String customerId, String phone, List<Leg> legs, int amount, boolean payAtStation) {
            this.number = number;
            this.customerId = customerId;
            this.phone = phone;
            this.legs = legs;
            this.amount = amount;
            this.payAtStation = payAtStation;
        }
    }

    private final Map<String, Bus> buses = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private int sequence;

    /**
     * The next six runs from one station to another at or after the given time. Coaches leave every
     * half hour around the clock (shifted 0, 10 or 20 minutes by route), a three-row coach on the
     * first run of each hour and a four-row coach on the second.
     */
    public synchronized List<Bus> timetable(String from, String to, LocalDateTime at) {
        int shift = Math.floorMod((from + to).hashCode(), 3) * 10;
        int fare = 100 + Math.floorMod(from.hashCode() ^ to.hashCode(), 30) * 10; // the same both ways
        List<Bus> runs = new ArrayList<>();
        for (LocalDateTime day = at.toLocalDate().atStartOfDay(); runs.size() < 6; day = day.plusDays(1)) {
            for (int run = 0; run < 48 && runs.size() < 6; run++) {
                LocalDateTime departure = day.plusMinutes(shift + 30 * run);
                if (!departure.isBefore(at)) {
                    Bus bus = new Bus(from, to, departure, run % 2 == 0, fare);
                    runs.add(buses.computeIfAbsent(bus.key, k -> bus));
                }
            }
        }
        return runs;
    }

    public synchronized Bus bus(String key) {
        return buses.get(key);
    }

    public synchronized int seatsLeft(Bus bus) {
        return bus.seats().size() - bus.taken.size();
    }

    public synchronized List<String> taken(Bus bus) {
        return new ArrayList<>(bus.taken);
    }

    /** True when every seat is one of the coach's and none is taken. */
    public synchronized boolean free(Bus bus, List<String> seats) {
        for (String seat : seats) {
            if (!bus.seats().contains(seat) || bus.taken.contains(seat)) {
                return false;
            }
        }
        return true;
    }

    public synchronized int openOrders(String customerId) {
        int count = 0;
        for (Order order : orders.values()) {
            if (order.open && order.customerId.equals(customerId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Books the legs' seats under a new order number (the date and a running number, 14 digits),
     * or returns null when a seat is taken meanwhile.
     */
    public synchronized Order book(String customerId, String phone, List<Leg> legs) {
        int amount = 0;
        for (Leg leg : legs) {
            if (!free(leg.bus, leg.seats)) {
                return null;
            }
            for (int i = 0; i < leg.seats.size(); i++) {
                amount += leg.price(i);
            }
        }
        for (Leg leg : legs) {
            leg.bus.taken.addAll(leg.seats);
        }
        LocalDateTime now = LocalDateTime.now();
        String number = now.format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%06d", ++sequence);
        boolean payAtStation = !legs.get(0).bus.departure.isBefore(now.plusHours(2));
        Order order = new Order(number, customerId, phone, Collections.unmodifiableList(legs), amount, payAtStation);
        orders.put(number, order);
        return order;
    }

    public synchronized Order order(String number) {
        return number == null ? null : orders.get(number);
    }

    /** The open orders booked under this ID and phone, oldest first. */
    public synchronized List<Order> openOrders(String customerId, String phone) {
        List<Order> open = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.open && order.customerId.equals(customerId) && order.phone.equals(phone)) {
                open.add(order);
            }
        }
        return open;
    }

    /** Ends the order and frees its seats. */
    public synchronized void cancel(Order order) {
        order.open = false;
        for (Leg leg : order.legs) {
            leg.bus.taken.removeAll(leg.seats);
        }
    }
}
