package com.jj.twbus.testing;

import java.util.TimeZone;
import org.junit.rules.ExternalResource;
import sites.BookingSites;

/**
 * For a test (a JUnit rule): the booking sites' stand-in running, and the phone in Taiwan. The
 * sites' times are Taiwan's, and the confirm screens' one-hour check reads the phone's clock.
 */
public final class SitesInTaiwan extends ExternalResource {
  private TimeZone zone;

  @Override
  protected void before() throws Throwable {
    BookingSites.startForApp();
    // The previous zone is kept so that after can restore it, even when the test fails.
    zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
  }

  @Override
  protected void after() {
    TimeZone.setDefault(zone);
  }
}
