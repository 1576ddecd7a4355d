/*
 * Shared base for clients that use the booking site's JSON endpoints. It caches a user-agent
 * string in preferences, builds JSON-style request headers, and opens a JavaScript-enabled WebView
 * on the booking page so that CookieWebViewClient can capture the page token and cookie. Results
 * are reported by setting the order's status and calling listener.
 */
package ticket.booking;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.booking.model.BookingOrder;
import prefs.AppPreferences;

import java.util.HashMap;

public abstract class BaseBookingClient extends WebFormClient {

    protected HttpClientManager requestManager;
    protected String userAgent;
    public ResultCallback listener;

    BaseBookingClient(Context context) {
        super(context);
    }

    /**
     * A WebView is built only when preferences hold an empty user agent. Its string is then stored
     * with commit, so later calls and the other client read the cached value.
     */
    protected String loadUserAgent(Context ctx) {
        String userAgent = AppPreferences.getPreferences(ctx).getString("USER_AGENT", "");

        if (userAgent.equals("") || userAgent.length() < 1) {
            WebView webView = new WebView(ctx);
            userAgent = webView.getSettings().getUserAgentString();
            AppPreferences.getPreferences(ctx).edit().putString("USER_AGENT", userAgent).commit();
        }
        return userAgent;
    }

    protected HashMap buildHeaders() {
        HashMap headers = new HashMap();
        headers.put("Content-Type", "application/json");
        headers.put("X-Requested-With", "XMLHttpRequest");
        headers.put("user-agent", userAgent);
        return headers;
    }

    protected void onError(BookingOrder order, BookingStatus status, Exception error) {
        notifyListener(order, status);
    }

    protected void openBookingPage(Context ctx, BookingOrder order) {
        WebView webView = new WebView(ctx);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // The client keeps this base client and the order, so the token callback can hand the
        // order back through onSessionReady.
        webView.setWebViewClient(new CookieWebViewClient(this, cookieManager, order));
        webView.loadUrl("https://booking.ubus.com.tw/TKT/booking");
    }

    protected void notifyListener(BookingOrder order, BookingStatus status) {
        // The status is written to the order even when no listener is registered, so callers
        // reading order.status still see the outcome.
        order.status = status;
        if (listener != null) listener.onResult(order);
    }
}
