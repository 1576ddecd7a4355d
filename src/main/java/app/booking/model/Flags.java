package app.booking.model;

public abstract class Flags {
    /**
     * Each value is one distinct bit (1, 2, 4), so they combine with OR.
     *
     * How a finished order is picked up, as the ticket screen reads pickupFlag: paid at a station
     * or store, paid by credit card (a KingBus order held for one hour), or paid at a station only.
     */
    public static int pickupAtStationOrStore = 0b001;
    public static int payByCreditCard        = 0b010;
    public static int pickupAtStationOnly    = 0b100;
}
