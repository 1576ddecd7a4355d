package app.booking.model;

public abstract class Flags {
    /**
     * Each value is one distinct bit (1, 2, 4), so they combine with OR.
     */
    public static int flagFirst     = 0b001;
    public static int flagSecond    = 0b010;
    public static int flagThird     = 0b100;

    /**
     * How a finished order is picked up, as the ticket screen reads pickupFlag: paid at a station
     * or store (flagFirst), or at a station only (flagThird). flagSecond, the credit-card order
     * held for one hour, is neither.
     */
    public static int pickupAtStationOrStore = flagFirst;
    public static int pickupAtStationOnly    = flagThird;
}
