/*
 * Opens the notification settings from settings row 9 and checks the ticket-notification switch:
 * it starts on, each click writes IS_TICKET_NOTIFICATION_ON and shows a toast, and a fresh screen
 * shows the saved value.
 */
package com.jj.twbus.activity;

import static com.jj.twbus.testing.AppFlow.clickRow;
import static com.jj.twbus.testing.AppFlow.find;
import static com.jj.twbus.testing.AppFlow.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Switch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import prefs.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingViewActivityTest {

  /**
   * Each call clicks row 9 again and returns the first Switch in the new screen's first list row,
   * so the switch reflects what is stored.
   */
  private static Switch open(ListView settings) {
    clickRow(settings, 9);
    NotificationSettingViewActivity screen = next(NotificationSettingViewActivity.class).get();
    ListView list = screen.findViewById(com.jj.twbus.R.id.notificationSettingListView);
    return find(list.getChildAt(0), Switch.class);
  }

  @Test
  public void theSwitchShowsAndSavesTheTicketNotification() {
    ListView settings = SettingViewActivityTest.rows(SettingViewActivityTest.openSettings());
    Switch toggle = open(settings);
    assertTrue(toggle.isChecked());

    toggle.performClick();
    // Each read uses the opposite of the expected value as its default, so the check fails if the
    // key was never written.
    assertFalse(AppPreferences.getPreferences(toggle.getContext()).getBoolean("IS_TICKET_NOTIFICATION_ON", true));
    assertEquals("通知關閉", ShadowToast.getTextOfLatestToast());

    toggle = open(settings);
    assertFalse(toggle.isChecked());
    toggle.performClick();
    assertTrue(AppPreferences.getPreferences(toggle.getContext()).getBoolean("IS_TICKET_NOTIFICATION_ON", false));
    assertEquals("通知開啟", ShadowToast.getTextOfLatestToast());
  }
}
