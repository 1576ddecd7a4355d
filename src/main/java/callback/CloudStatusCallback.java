/*
 * Declares one callback that receives a BookingStatus from ticket.booking.
 */
package callback;

import ticket.booking.BookingStatus;

/** ErrorDialog's OK hands back the status the dialog shows. */
public interface CloudStatusCallback {
  void onStatus(BookingStatus status);
}
