/*
 * Process-wide holder of the Volley RequestQueue used for HTTP traffic. Every HurlStack it builds
 * is given urlRewriter, so every URL passes through rewrite. Creating the first instance also
 * replaces the default SSL socket factory and hostname verifier of HttpsURLConnection with ones
 * that defer to the platform's own checks. initDefaultStack and initSslStack build a new queue
 * from appContext, so they work only after getInstance has run.
 */
package ticket.booking;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

public class HttpClientManager {

  /**
   * Created once by getInstance; later calls ignore their context and return this same instance.
   */
  private static HttpClientManager instance = null;
  private static Context appContext;

  public RequestQueue requestQueue;

  private HurlStack httpStack;

  /**
   * The setting "twbus.server" (a system property, e.g. https://127.0.0.1:8443) puts its base URL in
   * place of the scheme, host and port of every request, so the app can be pointed at a stand-in
   * of the booking sites. Unset, requests go where the code names.
   */
  static final HurlStack.UrlRewriter urlRewriter = new HurlStack.UrlRewriter() {
    @Override
    public String rewriteUrl(String originalUrl) {
      return rewrite(originalUrl);
    }
  };

  public static String rewrite(String url) {
    String base = System.getProperty("twbus.server");
    // The pattern matches the scheme, "://" and the host with any port, up to the first slash.
    // Only that prefix is replaced, so with base B a URL ending in /list?id=3 becomes B/list?id=3,
    // and a URL with no path becomes B alone.
    return base == null || base.isEmpty() ? url : url.replaceFirst("^[A-Za-z]+://[^/]+", base);
  }

  private HttpClientManager(Context context) {
    requestQueue = Volley.newRequestQueue(context, new HurlStack(urlRewriter));
    requestQueue.start();
    initSsl();
  }


  public static HttpClientManager getInstance(Context context) {
    if (instance == null) {
      instance = new HttpClientManager(context);
      appContext = context;
    }
    return instance;
  }

  private void initSsl() {

    // Create a trust manager that validates certificate chains as the platform's default one does
    final TrustManager[] trustManagers = new TrustManager[]{
            new X509TrustManager() {
              public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return null;
              }
              public void checkClientTrusted(
                      java.security.cert.X509Certificate[] certs, String authType) {
              }
              public void checkServerTrusted(
                      java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
                // Server chains are judged by the platform default trust manager, so a chain it
                // rejects makes the handshake fail.
                checkServerTrustedByDefault(certs, authType);
              }
            }
    };

    // Install the trust manager
    SSLContext sc = null;
    try {
      sc = SSLContext.getInstance("SSL");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    try {
      sc.init(null, trustManagers, new java.security.SecureRandom());
    } catch (KeyManagementException e) {
      e.printStackTrace();
    }
    // This sets the factory for every HttpsURLConnection opened later in the process, not only for
    // Volley's connections.
    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

    // Create a host name verifier that leaves the check to the platform's default one
    final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    HostnameVerifier hostnameVerifier = new HostnameVerifier() {
      public boolean verify(String hostname, SSLSession session) {
        return defaultVerifier.verify(hostname, session);
      }
    };
    HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
  }

  private static X509TrustManager defaultTrustManager;

  /** Checks a server's certificate chain with the platform's default trust manager, made once. */
  static synchronized void checkServerTrustedByDefault(java.security.cert.X509Certificate[] certs, String authType)
      throws CertificateException {
    if (defaultTrustManager == null) {
      try {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust store. Its first
        // trust manager is kept for all later checks, and synchronized ensures concurrent first
        // calls build it only once.
        factory.init((KeyStore) null);
        defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
      } catch (NoSuchAlgorithmException | KeyStoreException e) {
        // A failure to build the factory is reported as a certificate failure, so the handshake is
        // rejected rather than allowed.
        throw new CertificateException(e);
      }
    }
    defaultTrustManager.checkServerTrusted(certs, authType);
  }

  protected void initDefaultStack() {
    httpStack = new HurlStack(urlRewriter) {
      @Override
      protected HttpURLConnection createConnection(URL url) throws IOException {
        return super.createConnection(url);
      }
    };
    // appContext is null until getInstance has returned from the constructor, so this must not run
    // before then.
    requestQueue = Volley.newRequestQueue(appContext, httpStack);
  }


  protected void initSslStack() {
    TlsSocketFactory factory = null;
    try {
      factory = new TlsSocketFactory();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (KeyManagementException e) {
      e.printStackTrace();
    }
    final TlsSocketFactory finalFactory = factory;
    httpStack = new HurlStack(urlRewriter) {
      @Override
      protected HttpURLConnection createConnection(URL url) throws IOException {
        // The cast needs an https URL after rewriting and sits outside the try, so a plain http
        // URL makes createConnection throw ClassCastException. Failures while setting the factory
        // or the property are only printed, and the connection is still returned.
        HttpsURLConnection connection = (HttpsURLConnection) super.createConnection(url);
        try {
          connection.setSSLSocketFactory(finalFactory);
          connection.setRequestProperty("charset", "utf-8");
        } catch (Exception e) {
          e.printStackTrace();
        }
        return connection;
      }
    };
    requestQueue = Volley.newRequestQueue(appContext, httpStack);
  }
}
