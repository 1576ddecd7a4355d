/*
 * Drives the home screen through the AppFlow helpers: where each row leads, how the served remote
 * config refuses a brand or an old version with an error dialog whose OK opens a web page or the
 * store, and when the rating dialog appears after repeated starts. Each test starts the app with
 * startApp and checks the activities it starts; tearDown clears the served config so it does not
 * carry over. The rating tests depend on launches adding up across startApp calls within one test.
 */
package com.jj.twbus;

import static com.jj.twbus.testing.AppFlow.app;
import static com.jj.twbus.testing.AppFlow.clearRemoteConfig;
import static com.jj.twbus.testing.AppFlow.clickOk;
import static com.jj.twbus.testing.AppFlow.clickRow;
import static com.jj.twbus.testing.AppFlow.find;
import static com.jj.twbus.testing.AppFlow.findByText;
import static com.jj.twbus.testing.AppFlow.idle;
import static com.jj.twbus.testing.AppFlow.next;
import static com.jj.twbus.testing.AppFlow.nextIntent;
import static com.jj.twbus.testing.AppFlow.onlyABrowser;
import static com.jj.twbus.testing.AppFlow.platformDialog;
import static com.jj.twbus.testing.AppFlow.serveRemoteConfig;
import static com.jj.twbus.testing.AppFlow.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.RatingBar;
import androidx.fragment.app.DialogFragment;
import app.booking.model.BusBrand;
import com.jj.twbus.activity.OrderViewActivityUBusV2;
import com.jj.twbus.activity.RecordViewActivityV2;
import com.jj.twbus.activity.SettingViewActivity;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import rating.RatingDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
  /**
   * The store intent's data, compared against what a good rating or a too old version starts.
   */
  private static final String STORE = "market://details?id=com.jj.twbus";

  @After
  public void tearDown() {
    clearRemoteConfig();
  }

  /**
   * The home list; tests click position 0 and 1 for the two brands and 2 for the records.
   */
  private static ListView rows(HomeActivity home) {
    return home.findViewById(R.id.homeListView);
  }

  @Test
  public void homeRowsOpenTheBookingFormsTheRecordsAndTheSettings() {
    HomeActivity home = startApp().get();
    ListView list = rows(home);
    assertEquals(3, list.getAdapter().getCount());

    // Both brand rows open OrderViewActivityUBusV2 and differ only in the BusType extra.
    clickRow(list, 0);
    assertEquals(BusBrand.BusTypeKingBus, nextIntent(OrderViewActivityUBusV2.class).getSerializableExtra("BusType"));
    clickRow(list, 1);
    assertEquals(BusBrand.BusTypeUBus, nextIntent(OrderViewActivityUBusV2.class).getSerializableExtra("BusType"));
    clickRow(list, 2);
    nextIntent(RecordViewActivityV2.class);
    // The navigation bar's right button opens the settings.
    home.findViewById(R.id.naviRightBtn).performClick();
    nextIntent(SettingViewActivity.class);
  }

  @Test
  public void remoteConfigDecidesTheBrandsTheLimitAndTheLastBookingDate() {
    // Today plus nine days, written as yyyy/MM/dd, is served as the last booking date, so the date
    // picker's row count shows which limit was applied.
    Calendar lastDate = Calendar.getInstance();
    lastDate.add(Calendar.DAY_OF_MONTH, 9);
    serveRemoteConfig("{\"AndroidBusConfig\": {\"supportBusList\": [\"kbus\"]},"
        + " \"KBusBookingDateLimitDays\": \"5\","
        + " \"KBusMaximumBookingDate\": \"" + new SimpleDateFormat("yyyy/MM/dd").format(lastDate.getTime()) + "\"}");
    HomeActivity home = startApp().get(); // its resume fetched the values

    clickRow(rows(home), 1); // UBus left the list: its booking page is offered
    // The refusal is a platform DialogFragment tagged errorDialog, whose OK opens the brand's web
    // booking page.
    AlertDialog dialog = platformDialog(home, "errorDialog");
    assertEquals(home.getString(R.string.msgBusTypeNotSupport), shadowOf(dialog).getMessage().toString());
    clickOk(dialog);
    assertEquals("https://booking.ubus.com.tw/TKT/booking", shadowOf(app()).getNextStartedActivity().getDataString());

    clickRow(rows(home), 0);
    OrderViewActivityUBusV2 form = next(OrderViewActivityUBusV2.class).get();
    form.findViewById(R.id.naviRightBtn).performClick(); // the rules shown on a first start: done
    // Row 3 of the order form opens the date picker, found by its tag datePicker.
    clickRow(form.findViewById(R.id.orderViewListView), 3);
    DialogFragment dates = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("datePicker");
    // today and 9 more days: the last booking date (the 5-day limit alone would give 5, none 15)
    assertEquals(10, ((ListView) dates.getDialog().findViewById(R.id.dateListListView)).getAdapter().getCount());
  }

  @Test
  public void theOfferOpenWhenTheScreenTurnsClosesAndComesAgain() {
    // Only kbus is served, so tapping row 1 is refused.
    serveRemoteConfig("{\"AndroidBusConfig\": {\"supportBusList\": [\"kbus\"]}}");
    ActivityController<HomeActivity> home = startApp();
    clickRow(rows(home.get()), 1);
    platformDialog(home.get(), "errorDialog");
    home.recreate(); // its OK would act for the screen gone: it closes
    // Idling lets the dismissal run before the fragment lookup.
    idle();
    assertNull(home.get().getFragmentManager().findFragmentByTag("errorDialog"));

    // On the recreated screen the offer works again and its OK still opens the web page.
    clickRow(rows(home.get()), 1);
    clickOk(platformDialog(home.get(), "errorDialog"));
    assertEquals("https://booking.ubus.com.tw/TKT/booking", shadowOf(app()).getNextStartedActivity().getDataString());
  }

  @Test
  public void anOlderVersionIsSentToTheStorePage() {
    serveRemoteConfig("{\"AndroidBusConfig\": {\"supportBusList\": [\"kbus\", \"ubus\"], \"supportMinVersion\": \"2.6\"}}");
    ActivityController<HomeActivity> home = startApp(); // the splash's config: supported; the fetch: not
    // The fetched minimum is read only when a home screen is made, so this first screen shows no
    // dialog.
    assertNull(home.get().getFragmentManager().findFragmentByTag("errorDialog"));

    home.recreate(); // the next time the home screen is made
    AlertDialog dialog = platformDialog(home.get(), "errorDialog");
    assertEquals(home.get().getString(R.string.msgVersionNotSupport), shadowOf(dialog).getMessage().toString());
    // While the version is refused the home list is empty, so no brand can be opened behind the
    // dialog.
    assertEquals(0, rows(home.get()).getAdapter().getCount());
    clickOk(dialog);
    assertEquals(STORE, shadowOf(app()).getNextStartedActivity().getDataString());

    // no store app: the web page
    onlyABrowser();
    home.recreate();
    clickOk(platformDialog(home.get(), "errorDialog"));
    // The fallback is the store's HTTPS page for the same package id.
    assertEquals("https://play.google.com/store/apps/details?id=com.jj.twbus",
        shadowOf(app()).getNextStartedActivity().getDataString());
  }

  /** Starts the app this many times; the rating dialog showing at the end, or null. */
  private static RatingDialog launch(int times) {
    // Each startApp counts as one launch; getLatestDialog can return a dialog that was already
    // closed, hence the isShowing check.
    for (int i = 0; i < times; i++) startApp();
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog instanceof RatingDialog && dialog.isShowing() ? (RatingDialog) dialog : null;
  }

  private static void rateAndSubmit(RatingDialog dialog, float stars) {
    // Sets the stars on the dialog's RatingBar and presses its OK button, found by its text;
    // idling lets the click's result run.
    find(dialog.getWindow().getDecorView(), RatingBar.class).setRating(stars);
    findByText(dialog.getWindow().getDecorView(), app().getString(android.R.string.ok)).performClick();
    idle();
    assertFalse(dialog.isShowing());
  }

  @Test
  public void aGoodRatingOpensTheStorePage() {
    // Nine launches bring no dialog and the tenth does; four stars count as a good rating.
    assertNull(launch(9));
    rateAndSubmit(launch(1), 4);
    assertEquals(STORE, shadowOf(app()).getNextStartedActivity().getDataString());
    // After a good rating the dialog stays away, even after ten more launches.
    assertNull(launch(10));
  }

  @Test
  public void aLowRatingGetsTheApology() {
    // Three stars is low: an apology toast and no store page.
    rateAndSubmit(launch(10), 3);
    assertEquals(app().getString(R.string.sorry_rating_msg), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(app()).getNextStartedActivity());
  }

  @Test
  public void laterAsksAgainAfterTheThresholdAndNeverStopsAsking() {
    RatingDialog dialog = launch(10);
    // Remind later closes the dialog and restarts the count: nine more launches show nothing and
    // the tenth shows it again.
    findByText(dialog.getWindow().getDecorView(), app().getString(R.string.remind_later_msg)).performClick();
    assertFalse(dialog.isShowing());
    assertNull(launch(9));

    dialog = launch(1);
    // Never closes it for good: twenty more launches show nothing.
    findByText(dialog.getWindow().getDecorView(), app().getString(R.string.never_msg)).performClick();
    assertFalse(dialog.isShowing());
    assertNull(launch(20));
  }
}
