// Stand-in for the LibreSpeed Android core (com.fdossena.speedtest.core, not served): a small replacement that
// measures for real over HTTP against the test point: ping (GET pingURL), download (GET dlURL?ckSize=N
// for time_dl_max s), upload (POST to ulURL for time_ul_max s), IP (GET getIpURL), in test_order.
package com.fdossena.speedtest.core;

import com.fdossena.speedtest.core.config.SpeedtestConfig;
import com.fdossena.speedtest.core.config.TelemetryConfig;
import com.fdossena.speedtest.core.serverSelector.TestPoint;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Speedtest {
    public abstract static class ServerSelectedHandler {
        public abstract void onServerSelected(TestPoint server);
    }

    public abstract static class SpeedtestHandler {
        public abstract void onDownloadUpdate(double dl, double progress);
        public abstract void onUploadUpdate(double ul, double progress);
        public abstract void onPingJitterUpdate(double ping, double jitter, double progress);
        public abstract void onIPInfoUpdate(String ipInfo);
        public abstract void onTestIDReceived(String id, String shareURL);
        public abstract void onEnd();
        public abstract void onCriticalFailure(String err);
    }

    private final List<TestPoint> servers = new ArrayList<>();
    private SpeedtestConfig config = new SpeedtestConfig();
    /**
     * Stored but never read in this stub, so no telemetry is sent and onTestIDReceived is never
     * called; LibreSpeed sends results to its telemetry server when telemetry is enabled and then
     * reports the test ID.
     */
    private TelemetryConfig telemetryConfig;
    private TestPoint selectedServer;
    private volatile boolean aborted;

    public void setSpeedtestConfig(SpeedtestConfig config) {
        this.config = config;
    }

    public void setTelemetryConfig(TelemetryConfig telemetryConfig) {
        this.telemetryConfig = telemetryConfig;
    }

    public void addTestPoint(JSONObject json) throws JSONException {
        servers.add(new TestPoint(json));
    }

    public void setSelectedServer(TestPoint server) {
        selectedServer = server;
    }

    /** Picks the test point with the lowest ping; null when none answers. */
    public void selectServer(ServerSelectedHandler handler) {
        new Thread(() -> {
            TestPoint best = null;
            double bestPing = Double.MAX_VALUE;
            for (TestPoint tp : servers) {
                try {
                    double ping = ping(tp);
                    if (ping < bestPing) {
                        bestPing = ping;
                        best = tp;
                    }
                } catch (IOException ignored) {
                }
            }
            handler.onServerSelected(best);
        }).start();
    }

    public void start(SpeedtestHandler handler) {
        new Thread(() -> {
            try {
                for (char step : config.testOrder.toCharArray()) {
                    if (aborted) {
                        throw new IOException("Aborted");
                    }
                    if (step == 'I') {
                        handler.onIPInfoUpdate(new String(request(selectedServer.server + selectedServer.getIpURL, null, null), "UTF-8"));
                    } else if (step == 'P') {
                        double sum = 0, jitter = 0, last = -1;
                        for (int i = 1; i <= config.countPing && !aborted; i++) {
                            double ping = ping(selectedServer);
                            sum += ping;
                            jitter += last < 0 ? 0 : Math.abs(ping - last);
                            last = ping;
                            handler.onPingJitterUpdate(sum / i, i > 1 ? jitter / (i - 1) : 0, (double) i / config.countPing);
                        }
                    } else if (step == 'D' || step == 'U') {
                        transfer(step == 'D', handler);
                    }
                }
                if (aborted) {
                    throw new IOException("Aborted");
                }
                handler.onEnd();
            } catch (IOException e) {
                handler.onCriticalFailure(aborted ? "Aborted" : e.toString());
            }
        }).start();
    }

    public void abort() {
        aborted = true;
    }

    /** Repeats downloads (or uploads) of one chunk until the time limit; speed in Mbps. */
    private void transfer(boolean download, SpeedtestHandler handler) throws IOException {
        // This stub moves one chunk per request, one request at a time, while LibreSpeed runs
        // several parallel streams as its config sets.
        long limit = (download ? config.timeDlMax : config.timeUlMax) * 1000L;
        long started = System.currentTimeMillis();
        long[] bytes = {0, 0}; // bytes moved, time of the last report
        byte[] chunk = download ? null : new byte[config.ulCkSize * 1024 * 1024];
        String url = download ? selectedServer.server + selectedServer.dlURL + "?ckSize=" + config.dlCkSize
                : selectedServer.server + selectedServer.ulURL;
        Runnable report = () -> {
            long elapsed = Math.max(1, System.currentTimeMillis() - started);
            double mbps = bytes[0] * 8 / 1000.0 / elapsed;
            double progress = Math.min(1.0, (double) elapsed / limit);
            if (download) {
                handler.onDownloadUpdate(mbps, progress);
            } else {
                handler.onUploadUpdate(mbps, progress);
            }
        };
        while (!aborted && System.currentTimeMillis() - started < limit) {
            request(url, chunk, n -> {
                bytes[0] += n;
                if (System.currentTimeMillis() - bytes[1] >= 200) {
                    bytes[1] = System.currentTimeMillis();
                    report.run();
                }
                return !aborted && System.currentTimeMillis() - started < limit;
            });
        }
        report.run();
    }

    private double ping(TestPoint tp) throws IOException {
        long t = System.nanoTime();
        request(tp.server + tp.pingURL, null, null);
        return (System.nanoTime() - t) / 1e6;
    }

    private interface Progress {
        boolean add(int n);
    }

    /** GET (body null) or POST body; each block moved goes to progress, which may stop it early. */
    private static byte[] request(String address, byte[] body, Progress progress) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        c.setUseCaches(false);
        try {
            if (body != null) {
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = c.getOutputStream()) {
                    for (int off = 0; off < body.length; off += 65536) {
                        int n = Math.min(65536, body.length - off);
                        out.write(body, off, n);
                        progress.add(n);
                    }
                }
            }
            if (c.getResponseCode() != 200) {
                throw new IOException("HTTP " + c.getResponseCode() + " from " + address);
            }
            ByteArrayOutputStream kept = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) {
                    if (progress == null) {
                        kept.write(buf, 0, n);
                    } else if (body == null && !progress.add(n)) {
                        break;
                    }
                }
            }
            return kept.toByteArray();
        } finally {
            c.disconnect();
        }
    }
}
