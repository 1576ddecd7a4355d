/*
 * Groups four ticket-cancel events in one listener. A request carries the record and its brand, a
 * confirmation carries the order, and the two info clicks carry nothing.
 */
package callback;

import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;
import app.bus.ticket.BookingInfo;

/**
 * Events of a record or ticket row and of the cancel dialogs: a record's cancel button, the
 * dialog's OK with the order to cancel, the booker info button and the route location button.
 */
public interface CancelTicketCallback {
  void onCancelRequested(BookingInfo record, BusBrand brand);

  void onConfirmed(BookingOrder order);

  void onBookerInfoClick();

  void onRouteLocationClick();
}
