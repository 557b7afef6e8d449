// Stand-in servers for runs and tests (the real ones can't be had): the VPN provider's API
// (ApiStandIn, HTTPS with a certificate made here and trusted by this JVM) and a speed-test server
// (HTTPS and plain HTTP on one port: GET with bytes=N or ckSize=N MiB returns that many bytes,
// other GETs an empty answer, POST swallows the body). Both listen on 127.0.0.1 on free ports;
// start() points the hosts' system properties at them. Run `main` to keep them up by hand.
package stubs.server;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubServers {
    private static final String API_KEY = "stubs.server.api", SPEED_KEY = "stubs.server.speedtest", TLS_KEY = "stubs.server.tls";
    private static final InetAddress LOOPBACK = new InetSocketAddress("127.0.0.1", 0).getAddress();
    private static final char[] PASS = "changeit".toCharArray();

    private StubServers() {
    }

    /**
     * Starts whatever is not running yet. The running state is kept in the system properties, so
     * test class loaders (Robolectric sandboxes) that each load this class share one set of servers.
     */
    public static void start() {
        Properties p = System.getProperties();
        synchronized (p) {
            try {
                p.putIfAbsent("sun.net.httpserver.nodelay", "true");
                if (p.get(API_KEY) == null) {
                    SSLContext tls = serverContext();
                    p.put(TLS_KEY, tls);
                    HttpsServer api = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                    api.setHttpsConfigurator(new HttpsConfigurator(tls));
                    ApiStandIn handler = new ApiStandIn(Paths.get(System.getProperty("stubs.api.data", "stubs/api-data.json")));
                    api.createContext("/", handler);
                    api.setExecutor(Executors.newCachedThreadPool(StubServers::daemon));
                    startDaemon(api);
                    handler.port = api.getAddress().getPort();
                    String host = "127.0.0.1:" + handler.port;
                    System.setProperty("calnetia.api.host", host);
                    System.setProperty("vpnsdk.fallback.s3", host);
                    System.setProperty("vpnsdk.fallback.gcs", host);
                    p.put(API_KEY, host);
                }
                if (p.get(SPEED_KEY) == null) {
                    // The app downloads over https, LibreSpeed-style callers may use http: one port
                    // serves both, each connection relayed by its first byte.
                    HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                    HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                    secure.setHttpsConfigurator(new HttpsConfigurator((SSLContext) p.get(TLS_KEY)));
                    for (HttpServer server : new HttpServer[]{plain, secure}) {
                        server.createContext("/", StubServers::speedtest);
                        server.setExecutor(Executors.newCachedThreadPool(StubServers::daemon));
                        startDaemon(server);
                    }
                    ServerSocket front = new ServerSocket(0, 50, LOOPBACK);
                    daemon(() -> accept(front, plain.getAddress().getPort(), secure.getAddress().getPort())).start();
                    System.setProperty("calnetia.speedtest.host", "127.0.0.1:" + front.getLocalPort());
                    p.put(SPEED_KEY, (Runnable) () -> {
                        try {
                            front.close();
                        } catch (IOException ignored) {
                        }
                        plain.stop(0);
                        secure.stop(0);
                    });
                }
            } catch (Exception e) {
                throw new IllegalStateException("stand-in servers did not start", e);
            }
        }
    }

    /** Stops the speed-test server (its port then refuses connections); start() brings up a new one. */
    public static void stopSpeedtest() {
        Object stop = System.getProperties().remove(SPEED_KEY);
        if (stop instanceof Runnable) ((Runnable) stop).run();
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("API stand-in: https://" + System.getProperty("calnetia.api.host")
                + "  speed-test stand-in: http(s)://" + System.getProperty("calnetia.speedtest.host")
                + "  trust store: " + System.getProperty("javax.net.ssl.trustStore"));
        Thread.currentThread().join();
    }

    /**
     * Makes a key pair and a self-signed certificate for 127.0.0.1/localhost with keytool, writes a
     * trust store holding that certificate and makes it this JVM's default trust store (read by
     * OkHttp's default trust manager, JSSE's and Conscrypt's alike).
     */
    private static SSLContext serverContext() throws Exception {
        File dir = Files.createTempDirectory("stubs-tls").toFile();
        File keys = new File(dir, "server.p12"), trust = new File(dir, "trust.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        String out = new String(keytool.getInputStream().readAllBytes());
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool: " + out);

        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, PASS);
        }
        KeyStore ts = KeyStore.getInstance("PKCS12", "SUN");
        ts.load(null, PASS);
        ts.setCertificateEntry("stub", ks.getCertificate("stub"));
        try (OutputStream o = new FileOutputStream(trust)) {
            ts.store(o, PASS);
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        // Default providers: under Robolectric Conscrypt comes first, and JSSE's own TLS classes
        // then fail to initialise.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);
        return server;
    }

    private static void speedtest(com.sun.net.httpserver.HttpExchange ex) throws IOException {
        try (InputStream body = ex.getRequestBody()) {
            body.transferTo(OutputStream.nullOutputStream());
        }
        long size = 0;
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals("bytes")) size = Long.parseLong(kv[1]);
            if (kv.length == 2 && kv[0].equals("ckSize")) size = Long.parseLong(kv[1]) << 20;
        }
        size = "POST".equals(ex.getRequestMethod()) ? 0 : Math.min(Math.max(size, 0), 1L << 30);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(200, size == 0 ? -1 : size);
        byte[] chunk = new byte[65536];
        Arrays.fill(chunk, (byte) '0');
        try (OutputStream o = ex.getResponseBody()) {
            for (long left = size; left > 0; left -= chunk.length) o.write(chunk, 0, (int) Math.min(left, chunk.length));
        }
    }

    private static void accept(ServerSocket front, int plain, int secure) {
        while (true) {
            Socket client;
            try {
                client = front.accept();
            } catch (IOException closed) {
                return;
            }
            daemon(() -> relay(client, plain, secure)).start();
        }
    }

    /** Hands a connection to the TLS or the plain server: a TLS connection opens with byte 0x16. */
    private static void relay(Socket client, int plain, int secure) {
        try (client; InputStream in = client.getInputStream()) {
            int first = in.read();
            if (first < 0) return;
            try (Socket server = new Socket(LOOPBACK, first == 0x16 ? secure : plain)) {
                server.getOutputStream().write(first);
                daemon(() -> {
                    try {
                        in.transferTo(server.getOutputStream());
                        server.shutdownOutput();
                    } catch (IOException ignored) {
                    }
                }).start();
                server.getInputStream().transferTo(client.getOutputStream());
            }
        } catch (IOException ignored) {
        }
    }

    /** The server's dispatcher thread inherits the daemon flag of the thread that starts it. */
    private static void startDaemon(HttpServer server) throws InterruptedException {
        Thread t = daemon(server::start);
        t.start();
        t.join();
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    }
}
