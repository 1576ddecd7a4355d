package ticket.booking;

import android.webkit.ValueCallback;

import app.booking.model.BookingOrder;

class TokenCallback implements ValueCallback<String> {
    final CookieWebViewClient webViewClient;
    final String cookie;

    TokenCallback(CookieWebViewClient webViewClient, String cookie) {
        this.webViewClient = webViewClient;
        this.cookie = cookie;
    }

    @Override
    public void onReceiveValue(String value) {
        // The script result arrives JSON-quoted; an empty token comes back as "".
        if (value != null && !value.equals("\"\"")) {
            // Removes every double quote, so "abc" becomes abc. Any quote inside the token is lost
            // as well.
            String parsedValue = value.replace("\"", "");
            final BookingOrder order = this.webViewClient.order;
            order.sessionToken = parsedValue;
            order.sessionId = this.cookie;
            // onSessionReady runs only once both the token and the cookie are set on the order.
            this.webViewClient.baseClient.onSessionReady(order);
        } else {
            // With no token, the order goes back to the listener with its status unchanged and
            // nothing is sent.
            ResultCallback listener = this.webViewClient.baseClient.listener;
            if (listener != null) {
                listener.onResult(this.webViewClient.order);
            }
        }
    }
}
