/*
 * A WebViewClient that, after a page load, reads the cookie for the loaded URL and runs a script
 * returning the page's hidden __RequestVerificationToken value, or an empty string. TokenCallback
 * receives that result together with the cookie and passes the order on to baseClient.
 */
package ticket.booking;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.booking.model.BookingOrder;

class CookieWebViewClient extends WebViewClient {
    final BaseBookingClient baseClient;
    final CookieManager cookieManager;
    final BookingOrder order;

    CookieWebViewClient(BaseBookingClient baseClient, CookieManager cookieManager, BookingOrder order) {
        this.baseClient = baseClient;
        this.cookieManager = cookieManager;
        this.order = order;
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        super.onPageFinished(view, url);
        // The cookie is read when the page finishes loading, before the script runs, and travels
        // with the callback.
        final String cookie = this.cookieManager.getCookie(url);
        view.evaluateJavascript(
                "(function() { var el = document.querySelector('input[name=\"__RequestVerificationToken\"]');"
                        + "return el ? el.value : ''; })();",
                new TokenCallback(this, cookie)
        );
    }
}
