package com.renlalin.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import androidx.test.core.app.ApplicationProvider;

import com.renlalin.vpnsdk.VPNSDK;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.StubServers;
import stubs.vpn.VpnServers;

/**
 * Each tunnel type, started by the SDK's connect command with the stand-in API's server config,
 * reaches connected (result 4) and disconnects on command 4 (result 5). Method names stay short: the
 * management socket lies in Robolectric's per-test folder, and a Unix socket path has 107 bytes at most.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VpnServiceTest {
    static final String DE = "\"ip_addr\":\"127.0.0.4\"";
    final List<Object[]> results = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void servers() {
        StubServers.start();
        VpnServers.start();
    }

    @Before
    public void logIn() throws Exception {
        ShadowVpnService.setPrepareResult(null); // the user has consented to the VPN
        VPNSDK.initWithListener((event, code, data) -> results.add(new Object[]{event, code, data}), ApplicationProvider.getApplicationContext());
        send(9, "{\"api_domain\":\"" + System.getProperty("calnetia.api.host") + "\",\"csid\":\"example-caller-api-key-0123456789\"}", 12);
        assertEquals(0, send(1, "{\"username\":\"premium@example.com\",\"password\":\"Premium-Pass1\"}", 1)[0]);
    }

    /** Sends a command and lets the host run until a result comes under resultId: {code, data}. */
    Object[] send(int cmd, String data, int resultId) throws Exception {
        results.clear();
        VPNSDK.invokeJson("{\"cmd\":" + cmd + ",\"data\":" + data + "}");
        for (int i = 0; i < 2000; i++) {
            VpnServiceHost.step();
            for (Object[] r : results) if ((int) r[0] == resultId) return new Object[]{r[1], r[2]};
            Thread.sleep(10);
        }
        throw new AssertionError("no result " + resultId + " after cmd " + cmd);
    }

    void connect(int vpnType, String options) throws Exception {
        send(51, "{\"vpn_type\":" + vpnType + "}", 51);
        send(3, "{" + options + "}", 4);
    }

    /** Command 4 ends in result 5, and the service stops with its tunnel torn down. */
    void disconnect() throws Exception {
        send(4, "{}", 5);
        settle();
        assertNull(OpenVPNService.vpnInstance);
        assertNull(OpenVPNService.wgTunnel);
    }

    /** Lets the host run until the service is gone and its last broadcasts are in. */
    void settle() throws Exception {
        for (int i = 0; i < 300 && VpnServiceHost.service != null; i++) {
            VpnServiceHost.step();
            Thread.sleep(10);
        }
        assertNull(VpnServiceHost.service);
        for (int i = 0; i < 30; i++) {
            VpnServiceHost.step();
            Thread.sleep(10);
        }
    }

    /** IPv6 addresses with short groups or "::" and their ranges, and the tunnel settings' text, one field a line. */
    @Test
    public void addressesAndRoutes() {
        assertEquals(new IpAddress("2001:0db8:0000:0000:0000:0000:0000:0001").toString(), new IpAddress("2001:db8::1").toString());
        assertEquals(new IpAddress("0:0:0:0:0:0:0:1").toString(), new IpAddress("::1").toString());
        IpRangeSet set = new IpRangeSet();
        set.add(new Subnet("2001:db8::", 32), true);
        set.add(new Subnet("2001:db8:8000::", 33), false);
        List<IpRange> included = set.getIncludedRanges();
        assertEquals(1, included.size());
        assertEquals(new IpAddress("2001:db8:7fff:ffff:ffff:ffff:ffff:ffff").toString(), included.get(0).getBroadcastAddress().toString());

        VpnConfig config = new VpnConfig();
        config.parseIfconfig("10.8.0.6 255.255.255.0 1500");
        config.addDnsServer("10.8.0.1");
        assertEquals(4, config.toConfigString().split("\n").length);
    }

    @Test
    public void openvpn() throws Exception {
        connect(0, DE + ",\"proto\":\"tcp\",\"port\":\"1194\",\"ipv6_leak\":1,\"kill_switch\":0");
        // The stand-in's byte counts reach the SDK through the BYTECOUNT broadcast.
        long in = 0;
        for (int i = 0; i < 300 && in == 0; i++) in = (long) ((Map<?, ?>) send(34, "{}", 52)[1]).get("data_in");
        assertTrue(in > 0);
        disconnect();
    }

    @Test
    public void ipsec() throws Exception {
        // Before Android 11 the SDK hands IKEv2 to the service (IkeV2Runner); later ones use the platform's.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            connect(1, "\"server_name\":\"127.0.0.6\"");
            disconnect();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void wireguard() throws Exception {
        connect(2, DE + ",\"port\":\"51820\"");
        disconnect();
    }

    @Test
    public void shadowsocks() throws Exception {
        connect(3, DE + ",\"port\":\"8388\"");
        disconnect();
    }

    @Test
    public void naive() throws Exception {
        connect(4, DE);
        disconnect();
    }

    @Test
    public void xray() throws Exception {
        connect(5, DE);
        disconnect();
    }

    @Test
    public void unreachable() throws Exception {
        // The API refuses a port the server does not offer (a refused config).
        send(51, "{\"vpn_type\":0}", 51);
        send(3, "{" + DE + ",\"proto\":\"tcp\",\"port\":\"9999\",\"ipv6_leak\":1,\"kill_switch\":0}", 5);
        VpnServers.stop();
        try {
            // OpenVPN reconnects until the management side gives up and the service stops.
            send(3, "{" + DE + ",\"proto\":\"tcp\",\"port\":\"1194\",\"ipv6_leak\":1,\"kill_switch\":0}", 5);
            settle();
            // Shadowsocks fails its check; the service stays until told to stop.
            send(51, "{\"vpn_type\":3}", 51);
            send(3, "{" + DE + ",\"port\":\"8388\"}", 5);
            disconnect();
        } finally {
            VpnServers.start();
        }
    }
}
