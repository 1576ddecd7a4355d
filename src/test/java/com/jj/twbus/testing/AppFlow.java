/*
 * Helpers that drive the app's screens under Robolectric the way a user would. They start from the
 * launch intent, follow each intent the app starts, open platform DialogFragments by tag, tap list
 * rows and dialog buttons, and find views by type or text. Started intents form a queue on the
 * application's shadow: nextIntent consumes the head, started only peeks at it, and forgetStarted
 * empties it. Remote Config values and the static booking limits are process-wide, so tests set
 * and clear them explicitly.
 */
package com.jj.twbus.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.jj.twbus.Firebase.BusConfigManager;
import com.jj.twbus.HomeActivity;
import com.jj.twbus.SplashActivity;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Walks the app as a person does: from the launcher, through the screens the app starts. */
public final class AppFlow {
  private AppFlow() {}

  public static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  public static void idle() {
    // Runs whatever is due on the main looper without moving its clock; delayed posts need idleFor
    // instead.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Makes the Remote Config stand-in serve these values (a JSON object) from now on. */
  public static void serveRemoteConfig(String json) {
    try {
      // Each call writes a new file and repoints remoteconfig.values at it, so the latest JSON
      // wins; the file is removed when the JVM exits.
      File file = File.createTempFile("remoteconfig", ".json");
      file.deleteOnExit();
      Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
      System.setProperty("remoteconfig.values", file.getPath());
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  /** No more remote values, and the limits the app starts with (they are static). */
  public static void clearRemoteConfig() {
    System.clearProperty("remoteconfig.values");
    BusConfigManager.kbusBookingDateLimitDays = 15;
    BusConfigManager.ubusBookingDateLimitDays = 17;
  }

  /** Starts the launcher activity and follows the splash to the home screen. */
  public static ActivityController<HomeActivity> startApp() {
    Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
    // 800 ms of looper time lets the splash's delayed work run; if the splash starts nothing by
    // then, next fails with "nothing was started".
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    ActivityController<HomeActivity> home = next(HomeActivity.class);
    // The splash is torn down only after home is built from the intent the splash sent.
    splash.pause().stop().destroy();
    return home;
  }

  /** Only a web browser is installed: intents nothing handles throw, as on a device. */
  public static void onlyABrowser() {
    shadowOf(app()).checkActivities(true);
    ComponentName browser = new ComponentName("browser", "browser.Browser");
    shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addCategory(Intent.CATEGORY_DEFAULT);
    // Only https VIEW intents with the DEFAULT category resolve to the browser; any other intent
    // still throws.
    web.addDataScheme("https");
    shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, web);
  }

  /** The next intent the app started, checked to be for the given screen. */
  public static Intent nextIntent(Class<? extends Activity> screen) {
    // getNextStartedActivity removes the intent from the queue, so two calls in a row see two
    // different starts.
    Intent intent = shadowOf(app()).getNextStartedActivity();
    assertNotNull("nothing was started", intent);
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    return intent;
  }

  /**
   * The system kills the app behind the screen (the statics of the given classes go with it); the
   * screen is opened again from its saved state.
   */
  @SuppressWarnings("unchecked")
  public static <T extends Activity> ActivityController<T> killAndReopen(ActivityController<T> screen, Class<?>... emptied) {
    Bundle saved = new Bundle();
    Intent intent = screen.get().getIntent();
    // The steps run in the system's order: pause, stop, save state into the bundle, then destroy.
    screen.pause().stop().saveInstanceState(saved).destroy();
    for (Class<?> type : emptied) {
      for (Field field : type.getDeclaredFields()) {
        // Only static fields that are not final are set to null; final ones keep their values.
        if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) ReflectionHelpers.setStaticField(type, field.getName(), null);
      }
    }
    // The same class is rebuilt with its original intent and restored from the saved bundle.
    return Robolectric.buildActivity((Class<T>) screen.get().getClass(), intent).setup(saved);
  }

  /** Opens the screen the app started last, with the intent it sent. */
  public static <T extends Activity> ActivityController<T> next(Class<T> screen) {
    ActivityController<T> controller = Robolectric.buildActivity(screen, nextIntent(screen)).setup();
    idle();
    return controller;
  }

  /** Whether the intent the app started last (not yet followed) is for the given screen. */
  public static boolean started(Class<? extends Activity> screen) {
    Intent next = shadowOf(app()).peekNextStartedActivity();
    return next != null && next.getComponent().getClassName().equals(screen.getName());
  }

  /** Forgets the screens the app started so far (those a finished flow left unfollowed). */
  public static void forgetStarted() {
    shadowOf(app()).clearNextStartedActivities();
  }

  /** A row of a list: its view when shown, else the one the adapter makes. */
  public static View rowView(ListView list, int position) {
    // Child indexes start at the first visible row: with row 3 first on screen, position 5 is
    // child 2. A row off screen gets a fresh view from the adapter, with no view to reuse.
    View row = list.getChildAt(position - list.getFirstVisiblePosition());
    return row != null ? row : list.getAdapter().getView(position, null, list);
  }

  /** Taps a row of a list as a person does (the row's view when shown). */
  public static void clickRow(ListView list, int position) {
    // The item click listener receives the row view, its position and the adapter's id for it.
    list.performItemClick(rowView(list, position), position, list.getAdapter().getItemId(position));
    idle();
  }

  /** The AlertDialog of a platform DialogFragment shown under the tag. */
  public static AlertDialog platformDialog(Activity activity, String tag) {
    // Idling first lets a dialog that was just posted commit its fragment transaction, so the
    // lookup can find it.
    idle();
    Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
    assertNotNull("no dialog " + tag, fragment);
    // This cast fails if the fragment's dialog is not an AlertDialog.
    return (AlertDialog) ((android.app.DialogFragment) fragment).getDialog();
  }

  public static void clickButton(AlertDialog dialog, int which) {
    dialog.getButton(which).performClick();
    idle();
  }

  public static void clickOk(AlertDialog dialog) {
    clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
  }

  /** The first view under root showing this text, or null. */
  public static View findByText(View root, CharSequence text) {
    // Texts are compared as plain strings, so styling is ignored; the search is depth-first in
    // child order, and the first match wins.
    if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) return root;
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = findByText(group.getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The first view under root of this type, or null. */
  public static <V extends View> V find(View root, Class<V> type) {
    // The root itself counts as a match; otherwise the search goes depth-first through the
    // children in order.
    if (type.isInstance(root)) return type.cast(root);
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) {
        V found = find(group.getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }
}
