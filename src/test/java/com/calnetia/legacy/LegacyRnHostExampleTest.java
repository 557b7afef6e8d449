/*
 * Drives the app's React Native modules for VPN, speed test and install referrer without a
 * JavaScript runtime. A ReactApplicationContext is wired to a CatalystInstance that answers with
 * an event emitter which prints every event, and promises and callbacks likewise print what they
 * receive. Every printed line lands in sent in arrival order, so tests assert on the exact
 * sequence of events, promise outcomes and callback arguments. LegacyAndroidHost runs the services
 * the modules start and is stopped after each test. waitFor bridges results that arrive from other
 * threads.
 */
package com.calnetia.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.calnetia.InstallReferrerModule;
import com.calnetia.SpeedtestModule;
import com.calnetia.VpnModule;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import stubs.server.StubServers;

/**
 * The React Native host's part (no RN host here): creates each module with a context, calls its
 * methods and prints what comes back (events, promises, callbacks).
 * Run: mvn -B -o test -Dtest=LegacyRnHostExampleTest
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyRnHostExampleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Field initializers and the instance block run in textual order. The host, and the core
     * service binding it sets up, therefore exist for each test instance before the context is
     * created and initialized.
     */
    private final LegacyAndroidHost android = new LegacyAndroidHost(app);
    /**
     * A copy-on-write list, because events and callbacks may be added from worker threads while
     * the test thread streams over it in waitFor.
     */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    private final ReactApplicationContext context = new ReactApplicationContext(app);

    {
        // Runs after the context field has been assigned. Every getJSModule request gets the
        // emitter lambda, so asking for any other JS interface fails in cast with
        // ClassCastException.
        context.initializeWithInstance(new CatalystInstance() {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                // Each event line is the event name followed by the data's string form, which is
                // why expectations read like "event VPNStatusChange {status=..., message=...}".
                return jsInterface.cast((DeviceEventManagerModule.RCTDeviceEventEmitter) (name, data) -> print("event " + name + " " + data));
            }
        });
    }

    private void print(String line) {
        System.out.println(line);
        sent.add(line);
    }

    /**
     * All callback arguments are printed as one array. For example, a getStatus callback invoked
     * with CONNECTED prints "getStatus -> [CONNECTED]".
     */
    private Callback callback(String method) {
        return args -> print(method + " -> " + Arrays.toString(args));
    }

    /** As React Native's promise: settled once, later answers are dropped. */
    private Promise promise(String method) {
        // One flag per promise. getAndSet lets exactly one resolve or reject print, even when
        // answers race on different threads.
        AtomicBoolean settled = new AtomicBoolean();
        return new Promise() {
            @Override
            public void resolve(Object value) {
                if (!settled.getAndSet(true)) print(method + " resolved " + value);
            }

            @Override
            public void reject(String code, String message) {
                if (!settled.getAndSet(true)) print(method + " rejected " + code + " " + message);
            }

            @Override
            public void reject(Throwable throwable) {
                if (!settled.getAndSet(true)) print(method + " rejected " + throwable);
            }
        };
    }

    /**
     * Polls up to 300 times at 100 ms, about 30 s, and stops early once any line starts with
     * prefix. It does not fail on timeout; the assertion that follows reports the missing line.
     */
    private void waitFor(String prefix) throws InterruptedException {
        for (int i = 0; i < 300 && sent.stream().noneMatch(l -> l.startsWith(prefix)); i++) {
            Thread.sleep(100);
        }
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        android.stop();
    }

    /**
     * Every test connects with the same user, password and country name, Germany; only the
     * protocol and config text vary.
     */
    private static WritableNativeMap options(String protocol, String config) {
        WritableNativeMap options = new WritableNativeMap();
        options.putString("username", "user");
        options.putString("password", "pass");
        options.putString("name", "Germany");
        options.putString("config", config);
        options.putBoolean("isFreeServer", false);
        options.putString("protocol", protocol);
        return options;
    }

    @Test
    public void vpnModule() throws Exception {
        VpnModule vpn = new VpnModule(context);
        vpn.connect(options("openvpn", LegacyAndroidHost.OPENVPN_CONFIG), promise("connect"));
        // The country is expected in the vpn_credentials preferences as soon as connect returns,
        // before any service has run.
        assertEquals("Germany", app.getSharedPreferences("vpn_credentials", 0).getString("localizedCountry", null));
        android.runStartedService();
        vpn.getStatus(callback("getStatus"));
        vpn.getLastConnectLog(callback("getLastConnectLog"));
        vpn.disconnect();
        android.runStartedService();
        vpn.getStatus(callback("getStatus"));
        // onLogout is expected to empty that preferences file, which the last assertion checks.
        vpn.onLogout();

        // The first six lines are pinned exactly: the promise resolves before the first status
        // event, then four CONNECTING steps, CONNECTED, and the status callback.
        assertEquals(Arrays.asList("connect resolved null",
                "event VPNStatusChange {status=CONNECTING, message=VPN_GENERATE_CONFIG}",
                "event VPNStatusChange {status=CONNECTING, message=WAIT}",
                "event VPNStatusChange {status=CONNECTING, message=AUTH}",
                "event VPNStatusChange {status=CONNECTED, message=CONNECTED SUCCESS}",
                "getStatus -> [CONNECTED]"), sent.subList(0, 6));
        // Only the start and end of the connect-log line are pinned, since the text between them
        // is not fixed by the test.
        assertTrue(sent.get(6).startsWith("getLastConnectLog -> [\n[") && sent.get(6).endsWith("] CONNECTED: CONNECTED SUCCESS]"));
        assertEquals(Arrays.asList("event VPNStatusChange {status=DISCONNECTED, message=NOPROCESS No process running.}",
                "getStatus -> [DISCONNECTED]"), sent.subList(7, 9));
        assertTrue(app.getSharedPreferences("vpn_credentials", 0).getAll().isEmpty());
    }

    /** WireGuard connects and disconnects; OpenVPN without a remote, or with a closed port, never connects. */
    @Test
    public void vpnModuleOtherOutcomes() throws Exception {
        // A null prepare result makes VpnService.prepare report that no consent dialog is needed,
        // so the WireGuard path can go on without an activity.
        ShadowVpnService.setPrepareResult(null); // the user has consented to the VPN
        VpnModule vpn = new VpnModule(context);
        // A complete config with an interface section and one peer, so parsing succeeds and the
        // backend starts its VpnService.
        vpn.connect(options("wireguard", "[Interface]\nPrivateKey = QUFBQUFBQUFBQUFBQUFBQUFBQUFBQUFBQUFBQUFBQUE=\nAddress = 10.9.0.2/32\n"
                + "[Peer]\nPublicKey = js7fna9TT7H0n6MPa0jYz3BjaMApmQlHVwIO1QRsaIE=\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.4:51820\n"), promise("connect"));
        // Waits up to 40 × 50 ms = 2 s for the backend's service start, then runs it.
        android.runWireGuardService();
        // CONNECTED arrives from a backend thread, so wait for it before querying the status.
        waitFor("event VPNStatusChange {status=CONNECTED");
        vpn.getStatus(callback("getStatus"));
        vpn.disconnect();
        vpn.getStatus(callback("getStatus"));
        // The whole list is compared here. For WireGuard the CONNECTING event comes before the
        // promise resolves, the reverse of the OpenVPN order above.
        assertEquals(Arrays.asList("event VPNStatusChange {status=CONNECTING, message=null}", "connect resolved null",
                "event VPNStatusChange {status=CONNECTED, message=null}", "getStatus -> [CONNECTED]",
                "event VPNStatusChange {status=DISCONNECTED, message=null}", "getStatus -> [DISCONNECTED]"), sent);

        // Only checks that some DISCONNECTED event appears; the other lines and their order are
        // left open.
        sent.clear(); // a WireGuard config that doesn't parse ends as DISCONNECTED too
        vpn.connect(options("wireguard", "[Interface]\nAddress = none\n"), promise("connect"));
        waitFor("event VPNStatusChange {status=DISCONNECTED");
        assertTrue(sent.toString(), sent.stream().anyMatch(l -> l.startsWith("event VPNStatusChange {status=DISCONNECTED")));

        // Two configs that cannot connect: the first has no remote line, and the second points TCP
        // at port 1.
        for (String config : new String[] {"client\ndev tun\n", "client\nproto tcp\nremote 127.0.0.2 1\n"}) {
            sent.clear();
            vpn.connect(options("openvpn", config), promise("connect"));
            // runStartedService takes queued starts until it finds one for OpenVPNService, so each
            // of the four runs needs its own start queued by the service or module.
            for (int attempt = 0; attempt < 4; attempt++) android.runStartedService(); // the first and 3 retries
            vpn.getStatus(callback("getStatus"));
            assertTrue(sent.toString(), sent.stream().noneMatch(l -> l.contains("status=CONNECTED")));
            // Only the final two lines are pinned. The events before them depend on how each
            // attempt failed.
            assertEquals(Arrays.asList("event VPNStatusChange {status=DISCONNECTED, message=NOPROCESS No process running.}",
                    "getStatus -> [DISCONNECTED]"), sent.subList(sent.size() - 2, sent.size()));
        }
    }

    @Test
    public void speedtestModule() throws Exception {
        StubServers.start();
        // Builds the test point JSON. The server URL comes from the calnetia.speedtest.host system
        // property, and the remaining fields name the download, upload, ping and IP endpoints.
        String testPoint = new JSONObject().put("name", "stand-in").put("server", "http://" + System.getProperty("calnetia.speedtest.host") + "/")
                .put("dlURL", "garbage").put("ulURL", "empty").put("pingURL", "empty").put("getIpURL", "getIP").toString();
        SpeedtestModule speedtest = new SpeedtestModule(context);
        // Download and upload are capped at 1 each with three pings, and telemetry is turned off,
        // keeping the run short.
        speedtest.runSpeedtest(testPoint, "{\"time_dl_max\":1,\"time_ul_max\":1,\"count_ping\":3,\"dl_ckSize\":8,\"ul_ckSize\":1}", "{\"telemetryLevel\":\"disabled\"}");
        waitFor("event onDownloadUpdate");
        // isRunning is asked once after the first download update and once after onEnd, so one
        // true and one false are expected in sent.
        speedtest.isRunning(callback("isRunning"));
        waitFor("event onEnd");
        speedtest.isRunning(callback("isRunning"));
        assertTrue(sent.contains("isRunning -> [true]") && sent.contains("isRunning -> [false]"));
        // reduce keeps the last download update. Its number is taken by removing everything
        // through "result=" and the closing brace, so "event onDownloadUpdate {progress=1.0,
        // result=12.5}" yields 12.5, which must be positive.
        String last = sent.stream().filter(l -> l.startsWith("event onDownloadUpdate")).reduce((a, b) -> b).get();
        assertTrue(last, last.startsWith("event onDownloadUpdate {progress=1.0, result=") && Double.parseDouble(last.replaceAll(".*result=|}", "")) > 0);

        // Second phase: a run stopped midway is expected to end with onError Aborted.
        sent.clear();
        speedtest.runSpeedtest(testPoint, "{}", "{}");
        waitFor("event onDownloadUpdate");
        speedtest.stop();
        waitFor("event onError");
        // With the speed-test server stopped, the next run is expected to fail with "Server not
        // selected". The servers are then started again for later tests.
        StubServers.stopSpeedtest();
        speedtest.runSpeedtest(testPoint, "{}", "{}");
        waitFor("event onError {error=Server");
        StubServers.start();
        // Only the onError lines are compared: exactly these two, in this order.
        assertEquals(Arrays.asList("event onError {error=Aborted}", "event onError {error=Server not selected}"),
                sent.stream().filter(l -> l.startsWith("event onError")).collect(Collectors.toList()));
    }

    @Test
    public void installReferrerModule() {
        // With no store package installed yet, the first call is expected to reject with code 2.
        InstallReferrerModule referrer = new InstallReferrerModule(context);
        referrer.getInstallReferrer(promise("getInstallReferrer")); // no app store on this device
        android.installPlayStore();
        // The bound referrer service is expected to return this text. The finally block clears the
        // property so it does not carry into other tests, even if the call throws.
        System.setProperty("installreferrer.referrer", "utm_source=example&utm_campaign=winter");
        try {
            referrer.getInstallReferrer(promise("getInstallReferrer"));
            // Idling runs the service-connection callbacks on the main looper, which settle the
            // second promise.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.clearProperty("installreferrer.referrer");
        }
        assertEquals(Arrays.asList("getInstallReferrer rejected 2 Install Referrer Feature not supported.",
                "getInstallReferrer resolved utm_source=example&utm_campaign=winter"), sent);
    }
}
