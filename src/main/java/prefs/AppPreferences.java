/*
 * Returns the private SharedPreferences file named by NAME, so every caller reads and writes the
 * same store. The private constructor keeps the class static-only.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preference file: every screen, dialog and client reads and writes its keys here
 * (DEFAULT_USER, IS_TICKET_NOTIFICATION_ON, USER_AGENT, BUS_CONFIG, the form's last choices, the
 * interstitial counters).
 */
public final class AppPreferences {

    private static final String NAME = "TWBusPreferences";

    private AppPreferences() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
