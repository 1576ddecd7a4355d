/*
 * Repeatedly drains the main looper until a condition holds, sleeping 10 ms between rounds, and
 * fails once the timeout passes.
 */
package com.jj.twbus.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.function.BooleanSupplier;

/** Volley answers on its own threads and delivers on the main looper: tests run it until done. */
public final class MainLooper {
  private MainLooper() {}

  public static void idleUntil(BooleanSupplier done, long timeoutMillis) {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      // The condition is checked before the deadline, so a result that arrives in the last round
      // still counts.
      if (done.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMillis + " ms");
      try {
        // The pause lets Volley's own threads finish and post their answers before the next drain.
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
