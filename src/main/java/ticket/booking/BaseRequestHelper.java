/*
 * Base for request helpers: construction gets the shared HttpClientManager and a browser user
 * agent, which subclasses then read from userAgent.
 */
package ticket.booking;

import android.content.Context;
import android.webkit.WebView;

import prefs.AppPreferences;

public abstract class BaseRequestHelper {
  private HttpClientManager client;
  protected String userAgent;

  BaseRequestHelper(Context context) {
    client = HttpClientManager.getInstance(context);
    userAgent = loadUserAgent(context);
  }

  // reads the cached WebView user agent, storing it on first use
  private String loadUserAgent(Context ctx) {
    String agent = AppPreferences.getPreferences(ctx).getString("USER_AGENT", "");
    // Only an empty stored string, the default of this lookup, leads to creating a WebView. Any
    // stored text is returned unchanged, however it was set.
    if (agent.equals("") || agent.length() < 1) {
      WebView webView = new WebView(ctx);
      agent = webView.getSettings().getUserAgentString();
      AppPreferences.getPreferences(ctx).edit().putString("USER_AGENT", agent).commit();
    }
    return agent;
  }
}
