package com.jj.twbus.activity;

import static com.jj.twbus.activity.KingBusFlow.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import app.booking.model.BusBrand;
import com.jj.twbus.R;
import com.jj.twbus.testing.MainLooper;
import java.util.Calendar;
import sites.UBusWebBookingSite;

/**
 * Drives the older booking screens (OrderViewActivity and the screens it leads to) the way a user
 * does, against the booking sites' stand-in; the rest is KingBusFlow's.
 */
final class OlderFlow {
  private OlderFlow() {}

  private static long lastTap;

  /** The older form as the newer bus list and confirm screens open it when the session expired. */
  static OrderViewActivity openForm(BusBrand brand) {
    OrderViewActivity form = start(OrderViewActivity.class, new Intent(app(), OrderViewActivity.class)
        .putExtra("BusType", brand).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    if (form.findViewById(R.id.ruleListView).getVisibility() == android.view.View.VISIBLE) {
      form.findViewById(R.id.naviRightBtn).performClick(); // the rules read
    }
    return form;
  }

  /** Taps a row of the form (it ignores a tap within 500 ms of the last, by the wall clock). */
  static void tapRow(OrderViewActivity form, int row) {
    long wait = lastTap + 510 - System.currentTimeMillis();
    if (wait > 0) sleep(wait);
    ListView list = form.findViewById(R.id.orderViewListView);
    list.performItemClick(form.getRowView(row), row, row);
    lastTap = System.currentTimeMillis();
    idle();
  }

  static String rowText(OrderViewActivity form, int row) {
    return ((TextView) form.getRowView(row).findViewById(R.id.middleTextView)).getText().toString();
  }

  /** KingBus stations by their places in the picker (from; to among the from station's stops). */
  static void pickKingBusStations(OrderViewActivity form, int from, int to) {
    prefs().putInt("KBUS_FROM_STATION_IDX", from).putInt("KBUS_TO_STATION_IDX", to).commit();
    tapRow(form, 1);
    clickPositive(dialog(form, "kBusStationPicker"));
  }

  /** UBus stations: the boarding area and station, Next, then the first alighting area and station. */
  static void pickUBusStations(OrderViewActivity form, int area, int station) {
    prefs().putInt("UBUS_RIDING_AREA_IDX", area).putInt("UBUS_RIDING_STATION_IDX", station)
        .putInt("UBUS_DISMOUNT_AREA_IDX", 0).putInt("UBUS_DISMOUNT_STATION_IDX", 0).commit();
    tapRow(form, 1);
    Dialog dialog = dialog(form, "uBusStationPicker");
    dialog.findViewById(R.id.uBusStationPickerOKBtn).performClick();
    idle();
    dialog.findViewById(R.id.uBusStationPickerOKBtn).performClick();
    idle();
  }

  /** Taps + on the adult and child rows of the ticket picker (TicketTypeDialog), then OK. */
  static void pickTickets(OrderViewActivity form, int adults, int children) {
    tapRow(form, 2);
    Dialog dialog = dialog(form, "ticketTypePicker");
    ListView types = dialog.findViewById(R.id.ticketTypeList);
    for (int i = 0; i < adults; i++) row(types, 0).findViewById(R.id.tktTypeAdd).performClick();
    for (int i = 0; i < children; i++) row(types, 1).findViewById(R.id.tktTypeAdd).performClick();
    dialog.findViewById(R.id.ticketTypeOKBtn).performClick();
    idle();
  }

  /** The date and the time of a departure: the hour and minute (KingBus) or the hour (UBus). */
  static void pickDateTime(OrderViewActivity form, Calendar at) {
    Calendar today = Calendar.getInstance();
    int days = 0;
    for (Calendar day = (Calendar) today.clone(); day.get(Calendar.DAY_OF_YEAR) != at.get(Calendar.DAY_OF_YEAR); day.add(Calendar.DATE, 1)) days++;
    tapRow(form, 3);
    tap((ListView) dialog(form, "datePicker").findViewById(R.id.dateListListView), days);
    tapRow(form, 4);
    boolean kingBus = form.busType == BusBrand.BusTypeKingBus;
    Dialog dialog = dialog(form, kingBus ? "KBusTimeDialog" : "UBusTimeDialog");
    ((NumberPicker) dialog.findViewById(R.id.hourPicker)).setValue(at.get(Calendar.HOUR_OF_DAY));
    if (kingBus) ((NumberPicker) dialog.findViewById(R.id.minPicker)).setValue(at.get(Calendar.MINUTE) / 10);
    clickPositive(dialog);
  }

  /** Waits for the captcha image, then types the code it shows. */
  static void typeCaptcha(OrderViewActivity form) {
    awaitCaptcha(form.findViewById(R.id.captchaButton));
    ((EditText) form.findViewById(R.id.captchaEditText)).setText(UBusWebBookingSite.lastCaptchaShown());
  }

  /** Waits until the captcha button shows the image (it is shown empty first, until the image comes). */
  static void awaitCaptcha(android.view.View captchaButton) {
    MainLooper.idleUntil(() -> {
      // the image loader hands images over in batches, 100 ms after they come: the clock moves on too
      shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
      return captchaButton.getVisibility() == android.view.View.VISIBLE
          && captchaButton.getBackground() instanceof android.graphics.drawable.BitmapDrawable
          && ((android.graphics.drawable.BitmapDrawable) captchaButton.getBackground()).getBitmap() != null;
    }, 10000);
  }

  /** Taps Next and waits for the bus list's intent (or null, with an error shown). */
  static Intent next(OrderViewActivity form) {
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); // Next ignores taps within 150 ms
    form.findViewById(R.id.nextBtn).performClick();
    return awaitNext(form);
  }

  static void clear() {
    shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities();
  }

  private static android.content.SharedPreferences.Editor prefs() {
    return prefs.AppPreferences.getPreferences(app()).edit();
  }
}
