package ticket.booking;

import android.content.Context;
import android.webkit.WebView;

import app.preferences.AppPreferences;

public abstract class BaseRequestHelper {
  private HttpClientManager client;
  private String userAgent;

  BaseRequestHelper(Context context) {
    client = HttpClientManager.getInstance(context);
    userAgent = loadUserAgent(context);
  }

  // reads the cached WebView user agent, storing it on first use
  private String loadUserAgent(Context ctx) {
    String s = AppPreferences.of(ctx).getString("USER_AGENT", "");
    if (s.equals("") || s.length() < 1) {
      WebView w = new WebView(ctx);
      s = w.getSettings().getUserAgentString();
      AppPreferences.of(ctx).edit().putString("USER_AGENT", s).commit();
    }
    return s;
  }
}
