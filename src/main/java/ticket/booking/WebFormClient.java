package ticket.booking;

import android.content.Context;
import android.webkit.WebView;

import app.booking.model.BookingOrder;
import app.util.RegexUtils;
import a2.o_2;
import i9.h_2;
import prefs.AppPreferences;
import z1.e_2;

public abstract class WebFormClient extends BaseClient {

    private String userAgent;
    private HttpClientManager client;

    WebFormClient(Context context) {
        this.client = HttpClientManager.getInstance(context);
        this.userAgent = loadUserAgent(context);
    }

    /**
     * Reads the stored user agent. A WebView is built only when none is stored, and the result is
     * saved with commit so later clients skip that step.
     */
    private String loadUserAgent(Context context) {
        String str = "";
        String string = AppPreferences.get(context).getString("USER_AGENT", str);
        if (string.equals(str) || string.length() < 1) {
            string = new WebView(context).getSettings().getUserAgentString();
            AppPreferences.get(context).edit().putString("USER_AGENT", string).commit();
        }
        return string;
    }

    protected void reset(BookingOrder bookingOrder) {
    }

    protected void configureRetry(o_2 request) {
        request.O(new e_2(20000, 1, 1.0f));
    }

    /**
     * Copies each input's name and value into formFields. A repeated name keeps the last value.
     */
    protected void parseHiddenFields(h_2 inputs, BookingOrder bookingOrder) {
        for (int i = 0; i < inputs.size(); i++) {

            String html = inputs.u(i).toString();
            bookingOrder.formFields.put(
                    RegexUtils.findLastGroup(html, "name=\\\"(.*?)\\\".*value=\\\"(.*?)\\\"", 1),
                    RegexUtils.findLastGroup(html, "name=\\\"(.*?)\\\".*value=\\\"(.*?)\\\"", 2)
            );
        }
    }
}
