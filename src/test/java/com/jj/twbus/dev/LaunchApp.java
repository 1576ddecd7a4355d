/*
 * Runs the app from its launcher entry up to the first screen that stays open, printing each
 * activity it passes through. It ends with a bitmap of the last window written to disk. The delays
 * are covered by advancing the main looper's clock two seconds after each activity is set up. The
 * chain ends when no further activity has been started.
 */
package com.jj.twbus.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import sites.BookingSites;

/**
 * Not a test: starts the booking sites' stand-in and points the app at it, starts the manifest's
 * MAIN/LAUNCHER activity the way the launcher would, follows the activities it starts once its
 * delays have passed (the splash opens the home screen), and writes the last window as a PNG. Run
 * through {@link Launcher}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

  @Test
  public void launch() throws Exception {
    BookingSites.startForApp();
    Application app = RuntimeEnvironment.getApplication();
    // Null when the manifest declares no MAIN/LAUNCHER activity, which ends the run with an error.
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (intent == null) {
      throw new AssertionError("no MAIN/LAUNCHER activity in " + app.getPackageName());
    }
    Class<? extends Activity> activityClass =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    System.out.println("launching " + intent.getComponent().flattenToShortString());

    ActivityController<? extends Activity> controller =
        Robolectric.buildActivity(activityClass, intent).setup();
    // idleFor moves the looper's clock forward, so delayed posts such as the splash's hand-off run
    // now instead of never.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    Intent next;
    // Each started activity is consumed from the queue, set up and idled in turn; controller
    // always ends on the last one, which is what gets drawn.
    while ((next = shadowOf(app).getNextStartedActivity()) != null) {
      System.out.println("then " + next.getComponent().flattenToShortString());
      controller = Robolectric.buildActivity(
          Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    View window = controller.get().getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size, which follows the Config qualifiers of 360
    // by 640 dp at xhdpi.
    Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    // Launcher passes the output path in the launch.screenshot property; the relative default is
    // made absolute so the printed path can be found.
    File png = new File(System.getProperty("launch.screenshot", "target/screenshot.png")).getAbsoluteFile();
    png.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality argument has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + ": " + png);
    controller.pause().stop().destroy();
  }
}
