/*
 * Base for clients that post WebForms pages through the shared HttpClientManager. It keeps a
 * User-Agent that is read once from preferences or taken from a WebView, and it gives subclasses a
 * retry policy and a helper that copies input fields into the order's formData.
 */
package ticket.booking;

import android.content.Context;
import android.webkit.WebView;

import app.booking.model.BookingOrder;
import app.util.RegexUtils;
import com.android.volley.toolbox.StringRequest;
import org.jsoup.select.Elements;
import prefs.AppPreferences;
import com.android.volley.DefaultRetryPolicy;

public abstract class WebFormClient extends BaseClient {

    /**
     * Loaded in the constructor and kept for the object's lifetime.
     */
    private String userAgent;
    private HttpClientManager client;

    WebFormClient(Context context) {
        this.client = HttpClientManager.getInstance(context);
        this.userAgent = loadUserAgent(context);
    }

    /**
     * Reads the cached "USER_AGENT" preference. When it is empty, it asks a new WebView for its
     * default user agent and saves it, so later instances skip creating the WebView.
     */
    private String loadUserAgent(Context context) {
        String agent = AppPreferences.getPreferences(context).getString("USER_AGENT", "");
        if (agent.equals("") || agent.length() < 1) {
            agent = new WebView(context).getSettings().getUserAgentString();
            // commit writes synchronously, so the cached value is in place before this method
            // returns.
            AppPreferences.getPreferences(context).edit().putString("USER_AGENT", agent).commit();
        }
        return agent;
    }

    /**
     * Empty hook that subclasses may override.
     */
    protected void onSessionReady(BookingOrder bookingOrder) {
    }

    /**
     * Same 20000 ms timeout and Volley defaults as CloudManager.
     */
    protected void configureRetry(StringRequest request) {
        request.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * Copies each input's name and value into formData. A repeated name keeps the last value.
     */
    protected void parseHiddenFields(Elements inputs, BookingOrder bookingOrder) {
        for (int i = 0; i < inputs.size(); i++) {

            // Each input is matched in its serialized HTML, with name taken before value. For
            // example, <input name="a" value="b"> stores "a" → "b".
            String html = inputs.eq(i).toString();
            bookingOrder.formData.put(
                    RegexUtils.findLastGroup(html, "name=\\\"(.*?)\\\".*value=\\\"(.*?)\\\"", 1),
                    RegexUtils.findLastGroup(html, "name=\\\"(.*?)\\\".*value=\\\"(.*?)\\\"", 2)
            );
        }
    }
}
