package sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the booking web sites the app talks to, which can't be had here: one HTTPS server on
 * 127.0.0.1 whose sites each answer under their own path, doing the work from what they are sent.
 * The app reaches it through its setting "twbus.server" (see HttpClientManager).
 *
 * <pre>mvn -q test-compile exec:exec@sites [-Dport=8443]</pre>
 * starts it on its own; tests and the start command call {@link #startForApp()}.
 */
public final class BookingSites {

    private static BookingSites running;

    private final HttpsServer server;

    private BookingSites(HttpsServer server) {
        this.server = server;
    }

    /**
     * Starts the sites on the port (0: a free one) with a self-signed key made by keytool, which
     * this JVM's trust store then holds.
     */
    public static BookingSites start(int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "booking-sites");
            thread.setDaemon(true);
            return thread;
        }));
        // each site answers under its own path
        server.createContext("/ORD/", new KingBusOrderSite(KingBusMemory.SHARED));
        server.createContext("/ORD/ORD_Q_1550_OrderCancel.aspx", new KingBusCancelSite(KingBusMemory.SHARED));
        server.createContext("/TKT/", new UBusBookingSite(UBusMemory.SHARED));
        server.createContext("/ubus_webbooking/", new UBusWebBookingSite(UBusMemory.SHARED));
        server.start();
        return new BookingSites(server);
    }

    /** Starts the sites once in this JVM on a free port and points the app's setting at them. */
    public static synchronized BookingSites startForApp() throws Exception {
        if (running == null) {
            running = start(0);
            System.setProperty("twbus.server", running.baseUrl());
        }
        return running;
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static SSLContext sslContext() throws Exception {
        File keys = File.createTempFile("booking-sites", ".p12");
        keys.delete();
        keys.deleteOnExit();
        char[] password = "booking-sites".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "sites", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keys.getPath(),
                "-storepass", new String(password), "-keypass", new String(password))
                .redirectErrorStream(true).start();
        byte[] output = read(keytool.getInputStream());
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool: " + new String(output));
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, password);
        }
        // the app checks certificates with the platform's trust store: this JVM's is the sites' key
        System.setProperty("javax.net.ssl.trustStore", keys.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /** The query's and the url-encoded body's fields, decoded with the charset the site uses. */
    public static Map<String, String> form(HttpExchange exchange, Charset charset) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), charset, fields);
        parse(new String(read(exchange.getRequestBody()), charset), charset, fields);
        return fields;
    }

    private static void parse(String encoded, Charset charset, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
        }
    }

    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** Sends a page that no cache keeps (Volley caches what it may). */
    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        BookingSites sites = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("booking sites at " + sites.baseUrl() + " (run the app with -Dtwbus.server="
                + sites.baseUrl() + ")");
        Thread.currentThread().join();
    }
}
