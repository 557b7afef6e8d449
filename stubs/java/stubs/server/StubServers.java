// Stand-in servers for runs and tests (the real ones can't be had): the VPN provider's API
// (ApiStandIn, HTTPS with a certificate made here and trusted by this JVM) and a speed-test server
// (plain HTTP: GET with bytes=N or ckSize=N MiB returns that many bytes, other GETs an empty answer,
// POST swallows the body). Both listen on 127.0.0.1 on free ports; start() points the hosts' system
// properties at them. Run `main` to keep them up for a manual run.
package stubs.server;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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
    private static final String API_KEY = "stubs.server.api", SPEED_KEY = "stubs.server.speedtest";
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
                if (p.get(API_KEY) == null) {
                    HttpsServer api = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                    api.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
                    ApiStandIn handler = new ApiStandIn(Paths.get(System.getProperty("stubs.api.data", "stubs/api-data.json")));
                    api.createContext("/", handler);
                    api.setExecutor(Executors.newCachedThreadPool(StubServers::daemon));
                    api.start();
                    handler.port = api.getAddress().getPort();
                    String host = "127.0.0.1:" + handler.port;
                    System.setProperty("calnetia.api.host", host);
                    System.setProperty("vpnsdk.fallback.s3", host);
                    System.setProperty("vpnsdk.fallback.gcs", host);
                    p.put(API_KEY, host);
                }
                if (p.get(SPEED_KEY) == null) {
                    HttpServer speed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                    speed.createContext("/", StubServers::speedtest);
                    speed.setExecutor(Executors.newCachedThreadPool(StubServers::daemon));
                    speed.start();
                    System.setProperty("calnetia.speedtest.host", "127.0.0.1:" + speed.getAddress().getPort());
                    p.put(SPEED_KEY, (Runnable) () -> speed.stop(0));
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
                + "  speed-test stand-in: http://" + System.getProperty("calnetia.speedtest.host")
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

        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(ts);
        SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
        client.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASS);
        SSLContext server = SSLContext.getInstance("TLS", "SunJSSE");
        server.init(kmf.getKeyManagers(), null, null);
        return server;
    }

    private static void speedtest(com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException {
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

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    }
}
