package app.booking.model;

public abstract class Flags {
    /**
     * Each value is one distinct bit (1, 2, 4), so they combine with OR.
     */
    public static int flagFirst     = 0b001;
    public static int flagSecond    = 0b010;
    public static int flagThird     = 0b100;
}
