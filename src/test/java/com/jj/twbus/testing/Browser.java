/*
 * Shadows WebView so that loadUrl and evaluateJavascript first keep Robolectric's own bookkeeping
 * and then post the real work to the main looper. Each WebView's shadow holds the last page it
 * fetched, and later scripts read their values from that page. Fetching goes through one shared
 * HttpClient with the app's URL rewrite applied, while cookies are stored under the URL the app
 * used.
 */
package com.jj.twbus.testing;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import ticket.booking.HttpClientManager;

/**
 * Plays the web browser's part for the app's WebViews, which load nothing under Robolectric, and
 * only that part: a page the app loads is fetched (the app's setting applied as
 * HttpClientManager.rewrite does, so it comes from the booking sites' stand-in), its cookies go
 * into CookieManager for the page's URL, the WebViewClient hears that the page finished, and a
 * script that reads an input's value by querySelector gets that value from the page, JSON-quoted
 * as a WebView gives it. Each step comes on the main looper, after the call that asks for it.
 * Tests use it with {@code @Config(shadows = Browser.class)}.
 */
@Implements(WebView.class)
public class Browser extends ShadowWebView {
  /**
   * A lazy match of the first querySelector with a single-quoted selector. In
   * document.querySelector('#code').value, group 1 is #code. A double-quoted selector does not
   * match and yields an empty value.
   */
  private static final Pattern QUERY = Pattern.compile("querySelector\\('(.*?)'\\)");

  /**
   * One client shared by every WebView.
   */
  private static final HttpClient CLIENT = HttpClient.newBuilder().sslContext(trustingTheStandIn()).build();

  @RealObject private WebView webView;
  /**
   * Starts as an empty document, so a script run before any load gets "".
   */
  private Document page = Jsoup.parse("");

  @Implementation
  @Override
  protected void loadUrl(String url) {
    // super keeps the shadow's record of the last loaded URL.
    super.loadUrl(url);
    // Posted rather than run inline, so the fetch and onPageFinished come after loadUrl returns,
    // as on a device.
    new Handler(Looper.getMainLooper()).post(() -> load(url));
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    Matcher query = QUERY.matcher(script);
    // selectFirst takes the CSS selector as written; when no element matches, the value is the
    // empty string.
    Element input = query.find() ? page.selectFirst(query.group(1)) : null;
    // JSONObject.quote wraps the value in double quotes and escapes it, so abc becomes "abc" and
    // an empty value becomes "".
    String value = JSONObject.quote(input == null ? "" : input.val());
    // The value is taken from the page as it is now but delivered later on the main looper.
    new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
  }

  private void load(String url) {
    CookieManager cookies = CookieManager.getInstance();
    try {
      // Only the request goes to the rewritten address; cookies are read and stored under the
      // app's original URL, so CookieManager answers for the site the app asked for.
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(HttpClientManager.rewrite(url)));
      String sent = cookies.getCookie(url);
      if (sent != null) request.header("Cookie", sent);
      HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
      for (String cookie : response.headers().allValues("Set-Cookie")) cookies.setCookie(url, cookie);
      // The page URL is the base for resolving relative links in the document.
      page = Jsoup.parse(response.body(), url);
    } catch (IOException | InterruptedException e) {
      page = Jsoup.parse(""); // the page failed: it finishes empty
    }
    // The client hears onPageFinished after a failed fetch too; without a client, nothing is told.
    if (getWebViewClient() != null) getWebViewClient().onPageFinished(webView, url);
  }

  /** The stand-in's key is self-signed and names no host; the browser takes it as the site's. */
  private static SSLContext trustingTheStandIn() {
    try {
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, new TrustManager[] {new X509ExtendedTrustManager() {
        @Override public void checkClientTrusted(X509Certificate[] chain, String type) {}
        @Override public void checkServerTrusted(X509Certificate[] chain, String type) {}
        @Override public void checkClientTrusted(X509Certificate[] chain, String type, Socket socket) {}
        @Override public void checkServerTrusted(X509Certificate[] chain, String type, Socket socket) {}
        @Override public void checkClientTrusted(X509Certificate[] chain, String type, SSLEngine engine) {}
        @Override public void checkServerTrusted(X509Certificate[] chain, String type, SSLEngine engine) {}
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
      }}, null);
      return context;
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }
}
