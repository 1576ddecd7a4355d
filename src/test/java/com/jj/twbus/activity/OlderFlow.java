/*
 * Fills the older booking form one field at a time. It writes the picker positions into the app's
 * preferences, then taps the form row whose dialog opens at them. kingBusForm and uBusForm call
 * these steps in the form's order: passenger, stations, tickets, date and time, and the captcha
 * for UBus. kingBusList and uBusList then press on to the bus list. firstBus and done carry a
 * booking on from the list to the seat and confirm screens through the intent each screen starts.
 * Starting screens, tapping rows and finding dialogs are left to KingBusFlow.
 */
package com.jj.twbus.activity;

import static com.jj.twbus.activity.KingBusFlow.*;
import static com.jj.twbus.testing.AppFlow.app;
import static com.jj.twbus.testing.AppFlow.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import app.booking.model.BusBrand;
import com.jj.twbus.R;
import com.jj.twbus.testing.MainLooper;
import java.time.Duration;
import java.util.Calendar;
import prefs.AppPreferences;
import sites.UBusWebBookingSite;

/**
 * Drives the older booking screens (OrderViewActivity and the screens it leads to) the way a user
 * does, against the booking sites' stand-in; the rest is KingBusFlow's.
 */
final class OlderFlow {
  private OlderFlow() {}

