/*
 * Tests the records screen opened from Home, using bookings placed through the newer screens with
 * RecordsFlow. The tests cover the empty state and each row's brand, colour, time, route and store
 * icons. They also cover the expired mark once the clock passes a departure, a record's ticket
 * with its boarding point and booker, and the booker dialog after the app is killed. The last test
 * opens the official record pages in a WebView. Expected values come from the records
 * OrderRecorder saved, which keep booking order. Browser is installed as a shadow for the whole
 * class.
 */
package com.jj.twbus.activity;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static com.jj.twbus.activity.KingBusFlow.listText;
import static com.jj.twbus.activity.KingBusFlow.row;
import static com.jj.twbus.activity.RecordsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import app.bus.ticket.BookingInfo;
import app.bus.ticket.OrderRecorder;
import app.fenrafen.ui.TicketUserInfoDialog;
import com.jj.twbus.R;
import com.jj.twbus.testing.AppFlow;
import com.jj.twbus.testing.Browser;
import com.jj.twbus.testing.SitesInTaiwan;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import sites.KingBusMemory;

/**
 * The records screen from Home's Record row: the bookings made through the app against the
 * stand-in, a record's ticket screen, and the operators' official record pages. The phone is in
 * Taiwan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Browser.class)
public class RecordsTest {
  @Rule public final SitesInTaiwan sites = new SitesInTaiwan();
  /**
   * The application, used to read the saved records and the expected colours and strings.
   */
  private final Application app = AppFlow.app();

  @Test
  public void withNoBookingTheRecordsShowTheNoTicketsText() {
    RecordViewActivityV2 records = openRecords();
    // With no record the no-tickets text is shown and the list is made invisible rather than gone.
    assertEquals(View.VISIBLE, records.findViewById(R.id.recordNoTicketsTextView).getVisibility());
    assertEquals(View.INVISIBLE, recordList(records).getVisibility());
  }

  @Test
  public void theRecordsShowEachBookingAndExpireOnceItsTimeHasPassed() throws Exception {
    Calendar soon = Calendar.getInstance(); // the first half-hour bus an hour and a half away or more
    soon.add(Calendar.MINUTE, 90);
    // Rounds up to a half hour and adds nothing when already on one: 10:00 plus 90 is 11:30 and
    // stays, while 10:10 becomes 11:40, and (30 - 10) % 30 adds 20 more to reach 12:00.
    soon.add(Calendar.MINUTE, (30 - soon.get(Calendar.MINUTE) % 30) % 30);
    // The bus may fall after midnight, so the day offset is 1 when the day of year has changed.
    int days = soon.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR) ? 0 : 1;
    bookUBus("R100000001", days, soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), "1");
    // The UBus booking comes first, because bookUBus picks the first saved passenger.
    bookKingBusRoundTrip("R100000002");
    List<BookingInfo> saved = new OrderRecorder(app).loadAll();
    // Index 1 is the KingBus trip, and the first leg of its site order holds the outbound
    // departure the row must show.
    KingBusMemory.Leg out = KingBusMemory.SHARED.order(saved.get(1).getOrderId()).legs.get(0);

    RecordViewActivityV2 records = openRecords();
    assertEquals(2, shown(records));
    View uBus = row(recordList(records), 1), kingBus = row(recordList(records), 2);
    assertEquals(app.getColor(R.color.uBusTktColor), colour(uBus));
    assertEquals(app.getString(R.string.recordUBus), text(uBus, R.id.recordBusTypeTextView));
    // The row's year/month/day hour:minute, formatted from the same calendar that chose the bus.
    assertEquals(String.format("%tY/%<tm/%<td %<tH:%<tM", soon), text(uBus, R.id.recordScheduleTextView));
    assertEquals("台北轉運站-科技生活館站(竹科站)", text(uBus, R.id.recordFromToTextView));
    // All four store icons show for UBus.
    assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE), stores(uBus));
    assertEquals(app.getColor(R.color.kBusTktColor), colour(kingBus));
    assertEquals(app.getString(R.string.recordKingBus), text(kingBus, R.id.recordBusTypeTextView));
    assertEquals(out.bus.departure.format(java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")),
        text(kingBus, R.id.recordScheduleTextView));
    // The route is passed as the message so that a failure shows it.
    assertTrue(text(kingBus, R.id.recordFromToTextView), text(kingBus, R.id.recordFromToTextView).matches("台北轉運.*頭份\\(來回票\\)"));
    assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE), stores(kingBus)); // no OK store
    // Neither row is marked expired yet.
    assertEquals("", text(uBus, R.id.expiredTitleTextView) + text(kingBus, R.id.expiredTitleTextView));

    TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati")); // the phone's clock six hours on
    records = openRecords();
    // Reopened, the UBus row, whose bus was at most about two hours away, is now marked expired.
    assertEquals(app.getString(R.string.recordExpired), text(row(recordList(records), 1), R.id.expiredTitleTextView));
    // getView is given the expired row as its convertView, so the reused view must have its
    // expired text cleared for the record that has not expired.
    View reused = recordList(records).getAdapter().getView(2, row(recordList(records), 1), recordList(records));
    assertEquals("", text(reused, R.id.expiredTitleTextView)); // to be picked up by tomorrow, in the expired row's view
  }

  @Test
  public void aRecordOpensItsTicketWithTheBookerAndTheBoardingPoint() throws Exception {
    bookUBus("R200000001", 1, 12, 0, "1");
    bookKingBus("R200000002", KingBusFlow.slot(1, 0));
    List<BookingInfo> saved = new OrderRecorder(app).loadAll();
    RecordViewActivityV2 records = openRecords();
    getInstrumentation().callActivityOnPause(records); // a dialog covers part of it, and goes
    getInstrumentation().callActivityOnResume(records);
    // The message each record's location button should show: the fixed UBus boarding text, then
    // the KingBus record's own station name.
    String[] boarding = {"搭車地點：台北轉運站", saved.get(1).getStationName()};
    for (int i = 0; i < 2; i++) {
      BookingInfo record = saved.get(i);
      Intent[] sent = new Intent[1];
      // Records sit at rows 1 and 2, below the header.
      TicketViewActivity ticket = openTicket(records, i + 1, sent);
      assertTrue(sent[0].getBooleanExtra("isRecordMode", false));
      ListView rows = ticket.findViewById(R.id.ticketListView);
      String shown = listText(rows);
      // The record's date, route, fare and booker name must all appear in the ticket rows.
      for (String expected : new String[] {record.getDepartureDateText(), record.getOutboundRoute(), record.getTotalFare(), record.getBookerName()}) {
        assertTrue(expected + " in " + shown, shown.contains(expected));
      }

      row(rows, 1).findViewById(R.id.ticketContentButton).performClick(); // the route's location button
      assertEquals(boarding[i], ((TextView) ticket.findViewById(R.id.msgView)).getText().toString());
      row(rows, 4).findViewById(R.id.ticketContentButton).performClick(); // the booker's info button
      AlertDialog info = AppFlow.platformDialog(ticket, "tktUserInfo");
      // The booker dialog shows the name, the record's ID and the phone the flow entered.
      assertEquals(Arrays.asList(KingBusFlow.NAME, record.getBookerId(), KingBusFlow.MOBILE),
          Arrays.asList(text(info.findViewById(R.id.tktUserInfoNameRowView), R.id.userInfoRowContentTextView),
              text(info.findViewById(R.id.tktUserInfoIdRowView), R.id.userInfoRowContentTextView),
              text(info.findViewById(R.id.tktUserInfoPhoneRowView), R.id.userInfoRowContentTextView)));
      // Dismissed so that the next record's dialog is the one found.
      info.dismiss();

      ticket.findViewById(R.id.naviLeftBtn).performClick(); // back to the records
      // Going back sets result code 66 and finishes the ticket screen.
      assertEquals(66, shadowOf(ticket).getResultCode());
      assertTrue(ticket.isFinishing());
    }
    // The KingBus record's station begins with the same name as the UBus boarding text.
    assertTrue(saved.get(1).getStationName().startsWith("台北轉運")); // where the KingBus ticket is picked up
  }

  @Test
  public void theBookerComesBackAfterTheAppWasKilledBehindIt() {
    bookUBus("R200000003", 1, 13, 0, "2");
    RecordViewActivityV2 records = openRecords();
    AppFlow.clickRow(recordList(records), 1);
    Intent sent = shadowOf(records).getNextStartedActivityForResult().intent;
    // Built with a controller rather than start, so that killAndReopen can recreate it.
    ActivityController<TicketViewActivity> ticket = Robolectric.buildActivity(TicketViewActivity.class, sent).setup();
    AppFlow.idle();
    // Row 4's button opens the booker dialog, which must be up before the kill.
    row(ticket.get().findViewById(R.id.ticketListView), 4).findViewById(R.id.ticketContentButton).performClick();
    AppFlow.platformDialog(ticket.get(), "tktUserInfo");

    // the system kills the app in the background (the dialog's statics go with it); it is opened again
    ticket = AppFlow.killAndReopen(ticket, TicketUserInfoDialog.class);
    // The name can only come back from what was saved with the screen.
    AlertDialog info = AppFlow.platformDialog(ticket.get(), "tktUserInfo");
    assertEquals(KingBusFlow.NAME, text(info.findViewById(R.id.tktUserInfoNameRowView), R.id.userInfoRowContentTextView));
  }

  @Test
  public void theOfficialRecordPagesOpenInTheWebView() {
    RecordViewActivityV2 records = openRecords();
    // The right button lists the official record pages, two of them.
    records.findViewById(R.id.naviRightBtn).performClick();
    AlertDialog pages = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(2, pages.getListView().getAdapter().getCount());
    // Item 1 opens in WebViewActivity, whose WebView is the first child of its content view.
    shadowOf(pages).clickOnItem(1);
    WebViewActivity web = AppFlow.next(WebViewActivity.class).get();
    WebView page = (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("https://booking.ubus.com.tw/TKT/List#", shadowOf(page).getLastLoadedUrl());
  }

  private static int colour(View row) {
    // The background colour of the title strip, which differs by brand.
    return ((ColorDrawable) row.findViewById(R.id.tktTitleLayout).getBackground()).getColor();
  }

  private static List<Integer> stores(View row) {
    // The visibility of the four store icons, in order from 1 to 4.
    return Arrays.asList(row.findViewById(R.id.recordImg1).getVisibility(), row.findViewById(R.id.recordImg2).getVisibility(),
        row.findViewById(R.id.recordImg3).getVisibility(), row.findViewById(R.id.recordImg4).getVisibility());
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }
}
