package com.jj.twbus.activity;

import static com.jj.twbus.activity.KingBusFlow.*;
import static com.jj.twbus.activity.OlderFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;
import app.booking.model.BusSchedule;
import com.jj.twbus.R;
import com.jj.twbus.testing.AppFlow;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ticket.booking.BookingStatus;
import ticket.booking.StatusMessage;

/** The older booking form (OrderViewActivity), as the newer screens open it on an expired session. */
@RunWith(RobolectricTestRunner.class)
public class OlderBookingFormTest {
  private static final TimeZone ZONE = TimeZone.getDefault();

  @Before
  public void inTaiwan() {
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei")); // the sites' clock
  }

  @After
  public void back() {
    TimeZone.setDefault(ZONE);
  }

  @Test
  public void kingBusSearchOpensTheOlderBusList() throws Exception {
    passenger("O800000101");
    OrderViewActivity form = openForm(BusBrand.BusTypeKingBus);
    pickKingBusStations(form, 0, 0);
    assertEquals("台北轉運 -> 頭份", rowText(form, 1));
    pickTickets(form, 1, 1);
    pickDateTime(form, slot(1, 0));
    Intent found = next(form);
    assertNotNull(found);
    assertEquals(BusListViewActivity.class.getName(), found.getComponent().getClassName());
    BookingOrder order = order(found);
    assertEquals(2, order.ticketCount.kBusTotal);
    assertFalse(order.departSchedules.isEmpty());
  }

  @Test
  public void uBusSearchWithTheCaptchaOpensTheOlderBusList() throws Exception {
    passenger("O800000102");
    OrderViewActivity form = openForm(BusBrand.BusTypeUBus);
    pickUBusStations(form, 0, 1);
    assertTrue(rowText(form, 1), rowText(form, 1).startsWith("市府轉運站 -> "));
    pickTickets(form, 1, 0);
    Calendar at = Calendar.getInstance();
    at.add(Calendar.DATE, 1);
    at.set(Calendar.HOUR_OF_DAY, 8);
    pickDateTime(form, at);
    assertEquals("08:00", rowText(form, 4));
    typeCaptcha(form);
    Intent found = next(form);
    assertNotNull(found);
    assertEquals(BusListViewActivity.class.getName(), found.getComponent().getClassName());
    BookingOrder order = order(found);
    assertEquals(32, order.departSchedules.size()); // 08:00 to 23:30, every half hour
    BusSchedule first = order.departSchedules.get(0);
    assertEquals("08:00", first.time);
    assertEquals("28", first.vacancy);
    assertEquals(32, order.scheduleNos.size());
  }

  @Test
  public void aWrongCaptchaSaysSoAndBringsANewOne() throws Exception {
    passenger("O800000103");
    OrderViewActivity form = openForm(BusBrand.BusTypeUBus);
    pickUBusStations(form, 0, 2); // 景美站
    pickTickets(form, 1, 0);
    Calendar at = Calendar.getInstance();
    at.add(Calendar.DATE, 1);
    pickDateTime(form, at);
    typeCaptcha(form);
    EditText captcha = form.findViewById(R.id.captchaEditText);
    captcha.setText(captcha.getText().toString().equals("0000") ? "1111" : "0000");
    assertNull(next(form));
    assertEquals(StatusMessage.getMessage(BookingStatus.CloudManagerStatusCaptchaError, app()), errorMessage(form));

    View image = form.findViewById(R.id.captchaButton);
    AppFlow.clickOk(AppFlow.platformDialog(form, "errorDialog"));
    assertEquals("", captcha.getText().toString());
    awaitCaptcha(image);
    typeCaptcha(form);
    assertEquals(BusListViewActivity.class.getName(), next(form).getComponent().getClassName());
  }
}
