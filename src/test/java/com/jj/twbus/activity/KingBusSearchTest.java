/*
 * Presses Next on a filled KingBus form and follows the search chain: the progress dialog's
 * messages and the bus-list intent it produces. It also checks that a past time or a fourth open
 * order is refused, and that pressing back twice cancels the search. Expected values come from
 * KingBusMemory.SHARED, whose seat counts and timetable the results are checked against. Tests
 * that book through SHARED change what later searches in the same run see.
 */
package com.jj.twbus.activity;

import static com.jj.twbus.activity.KingBusFlow.*;
import static com.jj.twbus.testing.AppFlow.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;
import app.booking.model.BookingOrder;
import app.booking.model.BusSchedule;
import com.jj.twbus.R;
import com.jj.twbus.testing.MainLooper;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;
import prefs.AppPreferences;
import sites.KingBusMemory;
import ticket.booking.BookingStatus;
import ticket.booking.StatusMessage;

/** Next on the KingBus form: the search chain against the order site's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KingBusSearchTest {

  /**
   * Uses the same localized text the app shows for a status, so assertions compare against
   * resources instead of literals.
   */
  private static String message(BookingStatus status) {
    return StatusMessage.getMessage(status, app());
  }

  /**
   * Reads the progress dialog's current message through its Robolectric shadow; String.valueOf
   * turns a null message into "null".
   */
  private static String shown(Dialog progress) {
    return String.valueOf(((ShadowProgressDialog) Shadow.extract(progress)).getMessage());
  }

  @Test
  public void nextFollowsEachStepAndOpensTheBusList() throws Exception {
    OrderViewActivityUBusV2 form = fillForm("A300000001", 1, 0, slot(1, 0), null);
    pressNext(form);
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress.isShowing());
    Set<String> steps = new HashSet<>();
    // The message is sampled on each idle step until the dialog closes or 20000 ms pass; the
    // generic loading text is removed before comparing.
    MainLooper.idleUntil(() -> {
      steps.add(shown(progress));
      return !progress.isShowing();
    }, 20000);
    steps.remove(app().getString(R.string.loading));
    Set<String> chain = new HashSet<>(List.of(message(BookingStatus.CloudManagerStatusSendUserData),
        message(BookingStatus.CloudManagerStatusSelectTime), message(BookingStatus.CloudManagerStatusSendTime),
        message(BookingStatus.CloudManagerStatusSendStation)));
    // Only containment is checked, since a fast step may never be sampled; the last message must
    // still be the station step.
    assertTrue(steps + " within " + chain, chain.containsAll(steps));
    assertEquals(message(BookingStatus.CloudManagerStatusSendStation), shown(progress));

    BookingOrder found = order(expectNext(form));
    // Each of the six departures must match its coach in KingBusMemory: vacancy equals seats left,
    // the stop text starts with the three-row or four-row prefix, and the bus does not leave
    // before the asked date and time.
    assertEquals(6, found.departSchedules.size());
    LocalDateTime asked = LocalDateTime.parse(found.tripInfo.date + " " + found.tripInfo.hour + ":" + found.tripInfo.minute,
        DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm"));
    for (BusSchedule bus : found.departSchedules) {
      KingBusMemory.Bus coach = coach(found, bus, false);
      assertEquals(String.valueOf(KingBusMemory.SHARED.seatsLeft(coach)), bus.vacancy);
      assertTrue(bus.stopStation.startsWith(coach.threeRow ? "（國光號）" : "（中興號）"));
      assertFalse(coach.departure.isBefore(asked));
    }
  }

  @Test
  public void aDepartureEarlierThanNowIsRefused() throws Exception {
    // Midnight today has already passed, so the search is refused with the earlier-than-now status
    // and no bus list opens.
    Calendar midnight = Calendar.getInstance();
    midnight.set(Calendar.HOUR_OF_DAY, 0);
    midnight.set(Calendar.MINUTE, 0);
    OrderViewActivityUBusV2 form = fillForm("A300000002", 1, 0, midnight, null);
    assertNull(next(form));
    assertEquals(message(BookingStatus.CloudManagerStatusSelectedTimeCanNotEarlierThanNow), errorMessage(form));
  }

  @Test
  public void aFourthOpenOrderIsRefusedAndTheUserCleared() throws Exception {
    String id = "A300000003";
    // Three bookings for this id on one bus 5 days ahead each take the first seat still free,
    // leaving the id with three open orders before the form searches.
    KingBusMemory.Bus bus = KingBusMemory.SHARED.timetable("A03", "A15", LocalDateTime.now().plusDays(5)).get(0);
    for (int i = 0; i < 3; i++) {
      List<String> free = new ArrayList<>(bus.seats());
      free.removeAll(KingBusMemory.SHARED.taken(bus));
      KingBusMemory.SHARED.book(id, MOBILE, List.of(new KingBusMemory.Leg(bus, List.of(free.get(0)), List.of("1"))));
    }
    OrderViewActivityUBusV2 form = fillForm(id, 1, 0, slot(1, 0), null);
    assertNull(next(form));
    assertEquals(message(BookingStatus.CloudManagerStatusMeetMaxBookingLimit), errorMessage(form));

    // Confirming the error clears the passenger: DEFAULT_USER becomes -1, userId is null and the
    // user row shows its prompt hint.
    errorOk(form);
    assertEquals(-1L, AppPreferences.getPreferences(app()).getLong("DEFAULT_USER", 0));
    assertNull(form.orderData.details.userId);
    assertEquals(app().getString(R.string.orderSelectUser), ((TextView) form.getListRowView(0).findViewById(R.id.middleTextView)).getHint());
  }

  @Test
  public void backTwiceOnTheProgressCancelsTheSearch() throws Exception {
    OrderViewActivityUBusV2 form = fillForm("A300000004", 1, 0, slot(1, 0), null);
    pressNext(form);
    Dialog progress = ShadowDialog.getLatestDialog();
    // The first back press only shows a toast and keeps the progress dialog; a second press 250 ms
    // later closes it.
    progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertEquals(app().getString(R.string.msgCancelRequest), ShadowToast.getTextOfLatestToast());
    assertTrue(progress.isShowing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertFalse(progress.isShowing());

    // About 1.5 s of wall time is idled so a late reply could arrive; no next activity or error
    // dialog may appear, so the search was dropped.
    long end = System.currentTimeMillis() + 1500;
    MainLooper.idleUntil(() -> System.currentTimeMillis() > end, 5000);
    assertNull(shadowOf(form).getNextStartedActivity());
    assertNull(form.getFragmentManager().findFragmentByTag("errorDialog"));
  }
}
