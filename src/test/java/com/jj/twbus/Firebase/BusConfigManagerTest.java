/*
 * Tests BusConfigManager's version comparison and its remote config handling. Starting the splash
 * writes a default config; a fetch, as the home screen runs it, replaces the brand list, the
 * minimum version and the per-brand booking day limits, and stores the last bookable date in
 * AppPreferences. Served values go in through AppFlow, and tearDown clears them so the next test
 * starts without them.
 */
package com.jj.twbus.Firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import app.booking.model.BusBrand;
import com.jj.twbus.HomeActivity;
import com.jj.twbus.SplashActivity;
import com.jj.twbus.testing.AppFlow;
import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import prefs.AppPreferences;

/** The remote bus config: which brands book in the app, and from which app version (2.5.9). */
@RunWith(RobolectricTestRunner.class)
public class BusConfigManagerTest {

  @After
  public void tearDown() {
    AppFlow.clearRemoteConfig();
  }

  @Test
  public void versionsCompareNumberByNumber() {
    // Parts are compared as numbers, so 10 beats 9, and when the shared parts match the shorter
    // version is lower: 2.5 sorts below 2.5.0.
    assertEquals(1, BusConfigManager.compareVersions("1.10", "1.9"));
    assertEquals(-1, BusConfigManager.compareVersions("2.5.9", "2.10"));
    assertEquals(0, BusConfigManager.compareVersions("2.5.9", "2.5.9"));
    assertEquals(-1, BusConfigManager.compareVersions("2.5", "2.5.0"));
    assertEquals(1, BusConfigManager.compareVersions("2.x", "1.5.0")); // unreadable: not blocked
  }

  @Test
  public void theSplashConfigBooksBothBrandsInThisVersion() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // Starting the splash from the launcher intent is what writes the default config read below.
    Robolectric.buildActivity(SplashActivity.class, launch).setup();

    assertEquals(Arrays.asList(BusBrand.BusTypeKingBus, BusBrand.BusTypeUBus), BusConfigManager.getSupportedBusTypes(app));
    assertTrue(BusConfigManager.isAppVersionSupported(app));
  }

  @Test
  public void aFetchReplacesBrandsMinimumVersionAndDateLimits() throws Exception {
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

    // AndroidBusConfig is a JSON string inside the JSON, hence the double escaping; tbus matches
    // no brand and is dropped, leaving one brand.
    fetch(home, "{\"AndroidBusConfig\": \"{\\\"supportBusList\\\":[\\\"ubus\\\",\\\"tbus\\\"], \\\"supportMinVersion\\\":\\\"2.5.9\\\"}\","
        + " \"KBusBookingDateLimitDays\": \"20\", \"UBusBookingDateLimitDays\": \"\", \"KBusMaximumBookingDate\": \"2030-01-31\"}");
    assertEquals(Collections.singletonList(BusBrand.BusTypeUBus), BusConfigManager.getSupportedBusTypes(home));
    assertTrue("the minimum version itself is supported", BusConfigManager.isAppVersionSupported(home));
    assertEquals(20, BusConfigManager.kbusBookingDateLimitDays);
    // An empty UBusBookingDateLimitDays gives 17 days; the second fetch, which omits
    // KBusBookingDateLimitDays, sets that limit to 15 rather than keeping 20.
    assertEquals(17, BusConfigManager.ubusBookingDateLimitDays);
    assertEquals("2030-01-31", AppPreferences.getPreferences(home).getString("KBUS_AVAILABLE_BOOKING_DATE", null));

    fetch(home, "{\"AndroidBusConfig\": \"{\\\"supportBusList\\\":[\\\"kbus\\\"], \\\"supportMinVersion\\\":\\\"2.10\\\"}\"}");
    assertEquals(Collections.singletonList(BusBrand.BusTypeKingBus), BusConfigManager.getSupportedBusTypes(home));
    // Compared part by part, the app's version sorts below the new minimum 2.10, so it is no
    // longer supported.
    assertFalse(BusConfigManager.isAppVersionSupported(home));
    assertEquals(15, BusConfigManager.kbusBookingDateLimitDays);
  }

  /** Serves these values from the Remote Config stand-in and fetches them, as the home screen does on resume. */
  private static void fetch(HomeActivity home, String json) {
    AppFlow.serveRemoteConfig(json);
    BusConfigManager.getInstance(home).fetchRemoteConfig();
    // Running the main looper delivers the fetched values before the assertions read them.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
