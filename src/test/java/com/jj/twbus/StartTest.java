/*
 * Follows a cold start: the launcher intent resolves to SplashActivity, whose setup resets the
 * interstitial counter and stores a default BUS_CONFIG JSON listing both brands and a minimum
 * version. Between 700 and 800 ms later on the main looper it starts HomeActivity and finishes.
 * The home screen built from that intent shows its three rows in order, the title, an enabled
 * right button and a disabled left one, and an AdView banner.
 */
package com.jj.twbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.gms.ads.AdView;
import com.jj.twbus.view.CustomButtom;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import prefs.AppPreferences;

/** The start: the launcher's splash writes its two preferences and opens the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void splashWritesPreferencesThenOpensHome() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = AppPreferences.getPreferences(app);
    // Seeded with 1 so the 0 read below proves the splash wrote it; a missing key would read -1.
    prefs.edit().putInt("ORDER_VIEW_INTERSTITIAL_TRIGGER_COUNTER", 1).commit();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    assertEquals(0, prefs.getInt("ORDER_VIEW_INTERSTITIAL_TRIGGER_COUNTER", -1));
    JSONObject config = new JSONObject(prefs.getString("BUS_CONFIG", null));
    // The config is stored as a JSON string listing kbus then ubus, with 1.5.0 as its minimum
    // version.
    assertEquals("[\"kbus\",\"ubus\"]", config.getJSONArray("supportBusList").toString());
    assertEquals("1.5.0", config.getString("supportMinVersion"));

    // The delay is pinned from both sides: nothing has started after 700 ms and HomeActivity has
    // after 800 in total, so the splash waits more than 700 and at most 800 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    assertNull(shadowOf(splash).getNextStartedActivity());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    Intent next = shadowOf(splash).getNextStartedActivity();
    assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(splash.isFinishing());

    HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
    ListView list = home.findViewById(R.id.homeListView);
    assertEquals(3, list.getAdapter().getCount());
    String[] rows = {home.getString(R.string.KingBus), home.getString(R.string.UBus), home.getString(R.string.Record)};
    for (int i = 0; i < 3; i++) {
      // Each row is made through the adapter's getView and read from its homeListViewRow text, in
      // the order of the string resources above.
      TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.homeListViewRow);
      assertEquals(rows[i], row.getText().toString());
    }
    assertEquals(home.getString(R.string.TWBus), ((TextView) home.findViewById(R.id.naviTitleText)).getText().toString());
    CustomButtom settings = home.findViewById(R.id.naviRightBtn);
    assertTrue(settings.isEnabled());
    // Only the right (settings) button is enabled on the home screen; the left one is off.
    assertTrue(!home.findViewById(R.id.naviLeftBtn).isEnabled());
    assertTrue(home.findViewById(R.id.homeBanner) instanceof AdView);
    assertTrue(home.navigationView.isShown());
  }
}
