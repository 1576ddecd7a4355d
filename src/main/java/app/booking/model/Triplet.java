/*
 * Fields are unchecked; in month, January is 0 and December is 11.
 */
package app.booking.model;

/**
 * One calendar day as three ints: the year, the zero-based month (as Calendar returns it) and the
 * day of the month.
 */
public class Triplet {
    public int year;
    public int month;
    public int day;
}
