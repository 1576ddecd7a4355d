/*
 * Helpers that drive the UBus form and the screens after it as a user would, building on
 * KingBusFlow's shared steps. fillForm walks the form in order: rules, user, stations, tickets,
 * date, time. openBusList, openFirstBus and toConfirm then advance one screen each. They wait
 * until the app has started the next activity, then build it with follow from that started intent,
 * so each step takes one intent off the started list.
 */
package com.jj.twbus.activity;

import static com.jj.twbus.activity.KingBusFlow.*;
import static com.jj.twbus.testing.AppFlow.app;
import static com.jj.twbus.testing.AppFlow.idle;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import com.jj.twbus.R;
import com.jj.twbus.testing.AppFlow;
import com.jj.twbus.testing.MainLooper;
import org.robolectric.Robolectric;

/**
 * Drives the UBus booking screens from Home's UBus row the way a user does, against the booking
 * sites' stand-in (the phone in Taiwan); the steps both brands take are KingBusFlow's.
 */
final class UBusFlow {
  private UBusFlow() {}

  /** The form with the rules read and each choice made; the stations are the dialog's first ones. */
  static OrderViewActivityUBusV2 fillForm(String id, int adults, int children, int daysAhead, int hour, int minute) {
    OrderViewActivityUBusV2 form = formFromHome(1);
    // The right button dismisses the rules; the rows below expect the form without them.
    form.findViewById(R.id.naviRightBtn).performClick();
    pickUser(form, id);
    pickStations(form, 0, 0);
    pickTickets(form, adults, children);
    // Row 3 is the date row; daysAhead is the position in its day list, where 0 is today.
    pickDate(form, 3, daysAhead);
    pickTime(form, hour, minute);
    return form;
  }

  /** A saved passenger, picked on the passengers screen the user row opens. */
  static void pickUser(OrderViewActivityUBusV2 form, String id) {
    // The passenger is saved first, so the passengers screen lists it at position 0.
    savePassenger(id, MOBILE);
    tapRow(form, 0);
    Intent asked = AppFlow.nextIntent(UserViewActivity.class);
    UserViewActivity users = Robolectric.buildActivity(UserViewActivity.class, asked).setup().get();
    AppFlow.clickRow(users.findViewById(R.id.userListView), 0);
    // The form receives the passengers screen's result with the intent it asked with, as the
    // system would return it.
    shadowOf(form).receiveResult(asked, shadowOf(users).getResultCode(), shadowOf(users).getResultIntent());
    idle();
  }

  /** The station dialog: the first boarding area and station, then the alighting area and station. */
  static void pickStations(OrderViewActivityUBusV2 form, int alightingArea, int alightingStation) {
    // Boarding defaults to station 0 of the first area.
    pickStations(form, 0, alightingArea, alightingStation);
  }

  /** The station dialog: a boarding station of the first area, then the alighting area and station. */
  static void pickStations(OrderViewActivityUBusV2 form, int boarding, int alightingArea, int alightingStation) {
    tapRow(form, 1);
    Dialog dialog = dialog(form, "uBusStationPicker");
    // Wheel 1 of the boarding container is the station. OK then shows the alighting wheels in the
    // same FrameLayout, which the assert checks.
    turnWheel(dialog.findViewById(R.id.uBusFromStationPicker), 1, boarding);
    dialog.findViewById(R.id.uBusStationPickerOKBtn).performClick();
    idle();
    ViewParent frame = dialog.findViewById(R.id.uBusToStationPicker).getParent(); // the alighting wheels take the boarding ones' place
    assertTrue(frame instanceof FrameLayout && frame == dialog.findViewById(R.id.uBusFromStationPicker).getParent());
    // The area wheel turns before the station wheel, so its listener has run before the station is
    // set.
    turnWheel(dialog.findViewById(R.id.uBusToStationPicker), 0, alightingArea);
    turnWheel(dialog.findViewById(R.id.uBusToStationPicker), 1, alightingStation);
    dialog.findViewById(R.id.uBusStationPickerOKBtn).performClick();
    idle();
  }

  /** Turns one of the two wheels the station picker puts in its container, as a finger does. */
  private static void turnWheel(View container, int wheel, int value) {
    NumberPicker picker = (NumberPicker) ((ViewGroup) container).getChildAt(wheel);
    int old = picker.getValue();
    // setValue alone does not call the listener. The listener is called by hand with the old and
    // new values, and only when the value changes, as a drag would.
    picker.setValue(value);
    NumberPicker.OnValueChangeListener listener = shadowOf(picker).getOnValueChangeListener();
    if (old != value && listener != null) listener.onValueChange(picker, old, value);
  }

  /** The time row: the hour, and the minute by half hours. */
  static void pickTime(OrderViewActivityUBusV2 form, int hour, int minute) {
    tapRow(form, 4);
    Dialog dialog = dialog(form, "KBusTimeDialog");
    ((NumberPicker) dialog.findViewById(R.id.hourPicker)).setValue(hour);
    ((NumberPicker) dialog.findViewById(R.id.minPicker)).setValue(minute / 30);
    clickPositive(dialog);
  }

  /** Next: the booking page, then the buses; Done opens the bus list. */
  static BusListViewActivityUBusV2 openBusList(OrderViewActivityUBusV2 form) {
    form.findViewById(R.id.nextBtn).performClick();
    // Next waits on the site's replies before the list starts, for at most 10000 ms.
    MainLooper.idleUntil(() -> AppFlow.started(BusListViewActivityUBusV2.class), 10000);
    return follow(BusListViewActivityUBusV2.class);
  }

  /** The first bus of the list opens its seat map. */
  static BusSeatViewActivityUBusV2 openFirstBus(OrderViewActivityUBusV2 form) {
    BusListViewActivityUBusV2 buses = openBusList(form);
    // Position 0 is the list's header, so position 1 is the first bus.
    AppFlow.clickRow(buses.findViewById(R.id.buslistListView), 1);
    MainLooper.idleUntil(() -> AppFlow.started(BusSeatViewActivityUBusV2.class), 10000);
    return follow(BusSeatViewActivityUBusV2.class);
  }

  /** Taps the seats of these numbers, then Done: the confirm screen. */
  static ConfirmViewActivityUBusV2 toConfirm(BusSeatViewActivityUBusV2 seats, String... numbers) {
    // Seats are tapped in the given order, which the confirm screen and the record keep.
    for (String number : numbers) seat(seats, number).performClick();
    seats.findViewById(R.id.naviRightBtn).performClick();
    return follow(ConfirmViewActivityUBusV2.class);
  }

  static View seat(Activity seats, String number) {
    // Found by its shown number in the seat list. A missing number fails the test naming it.
    View seat = AppFlow.findByText(seats.findViewById(R.id.seatListListView), number);
    if (seat == null) throw new AssertionError("no seat " + number);
    return seat;
  }

  /** The screen the app started last, from its intent as the system hands it over (parceled). */
  static <T extends Activity> T follow(Class<T> screen) {
    // Writing the intent to a Parcel and reading it back sends its extras through parceling, as a
    // real delivery does.
    Parcel parcel = Parcel.obtain();
    AppFlow.nextIntent(screen).writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    Intent delivered = Intent.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    // Lets the app's own Serializable and Parcelable extras be read back from the parceled copy.
    delivered.setExtrasClassLoader(screen.getClassLoader());
    T activity = Robolectric.buildActivity(screen, delivered).setup().get();
    // Runs posted start-up work before the activity is returned.
    idle();
    return activity;
  }
}
