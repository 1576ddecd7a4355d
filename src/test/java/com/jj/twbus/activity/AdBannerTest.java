/*
 * Checks that each screen reached from Home, and each screen along a booking, shows the one
 * AdManager banner inside its own AdView and receives the ad events. assertBanner compares the
 * AdView's child with the manager's view, and assertBannerAndListener also reads the manager's
 * private listener by reflection. The first test walks Home, the order form, the passenger list,
 * records and settings with AppFlow. The second seeds preferences for a returning user, then uses
 * follow to wait for the booking sites before each screen is checked. Every check asks
 * AdManager.getInstance, so the screen in front must have moved that single view into its own
 * AdView.
 */
package com.jj.twbus.activity;

import static com.jj.twbus.testing.AppFlow.clickRow;
import static com.jj.twbus.testing.AppFlow.next;
import static com.jj.twbus.testing.AppFlow.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import ads.AdManager;
import com.google.android.gms.ads.AdView;
import com.jj.twbus.HomeActivity;
import com.jj.twbus.R;
import com.jj.twbus.testing.AppFlow;
import com.jj.twbus.testing.Browser;
import com.jj.twbus.testing.MainLooper;
import java.util.Calendar;
import prefs.AppPreferences;
import sites.BookingSites;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {

  /** The screen's AdView shows the shared banner (the stand-in's placeholder). */
  private static void assertBanner(Activity screen, int adViewId) {
    AdView banner = screen.findViewById(adViewId);
    assertTrue(banner.isShown());
    // The manager's view must sit directly inside this screen's AdView. If the view were still
    // held by a screen shown earlier, this check would fail, which is why the form is checked
    // again after coming back to it.
    assertSame(banner, AdManager.getInstance(screen).getView().getParent());
  }

  /** ... and the ad events go to the screen's own listener. */
  private static void assertBannerAndListener(Activity screen, int adViewId) {
    assertBanner(screen, adViewId);
    // The field is private, so it is read by reflection. Its enclosing class must be the screen's
    // class, which means the listener is an inner or anonymous class declared in that activity.
    Object listener = ReflectionHelpers.getField(AdManager.getInstance(screen), "listener");
    assertEquals(screen.getClass(), listener.getClass().getEnclosingClass());
  }

  @Test
  public void theScreensFromHomeShowTheBannerAndHearItsEvents() {
    HomeActivity home = startApp().get();
    assertBannerAndListener(home, R.id.homeBanner);
    ListView rows = home.findViewById(R.id.homeListView);

    clickRow(rows, 0);
    ActivityController<OrderViewActivityUBusV2> form = next(OrderViewActivityUBusV2.class);
    // The form's right navigation button is pressed before the check, so the banner must still be
    // in place after that change to the form.
    form.get().findViewById(R.id.naviRightBtn).performClick();
    assertBannerAndListener(form.get(), R.id.orderBanner);
    clickRow(form.get().findViewById(R.id.orderViewListView), 0);
    // The controller does not pause or stop the form when the next screen starts, so that
    // lifecycle is driven by hand before the passenger screen opens.
    form.pause().stop();
    ActivityController<UserViewActivity> users = next(UserViewActivity.class);
    assertBannerAndListener(users.get(), R.id.userBanner);
    users.get().findViewById(R.id.naviLeftBtn).performClick();
    // Going back is replayed by destroying the passenger screen and restarting the form. The
    // form's restart path must then take the banner back from the screen that was just closed.
    users.pause().stop().destroy();
    form.restart().start().resume();
    assertBanner(form.get(), R.id.orderBanner); // back on the form

    // Home's row 2 opens the records screen.
    clickRow(rows, 2);
    assertBannerAndListener(next(RecordViewActivityV2.class).get(), R.id.recordBanner);

    // Home's right button opens settings, and settings row 9 opens the notification settings,
    // where only the banner is checked, not the listener.
    home.findViewById(R.id.naviRightBtn).performClick();
    clickRow(next(SettingViewActivity.class).get().findViewById(R.id.settingListView), 9);
    assertBanner(next(NotificationSettingViewActivity.class).get(), R.id.notificationBanner);
  }

  @Test
  @Config(shadows = Browser.class)
  public void theBookingScreensShowTheBannerAndHearItsEvents() throws Exception {
    // Starts the booking sites the app's requests go to, before any screen sends one.
    BookingSites.startForApp();
    // a returning user: the form restores last time's passenger, route, ticket, day and time
    Calendar day = Calendar.getInstance();
    // Two days ahead, so the restored 16:00 departure is still in the future at whatever hour the
    // test runs.
    day.add(Calendar.DAY_OF_MONTH, 2);
    // DEFAULT_USER holds the saved passenger's row id. The first-start flag is cleared and the
    // station preference is marked built, so the form opens directly on the restored choices.
    AppPreferences.getPreferences(AppFlow.app()).edit()
        .putLong("DEFAULT_USER", KingBusFlow.savePassenger("N123456780", "345678"))
        .putBoolean("IS_UBUS_FIRST_TIME_START", false).putBoolean("IS_UBUS_STATION_PREFERENCE_BUILD", true)
        .putInt("UBUS_DISMOUNT_AREA_IDX", 1).putInt("UBUS_TKT_ADULT_AMOUNT", 1)
        .putInt("UBUS_YEAR", day.get(Calendar.YEAR)).putInt("UBUS_MONTH", day.get(Calendar.MONTH))
        .putInt("UBUS_DAY", day.get(Calendar.DAY_OF_MONTH)).putString("UBUS_HOUR_TEXT", "16")
        .putString("UBUS_MIN_TEXT", "00").commit();

    // Home's row 1 opens a form already filled from preferences, so Next starts the search at
    // once.
    KingBusFlow.formFromHome(1).findViewById(R.id.nextBtn).performClick();
    BusListViewActivityUBusV2 buses = follow(BusListViewActivityUBusV2.class);
    assertBannerAndListener(buses, R.id.banner);
    // Row 0 is the list's header, so row 1 is the first bus.
    clickRow(buses.findViewById(R.id.buslistListView), 1);
    BusSeatViewActivityUBusV2 seats = follow(BusSeatViewActivityUBusV2.class);
    assertBannerAndListener(seats, R.id.banner);
    // Seat 9 is found by its text; the right button then moves on to confirmation.
    AppFlow.findByText(seats.findViewById(R.id.seatListListView), "9").performClick();
    seats.findViewById(R.id.naviRightBtn).performClick();
    ConfirmViewActivityUBusV2 confirm = follow(ConfirmViewActivityUBusV2.class);
    assertBannerAndListener(confirm, R.id.confirmBanner);
    confirm.findViewById(R.id.confirmOKButton).performClick();
    TicketViewActivity ticket = follow(TicketViewActivity.class);
    assertBannerAndListener(ticket, R.id.ticketBanner);
  }

  /** Waits for the app to start this screen (after the booking sites answer), then opens it. */
  private static <T extends Activity> T follow(Class<T> screen) {
    // These screens start only after network answers arrive, so the main looper is idled until
    // AppFlow reports the screen started, for at most 20000 ms.
    MainLooper.idleUntil(() -> AppFlow.started(screen), 20000);
    return next(screen).get();
  }
}
