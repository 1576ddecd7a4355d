/*
 * Callback that receives a BookingOrder through its single method, onResult.
 */
package ticket.booking;

import app.booking.model.BookingOrder;

public interface ResultCallback {
  void onResult(BookingOrder order);
}
