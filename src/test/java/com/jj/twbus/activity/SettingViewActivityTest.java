/*
 * Drives the settings screen reached through Home's right navigation button. openSettings and rows
 * are package-level helpers that RuleViewActivityTest also uses. The tests check the ten row
 * labels and the intent each tappable row starts, including the web fallback for the page row.
 * They also check that the header rows start nothing and that the navigation bar's top padding
 * follows a tall status bar.
 */
package com.jj.twbus.activity;

import static com.jj.twbus.testing.AppFlow.app;
import static com.jj.twbus.testing.AppFlow.clickRow;
import static com.jj.twbus.testing.AppFlow.find;
import static com.jj.twbus.testing.AppFlow.idle;
import static com.jj.twbus.testing.AppFlow.next;
import static com.jj.twbus.testing.AppFlow.nextIntent;
import static com.jj.twbus.testing.AppFlow.onlyABrowser;
import static com.jj.twbus.testing.AppFlow.startApp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import app.booking.model.BusRuleMode;
import com.jj.twbus.R;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingViewActivityTest {

  /** Home, then its settings button. */
  static SettingViewActivity openSettings() {
    startApp().get().findViewById(R.id.naviRightBtn).performClick();
    return next(SettingViewActivity.class).get();
  }

  static ListView rows(SettingViewActivity settings) {
    return settings.findViewById(R.id.settingListView);
  }

  @Test
  public void theTenRowsOpenTheRulesMailFacebookAndNotifications() {
    SettingViewActivity settings = openSettings();
    ListView list = rows(settings);
    // A zero marks row 4, whose label is not checked. The other nine must equal their string
    // resources in this order.
    int[] labels = {R.string.settingGeneral, R.string.settingKBusRule, R.string.settingUBusRule,
        R.string.settingTWBusRule, 0, R.string.settingSupport, R.string.settingContact, R.string.settingFB,
        R.string.settingFeedBack, R.string.notificationTitle};
    assertEquals(10, list.getAdapter().getCount());
    for (int i = 0; i < 10; i++) {
      if (labels[i] != 0) assertEquals(settings.getString(labels[i]), text(list, i));
    }

    // Rows 1 to 3 each start RuleViewActivity with a "ruleMode" extra holding their bus mode, in
    // KBus, UBus, TWBus order.
    BusRuleMode[] modes = {BusRuleMode.RuleModeKBus, BusRuleMode.RuleModeUBus, BusRuleMode.RuleModeTWBus};
    for (int row = 1; row <= 3; row++) {
      clickRow(list, row);
      assertEquals(modes[row - 1], nextIntent(RuleViewActivity.class).getSerializableExtra("ruleMode"));
    }
    // Each assertMail and getNextStartedActivity call takes one started intent. The checks must
    // therefore directly follow their own click.
    clickRow(list, 6);
    assertMail("developer@mail.example");
    clickRow(list, 8);
    assertMail("support@mail.example");
    clickRow(list, 7);
    assertEquals("fb://page/000000000000000", shadowOf(app()).getNextStartedActivity().getDataString());
    clickRow(list, 9);
    nextIntent(NotificationSettingViewActivity.class);
    // Earlier asserts have already taken every intent started so far. A null here means the header
    // rows 0, 4 and 5 started nothing.
    for (int header : new int[] {0, 4, 5}) {
      clickRow(list, header);
      assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }
  }

  @Test
  public void withoutTheFacebookAppThePageOpensOnTheWeb() {
    // With onlyABrowser set up first, row 7 starts the https page rather than the app link the
    // first test sees.
    onlyABrowser();
    clickRow(rows(openSettings()), 7);
    assertEquals("https://www.facebook.com/example-page", shadowOf(app()).getNextStartedActivity().getDataString());
  }

  @Test
  @Config(qualifiers = "xhdpi")
  public void aTallStatusBarGrowsTheBarByItsInsetInDp() throws Exception {
    Class<?> behaviour = Class.forName("org.robolectric.shadows.SystemUi$StatusBarBehavior");
    Object top = Enum.valueOf(Class.forName("org.robolectric.shadows.SystemUi$SystemBar$Side").asSubclass(Enum.class), "TOP");
    Object ui = ReflectionHelpers.callStaticMethod(Class.forName("org.robolectric.shadows.SystemUi"), "systemUiForDefaultDisplay");
    Object before = ReflectionHelpers.callInstanceMethod(ui, "getStatusBarBehavior");
    Object tall = Proxy.newProxyInstance(behaviour.getClassLoader(), new Class<?>[] {behaviour}, (proxy, method, args) ->
        method.getName().equals("calculateSide") ? top : method.getName().equals("calculateSize") ? (Object) 80 : method.invoke(before, args));
    ReflectionHelpers.callInstanceMethod(ui, "setStatusBarBehavior", ReflectionHelpers.ClassParameter.from(behaviour, tall)); // 40 dp, as with a notch
    try {
      View bar = openSettings().findViewById(R.id.orderViewNavi);
      // Runs posted main-looper work before the padding is read.
      idle();
      assertEquals(2 * (40 + 16), bar.getPaddingTop());
    } finally {
      // The previous behaviour is restored in finally, so a failed assert cannot leave the tall
      // bar for later tests.
      ReflectionHelpers.callInstanceMethod(ui, "setStatusBarBehavior", ReflectionHelpers.ClassParameter.from(behaviour, before));
    }
  }

  /**
   * Renders the row at this position through the adapter, with no recycled view, and returns the
   * text of the TextView that find locates in it.
   */
  private static String text(ListView list, int position) {
    return find(list.getAdapter().getView(position, null, list), TextView.class).getText().toString();
  }

  /**
   * Takes the next started intent and requires ACTION_SEND with the given address first in
   * EXTRA_EMAIL.
   */
  private static void assertMail(String address) {
    Intent mail = shadowOf(app()).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals(address, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
  }
}