  /** The older form as the newer bus list and confirm screens open it when the session expired. */
  static OrderViewActivity openForm(BusBrand brand) {
    // The brand extra decides which station and time dialogs the form shows later.
    OrderViewActivity form = start(OrderViewActivity.class, new Intent(app(), OrderViewActivity.class)
        .putExtra("BusType", brand).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    // The rules list is not always shown, but while it is visible the right button must be pressed
    // before the form fields can be used.
    if (form.findViewById(R.id.ruleListView).getVisibility() == View.VISIBLE) {
      form.findViewById(R.id.naviRightBtn).performClick(); // the rules read
    }
    return form;
  }

  /** KingBus stations by their places in the picker (from; to among the from station's stops). */
  static void pickKingBusStations(OrderViewActivity form, int from, int to) {
    // The station dialog opens at these saved positions, so its positive button alone selects
    // them.
    prefs().putInt("KBUS_FROM_STATION_IDX", from).putInt("KBUS_TO_STATION_IDX", to).commit();
    // Row 1 of the form is the station row.
    tapRow(form, 1);
    clickPositive(dialog(form, "kBusStationPicker"));
  }

  /** UBus stations: the boarding area and station, Next, then the first alighting area and station. */
  static void pickUBusStations(OrderViewActivity form, int area, int station) {
    // The alighting area and station are both set to 0, so the second OK takes the first of each.
    prefs().putInt("UBUS_RIDING_AREA_IDX", area).putInt("UBUS_RIDING_STATION_IDX", station)
        .putInt("UBUS_DISMOUNT_AREA_IDX", 0).putInt("UBUS_DISMOUNT_STATION_IDX", 0).commit();
    tapRow(form, 1);
    Dialog dialog = dialog(form, "uBusStationPicker");
    // The first OK confirms boarding and moves the dialog on to alighting; the idle lets that
    // switch finish before the second OK.
    dialog.findViewById(R.id.uBusStationPickerOKBtn).performClick();
    idle();
    dialog.findViewById(R.id.uBusStationPickerOKBtn).performClick();
    idle();
  }

  /** The date and the time of a departure: the hour and minute (KingBus) or the hour (UBus). */
  static void pickDateTime(OrderViewActivity form, Calendar at) {
    Calendar today = Calendar.getInstance();
    int days = 0;
    // Counts the days from today to the departure by day of year, so tomorrow gives 1; the count
    // feeds the date picker of row 3.
    for (Calendar day = (Calendar) today.clone(); day.get(Calendar.DAY_OF_YEAR) != at.get(Calendar.DAY_OF_YEAR); day.add(Calendar.DATE, 1)) days++;
    pickDate(form, 3, days);
    // Row 4 opens the time dialog, whose kind follows the form's brand.
    tapRow(form, 4);
    boolean kingBus = form.busType == BusBrand.BusTypeKingBus;
    Dialog dialog = dialog(form, kingBus ? "KBusTimeDialog" : "UBusTimeDialog");
    ((NumberPicker) dialog.findViewById(R.id.hourPicker)).setValue(at.get(Calendar.HOUR_OF_DAY));
    // The KingBus minute picker steps in tens, so 9:40 sets 4 and 9:45 is cut to 4 as well; for
    // UBus only the hour is picked.
    if (kingBus) ((NumberPicker) dialog.findViewById(R.id.minPicker)).setValue(at.get(Calendar.MINUTE) / 10);
    clickPositive(dialog);
  }

  /** Waits for the captcha image, then types the code it shows. */
  static void typeCaptcha(OrderViewActivity form) {
    // The code is read from UBusWebBookingSite only after the image has been shown, so it is the
    // code of the image the form holds.
    awaitCaptcha(form.findViewById(R.id.captchaButton));
    ((EditText) form.findViewById(R.id.captchaEditText)).setText(UBusWebBookingSite.lastCaptchaShown());
  }

  /** Waits until the captcha button shows the image (it is shown empty first, until the image comes). */
  static void awaitCaptcha(View captchaButton) {
    MainLooper.idleUntil(() -> {
      // the image loader hands images over in batches, 100 ms after they come: the clock moves on too
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      // Done only when the button is visible and its background is a bitmap drawable that holds a
      // bitmap.
      return captchaButton.getVisibility() == View.VISIBLE
          && captchaButton.getBackground() instanceof BitmapDrawable
          && ((BitmapDrawable) captchaButton.getBackground()).getBitmap() != null;
    }, 10000);
    assertEquals("", ((TextView) captchaButton).getText().toString()); // the image alone, no word over it
  }

  /** The older KingBus form filled for a passenger with this ID: the first station pair, from tomorrow's time. */
  static OrderViewActivity kingBusForm(String id, int adults, int children) throws Exception {
    passenger(id);
    OrderViewActivity form = openForm(BusBrand.BusTypeKingBus);
    pickKingBusStations(form, 0, 0);
    pickTickets(form, adults, children);
    pickDateTime(form, slot(1, 0));
    return form;
  }

  /** The older UBus form filled: from the first area's station, buses from that hour on; the captcha typed. */
  static OrderViewActivity uBusForm(String id, int station, Calendar at, int adults, int children) throws Exception {
    passenger(id);
    OrderViewActivity form = openForm(BusBrand.BusTypeUBus);
    // Boarding is always in area 0; only the station varies.
    pickUBusStations(form, 0, station);
    pickTickets(form, adults, children);
    pickDateTime(form, at);
    typeCaptcha(form);
    return form;
  }

  /** The older bus list a KingBus search opens. */
  static BusListViewActivity kingBusList(String id, int adults, int children) throws Exception {
    // next follows the form's search to the intent it starts, which opens the older bus list.
    return start(BusListViewActivity.class, next(kingBusForm(id, adults, children)));
  }

  /** The older bus list a UBus search opens. */
  static BusListViewActivity uBusList(String id, int station, Calendar at, int adults, int children) throws Exception {
    return start(BusListViewActivity.class, next(uBusForm(id, station, at, adults, children)));
  }

  /**
   * Only the hour is set, so the minutes keep their present value; the UBus time dialog picks the
   * hour alone.
   */
  static Calendar tomorrowAt(int hour) {
    Calendar at = Calendar.getInstance();
    at.add(Calendar.DATE, 1);
    at.set(Calendar.HOUR_OF_DAY, hour);
    return at;
  }

  /** Taps the list's first bus and waits for the screen it opens. */
  static Intent firstBus(BusListViewActivity buses) {
    tap(buses.findViewById(R.id.buslistListView), 1);
    // The intent is what the bus tap started: the seat screen or, when the site gives the seats,
    // the ticket.
    return expectNext(buses);
  }

  /** Done on the older seat screen opens the older confirm screen. */
  static ConfirmViewActivity done(BusSeatViewActivity seats) {
    // The intent the seat screen started is opened, so the confirm screen gets the order the seat
    // screen passed on.
    seats.findViewById(R.id.naviRightBtn).performClick();
    return start(ConfirmViewActivity.class, shadowOf(seats).getNextStartedActivity());
  }

  /**
   * Returns an editor for the app's preferences, which the form's pickers read their starting
   * positions from.
   */
  private static SharedPreferences.Editor prefs() {
    return AppPreferences.getPreferences(app()).edit();
  }
}
