/*
 * Wraps a socket factory taken from its own TLS SSLContext and forwards every SSLSocketFactory
 * method to it unchanged. The context's single trust manager sends server certificate chains to
 * HttpClientManager.checkServerTrustedByDefault, so that call decides whether a server is
 * accepted. The constructor builds the context once, and a failure to find or initialise TLS
 * surfaces as one of its declared exceptions.
 */
package ticket.booking;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Socket factory that HttpClientManager.initSslStack sets on every HTTPS connection. It opens
 * sockets from its own TLS context which, like the default HttpClientManager installs, checks
 * certificates as the platform's default trust manager does.
 */
public class TlsSocketFactory extends SSLSocketFactory {

  /**
   * Built once in the constructor and shared by every socket this object creates.
   */
  private final SSLSocketFactory factory;

  public TlsSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, new TrustManager[]{
            new X509TrustManager() {
              public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new java.security.cert.X509Certificate[0];
              }
              public void checkClientTrusted(
                      java.security.cert.X509Certificate[] certs, String authType) {
              }
              public void checkServerTrusted(
                      java.security.cert.X509Certificate[] certs, String authType)
                      throws java.security.cert.CertificateException {
                // Any CertificateException thrown here propagates out of the trust check and fails
                // the TLS handshake.
                HttpClientManager.checkServerTrustedByDefault(certs, authType);
              }
            }
    }, new java.security.SecureRandom());
    factory = context.getSocketFactory();
  }

  @Override
  public String[] getDefaultCipherSuites() {
    // Cipher suite lists pass through from the inner factory, with nothing added or removed.
    return factory.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return factory.getSupportedCipherSuites();
  }

  @Override
  public Socket createSocket() throws IOException {
    // Returns an unconnected socket that the caller connects later.
    return factory.createSocket();
  }

  @Override
  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
    // Layers TLS over the already connected socket s; autoClose decides whether closing the TLS
    // socket also closes s.
    return factory.createSocket(s, host, port, autoClose);
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    return factory.createSocket(host, port);
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
      throws IOException {
    return factory.createSocket(host, port, localHost, localPort);
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    return factory.createSocket(host, port);
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
      throws IOException {
    return factory.createSocket(address, port, localAddress, localPort);
  }
}
