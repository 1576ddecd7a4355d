/*
 * Declares one callback that carries a BookingOrder together with an int count of selected seats.
 */
package listener;

import app.booking.model.BookingOrder;

/** The adapter's order, with the chosen seat labels written, and the number of seats chosen. */
public interface SeatSelectListener {
  void onSeatsSelected(BookingOrder order, int selectedCount);
}
