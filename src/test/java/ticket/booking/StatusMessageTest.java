/*
 * Checks that StatusMessage gives every booking status a message of its own. Exactly three
 * statuses get an empty text, and the three unsupported-brand statuses share one text. Two
 * statuses are also checked against their string resources.
 */
package ticket.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.jj.twbus.R;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The messages the screens and dialogs show for a booking status. */
@RunWith(RobolectricTestRunner.class)
public class StatusMessageTest {

  private final Context app = RuntimeEnvironment.getApplication();

  @Test
  public void everyStatusHasItsOwnMessage() {
    // no screen shows these three: they send the user back, or nothing reports them
    EnumSet<BookingStatus> silent = EnumSet.of(BookingStatus.CloudManagerStatusServerError,
        BookingStatus.CloudManagerStatusServerRequsetError, BookingStatus.CloudManagerStatusTicketNotTheSameWithServerTicket);
    // a brand the app cannot book now: one message offering the operator's own page
    EnumSet<BookingStatus> notSupported = EnumSet.of(BookingStatus.CloudManagerStatusBusTypeNotSupport,
        BookingStatus.CloudManagerStatusBusListFailed, BookingStatus.CloudManagerStatusBusSeatFailed);
    // Maps each message to the last status that produced it, so a repeated text reveals the
    // earlier status.
    Map<String, BookingStatus> seen = new HashMap<>();
    for (BookingStatus status : BookingStatus.values()) {
      String message = StatusMessage.getMessage(status, app);
      // The message is empty exactly when the status is one of the three silent ones.
      assertEquals(status.name(), silent.contains(status), message.isEmpty());
      BookingStatus before = seen.put(message, status);
      // A repeat is allowed only for the empty text or between two unsupported-brand statuses; &&
      // binds tighter than ||, so the last two tests form one term.
      assertTrue(status + " shows the message of " + before,
          before == null || message.isEmpty() || notSupported.contains(status) && notSupported.contains(before));
    }
    // The unsupported-brand statuses share msgBusTypeNotSupport, checked here through the seat
    // failure.
    assertEquals(app.getString(R.string.msgBookingSuccess), StatusMessage.getMessage(BookingStatus.CloudManagerStatusDone, app));
    assertEquals(app.getString(R.string.msgBusTypeNotSupport), StatusMessage.getMessage(BookingStatus.CloudManagerStatusBusSeatFailed, app));
  }
}
