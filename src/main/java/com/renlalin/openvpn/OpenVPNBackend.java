/*
 * Runs a Shadowsocks-based tunnel. start2 starts a once-a-second byte-count broadcast, then a
 * background thread checks the server, opens the device interface through the service and hands
 * its descriptor to tun2socks. The tunnel reports traffic through a TrafficCounter into bytesIn
 * and bytesOut, which the timer reads. The stopped flag is shared between stop and that thread: a
 * stop that happens before the thread reaches the interface step leaves no interface opened.
 * Status goes from CONNECTING to CONNECTED or FINISHED.
 */
package com.renlalin.openvpn;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import shadowsocks.Client;
import shadowsocks.Config;
import shadowsocks.Shadowsocks;

import tun2socks.Tun2socks;
import tun2socks.Tunnel;

public class OpenVPNBackend implements VpnRunner {
    public final OpenVPNService service;
    public Tunnel tunnel;
    public ParcelFileDescriptor vpnInterface;

    /**
     * Running totals since the last start2. Tunnel callbacks add to them and the stats timer reads
     * them.
     */
    public long bytesIn;
    public long bytesOut;

    public Timer statsTimer;

    /**
     * Appended as the last field of the route string built by buildLocalRoute.
     */
    public final static Integer MTU = 1500;

    public boolean running = false;

    // Set by stop(), so a start still in its connectivity check opens no interface afterwards.
    private volatile boolean stopped = false;

    public OpenVPNBackend(OpenVPNService service) {
        this.service = service;
        this.tunnel = null;
    }

    /**
     * Adds l to the total and returns the new total. It is static so TrafficCounter can update it
     * through a backend reference.
     */
    public static long addBytesIn(OpenVPNBackend backend, long l) {
        return backend.bytesIn += l;
    }

    public static long addBytesOut(OpenVPNBackend backend, long l) {
        return backend.bytesOut += l;
    }

    @Override
    public void start2(ConfigHolder holder, String managementPipePath) throws IOException {
        // Totals and any timer from an earlier run are cleared first, so a repeated start never
        // leaves two timers broadcasting.
        bytesIn = 0;
        bytesOut = 0;
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        statsTimer = new Timer();
        // The first broadcast comes after one second, then one every second until stop cancels the
        // timer.
        statsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                service.broadcastByteCount(bytesIn, bytesOut);
            }
        }, 1000, 1000);

        OpenVPNProfile profile = holder.getProxyConfig();
        // Cleared before the worker starts, so a stop from an earlier run does not block this one.
        stopped = false;
        service.setStatus("CONNECTING");

        new TrackedThread(() -> {
            long status;
            boolean udpSupported;
            Config config = new Config();
            config.setHost(profile.serverAddress);
            config.setPassword(profile.password);
            config.setPort(Integer.parseInt(profile.serverPort));
            config.setCipherName(profile.cipher);
            Client client = new Client(config);
            try {
                Log.d("SS2", "Connectivity check: " + profile.serverAddress);
                // Only status 0 or 4 continues: 0 sets udpSupported to true, 4 sets it false. Any other
                // status or an exception ends with FINISHED before an interface is opened.
                status = Shadowsocks.checkConnectivity(client, true, "http://" + profile.serverAddress + "/pixel.gif", 3, 2);
                Log.d("SS2", "Connectivity check: " + status);
                if (status == 0 || status == 4) {
                    udpSupported = status == 0;
                } else {
                    service.setStatus("FINISHED");
                    return;
                }
            } catch (Exception e) {
                String m = e.getMessage();
                if (m == null) {
                    Log.e("SS2", "Unknown error");
                } else {
                    Log.e("SS2", m);
                }
                service.setStatus("FINISHED");
                return;
            }


            // Checked after the network check, so a stop issued during that check ends the thread
            // before an interface exists.
            if (stopped) return;
            vpnInterface = service.openTunnel();

            try {
                // The interface's file descriptor goes to tun2socks, and traffic counts come back
                // through TrafficCounter.
                tunnel = Tun2socks.connectShadowsocksTunnel(vpnInterface.getFd(), client, udpSupported, new TrafficCounter(this));
            } catch (Exception e) {
                // On failure the freshly opened interface is closed, and running stays false.
                try {
                    vpnInterface.close();
                } catch (Exception ex) {
                }
                service.setStatus("FINISHED");
                return;
            }
            // running turns true only after the tunnel is up, so isRunning stays false for the
            // whole connecting phase.
            running = true;
            service.registerThread("ShadowSocks");
            service.setStatus("CONNECTED");
            tunnel.isConnected();
        }, "OUTLINE").start();
    }

@Override
public boolean isReady() {
    return true;
}

public String buildLocalRoute() {
    // Candidate addresses per first octet; any octet already used by a local interface is dropped.
    Map<Integer, String> LOCAL_ROUTES = new HashMap<>();
    LOCAL_ROUTES.put(10, "10.111.222.0");
    LOCAL_ROUTES.put(172, "172.16.9.1");
    LOCAL_ROUTES.put(192, "192.168.20.1");
    LOCAL_ROUTES.put(169, "169.254.19.0");

    try {
        Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
        while (e.hasMoreElements()) {
            NetworkInterface n = e.nextElement();
            Enumeration<InetAddress> ee = n.getInetAddresses();
            while (ee.hasMoreElements()) {
                InetAddress i = ee.nextElement();
                if (!i.isLoopbackAddress()) {
                    // getAddress()[0] is a signed byte; masking with 0xFF turns, for example, -64
                    // into 192 so it matches the map key. IPv6 addresses are tested by their first
                    // byte as well.
                    LOCAL_ROUTES.remove(0xFF & Integer.valueOf(i.getAddress()[0]));
                }
            }
        }
    } catch (SocketException ex) {
    }
    Log.d("SS2", LOCAL_ROUTES.toString());
    String[] routes = LOCAL_ROUTES.values().toArray(new String[0]);
    if (routes.length > 0) {
        return routes[0] + " 255.255.255.255 " + MTU;
    }
    return "";
}

@Override
public boolean isRunning() {
    return running;
}

@Override
public void stop() {
    Log.d("SS2", "Trying to stop");
    // Set first, so a start thread still in its check returns before opening the interface.
    stopped = true;
    if (tunnel != null) {
        tunnel.isConnected();
        // After disconnect, isConnected is polled once a second until the tunnel reports down.
        // Interrupts are swallowed, so the loop keeps waiting.
        tunnel.disconnect();
        while (tunnel.isConnected()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
        // The interface is closed only after the tunnel no longer reports connected.
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException e) {

            }
            vpnInterface = null;
        }
        tunnel = null;
    }
    if (statsTimer != null) {
        statsTimer.cancel();
        statsTimer.purge();
        statsTimer = null;
    }
    Log.d("SS2", "Everything is stopped");

    running = false;
}
}
