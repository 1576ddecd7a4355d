/*
 * Exercises OrderViewActivity for KingBus and UBus bookings against the sites the SitesInTaiwan
 * rule serves. A KingBus search and a UBus search that passes the captcha must both open
 * BusListViewActivity. A UBus hour already past must stop before any timetable request is sent.
 * The ticket picker must come back after the app is killed, and a wrong captcha must bring a new
 * image to retry with.
 */
package com.jj.twbus.activity;

import static com.jj.twbus.activity.KingBusFlow.*;
import static com.jj.twbus.activity.OlderFlow.*;
import static com.jj.twbus.testing.AppFlow.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;
import app.booking.model.BusSchedule;
import app.fenrafen.ui.TicketTypeDialog;
import com.android.volley.RequestQueue;
import com.jj.twbus.R;
import com.jj.twbus.testing.AppFlow;
import com.jj.twbus.testing.SitesInTaiwan;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import sites.UBusMemory;
import ticket.booking.BookingStatus;
import ticket.booking.HttpClientManager;
import ticket.booking.StatusMessage;

/** The older booking form (OrderViewActivity), as the newer screens open it on an expired session. */
@RunWith(RobolectricTestRunner.class)
public class OlderBookingFormTest {
  @Rule public final SitesInTaiwan sites = new SitesInTaiwan();

  @Test
  public void kingBusSearchOpensTheOlderBusList() throws Exception {
    OrderViewActivity form = kingBusForm("O800000101", 1, 1);
    // Station 1 to stop 1 is shown as this exact route text.
    assertEquals("台北轉運 -> 頭份", rowText(form, 1));
    Intent found = next(form);
    assertNotNull(found);
    assertEquals(BusListViewActivity.class.getName(), found.getComponent().getClassName());
    BookingOrder order = order(found);
    // The form's two ticket counts total 2 tickets in the found order.
    assertEquals(2, order.ticketCount.kBusTotal);
    assertFalse(order.departSchedules.isEmpty());
  }

  @Test
  public void aFormPausedAndResumedStillOpensItsPickersAndSearches() throws Exception {
    passenger("O800000104");
    OrderViewActivity form = Robolectric.buildActivity(OrderViewActivity.class,
        new Intent(app(), OrderViewActivity.class).putExtra("BusType", BusBrand.BusTypeKingBus))
        .setup().pause().resume().get(); // partly covered, then in front again
    pickKingBusStations(form, 0, 0);
    pickTickets(form, 1, 0);
    pickDateTime(form, slot(1, 0));
    assertEquals(BusListViewActivity.class.getName(), next(form).getComponent().getClassName());
  }

  @Test
  public void uBusSearchWithTheCaptchaOpensTheOlderBusList() throws Exception {
    OrderViewActivity form = uBusForm("O800000102", 1, tomorrowAt(8), 1, 0);
    assertTrue(rowText(form, 1), rowText(form, 1).startsWith("市府轉運站 -> "));
    assertEquals("08:00", rowText(form, 4));
    Intent found = next(form);
    assertNotNull(found);
    assertEquals(BusListViewActivity.class.getName(), found.getComponent().getClassName());
    BookingOrder order = order(found);
    // The first bus is at 08:00 and buses run every half hour to 23:30, so (23.5 - 8) * 2 + 1 = 32
    // schedules, with one schedule number each.
    assertEquals(32, order.departSchedules.size()); // 08:00 to 23:30, every half hour
    BusSchedule first = order.departSchedules.get(0);
    assertEquals("08:00", first.time);
    assertEquals("28", first.vacancy);
    assertEquals(32, order.scheduleNos.size());
  }

  @Test
  public void aUBusHourAlreadyPastTodayIsRefusedAndTheSearchStops() throws Exception {
    LocalDateTime now = UBusMemory.now();
    // The UBus sites' clock is moved to noon today, so midnight today is past for them too;
    // finally resets it so later tests see the real clock.
    UBusMemory.clockShift = Duration.between(now, now.toLocalDate().atTime(12, 0)); // the sites at noon today
    Calendar past = Calendar.getInstance();
    past.set(Calendar.HOUR_OF_DAY, 0);
    List<String> sent = new ArrayList<>();
    try {
      OrderViewActivity form = uBusForm("O800000104", 1, past, 1, 0);
      // Every queued request URL is recorded to prove that no timetable request followed the
      // refusal.
      HttpClientManager.getInstance(app()).requestQueue.addRequestEventListener((request, event) -> {
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sent.add(request.getUrl());
      });
      assertNull(next(form));
      assertEquals(StatusMessage.getMessage(BookingStatus.CloudManagerStatusSelectedTimeCanNotEarlierThanNow, app()), errorMessage(form));
    } finally {
      UBusMemory.clockShift = Duration.ZERO;
    }
    assertTrue(sent.toString(), sent.stream().noneMatch(url -> url.endsWith("webbooking_07ridingtime.php"))); // no bus search after it
  }

  @Test
  public void theTicketPickerComesBackAfterTheAppWasKilledBehindIt() throws Exception {
    passenger("O800000105");
    Intent intent = new Intent(app(), OrderViewActivity.class).putExtra("BusType", BusBrand.BusTypeKingBus);
    ActivityController<OrderViewActivity> form = Robolectric.buildActivity(OrderViewActivity.class, intent).setup();
    // The rules list only appears on a first launch; it is closed when shown so that row 2 can be
    // tapped.
    if (form.get().findViewById(R.id.ruleListView).getVisibility() == View.VISIBLE) form.get().findViewById(R.id.naviRightBtn).performClick();
    tapRow(form.get(), 2);
    ListView types = dialog(form.get(), "ticketTypePicker").findViewById(R.id.ticketTypeList);
    row(types, 0).findViewById(R.id.tktTypeAdd).performClick();
    row(types, 1).findViewById(R.id.tktTypeAdd).performClick();

    // the system kills the app in the background (the picker's statics go with it); it is opened again
    form = AppFlow.killAndReopen(form, TicketTypeDialog.class);
    // After the rebuild the picker is found again by tag, and its OK must keep the adult and the
    // child.
    dialog(form.get(), "ticketTypePicker").findViewById(R.id.ticketTypeOKBtn).performClick();
    AppFlow.idle();
    assertEquals("全票x1 孩童票x1", rowText(form.get(), 2));
  }

  @Test
  public void aWrongCaptchaSaysSoAndBringsANewOne() throws Exception {
    Calendar at = Calendar.getInstance();
    at.add(Calendar.DATE, 1);
    OrderViewActivity form = uBusForm("O800000103", 2, at, 1, 0); // 景美站
    EditText captcha = form.findViewById(R.id.captchaEditText);
    // The field gets a text that differs from whatever it holds, so the code sent is never the one
    // the form filled in.
    captcha.setText(captcha.getText().toString().equals("0000") ? "1111" : "0000");
    assertNull(next(form));
    assertEquals(StatusMessage.getMessage(BookingStatus.CloudManagerStatusCaptchaError, app()), errorMessage(form));

    View image = form.findViewById(R.id.captchaButton);
    // OK on the error clears the field. awaitCaptcha waits for the new image before a fresh code
    // is typed, and the retried search must open the bus list.
    AppFlow.clickOk(AppFlow.platformDialog(form, "errorDialog"));
    assertEquals("", captcha.getText().toString());
    awaitCaptcha(image);
    typeCaptcha(form);
    assertEquals(BusListViewActivity.class.getName(), next(form).getComponent().getClassName());
  }
}
