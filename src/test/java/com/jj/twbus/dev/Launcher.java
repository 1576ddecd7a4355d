/*
 * Runs LaunchApp through JUnit from a plain main method and exits with 0 only when it passed,
 * printing each failure's stack trace.
 */
package com.jj.twbus.dev;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** {@code java -cp <test class path> com.jj.twbus.dev.Launcher [screenshot.png]} */
public final class Launcher {
  public static void main(String[] args) {
    if (args.length > 0) System.setProperty("launch.screenshot", args[0]);
    // A value of robolectric.usePreinstrumentedJars that is already set is kept; otherwise it
    // becomes false.
    System.setProperty("robolectric.usePreinstrumentedJars",
        System.getProperty("robolectric.usePreinstrumentedJars", "false"));
    Result result = new JUnitCore().run(LaunchApp.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
