/*
 * Animates a TextView in and out. slide sets the text, cancels the view's pending hide and any
 * running animation, then fades and slides the view into place over 300 ms. A hide posted on a
 * main-looper Handler, keyed by the view itself, runs 2.8 s after the call and slides the view
 * back out before making it invisible.
 */
package message;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

/**
 * Shows a short message in a screen's msgView (a TextView under the navigation bar, or under a
 * dialog's title): it slides down from behind the bar, offsetPx high, stays a moment, then slides
 * back up and hides. A new message replaces the one showing.
 */
public class MessageHelper {
    private static final long SLIDE_MILLIS = 300;
    private static final long SHOW_MILLIS = 2500;
    /**
     * Bound to the main looper, so the hide runnable always runs on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void showMessage(Activity activity, View msgView, int offsetPx, String message) {
        slide(msgView, offsetPx, message);
    }

    /** The dialog form: msgView lies in dialogView, under a title offsetPx high. */
    public static void showMessage(Context context, View dialogView, View msgView, int offsetPx, String message) {
        slide(msgView, offsetPx, message);
    }

    private static void slide(final View msgView, final int offsetPx, String message) {
        ((TextView) msgView).setText(message);
        // The view is the token, so this drops only the hide queued for this same view. Without
        // it, an earlier message's timer would hide the new text early.
        handler.removeCallbacksAndMessages(msgView);
        // Cancelling here also stops an earlier hide animation, so its end action does not make
        // the new message invisible.
        msgView.animate().cancel();
        msgView.setTranslationY(-offsetPx);
        msgView.setAlpha(0f);
        msgView.setVisibility(View.VISIBLE);
        msgView.animate().translationY(0).alpha(1f).setDuration(SLIDE_MILLIS);
        // The stay is timed apart from the animations, which a device may shorten to nothing.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                msgView.animate().translationY(-offsetPx).alpha(0f).setDuration(SLIDE_MILLIS)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // INVISIBLE keeps the view's layout space, so nothing below it
                                // shifts when the message hides.
                                msgView.setVisibility(View.INVISIBLE);
                            }
                        });
            }
        }, msgView, SystemClock.uptimeMillis() + SLIDE_MILLIS + SHOW_MILLIS);
    }
}
