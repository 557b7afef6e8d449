// Stand-in for WireGuard's GoBackend (com.wireguard.android:tunnel, not served; its Go part needs Android's
// native library). The Java side works as WireGuard's does: UP needs VPN consent, starts
// GoBackend.VpnService if it is not running and waits for it, builds the tun interface from the config
// (session, addresses, DNS, allowed IPs as routes, MTU, blocking) and reports the new state to the tunnel; DOWN closes the interface. In place of
// the native wgTurnOn the tunnel is only held open, so the byte totals stay 0.
package com.wireguard.android.backend;

import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import com.wireguard.config.Config;

import java.io.IOException;

public final class GoBackend {
    public interface AlwaysOnCallback {
        void alwaysOnTriggered();
    }

    private static volatile VpnService service;
    private static AlwaysOnCallback alwaysOnCallback;
    private final Context context;
    private Tunnel currentTunnel;
    private ParcelFileDescriptor tun;

    public GoBackend(Context context) {
        this.context = context;
    }

    public static void setAlwaysOnCallback(AlwaysOnCallback cb) {
        alwaysOnCallback = cb;
    }

    public Tunnel.State getState(Tunnel tunnel) {
        return currentTunnel == tunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    public java.util.Set<String> getRunningTunnelNames() {
        return currentTunnel == null ? java.util.Collections.emptySet() : java.util.Collections.singleton(currentTunnel.getName());
    }

    public Statistics getStatistics(Tunnel tunnel) {
        return new Statistics(0, 0);
    }

    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        if (state == Tunnel.State.TOGGLE) state = getState(tunnel) == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == Tunnel.State.UP) {
            if (android.net.VpnService.prepare(context) != null) throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
            // WireGuard starts its VpnService itself and waits up to 2 s for it.
            if (service == null) context.startService(new Intent(context, VpnService.class));
            for (int i = 0; i < 20 && service == null; i++) Thread.sleep(100);
            VpnService svc = service;
            if (svc == null) throw new BackendException(BackendException.Reason.UNABLE_TO_START_VPN);
            if (currentTunnel != null) setState(currentTunnel, Tunnel.State.DOWN, null);
            android.net.VpnService.Builder builder = svc.getBuilder();
            builder.setSession(tunnel.getName());
            for (String address : config.addresses) {
                String[] a = address.split("/");
                builder.addAddress(a[0], a.length > 1 ? Integer.parseInt(a[1]) : a[0].contains(":") ? 128 : 32);
            }
            for (String dns : config.dnsServers) builder.addDnsServer(dns);
            for (String ip : config.allowedIps) {
                String[] a = ip.split("/");
                builder.addRoute(a[0], a.length > 1 ? Integer.parseInt(a[1]) : a[0].contains(":") ? 128 : 32);
            }
            builder.setMtu(config.mtu);
            builder.setBlocking(true);
            tun = builder.establish();
            if (tun == null) throw new BackendException(BackendException.Reason.TUN_CREATION_ERROR);
            currentTunnel = tunnel;
        } else {
            if (currentTunnel != tunnel) return Tunnel.State.DOWN;
            currentTunnel = null;
            try {
                tun.close();
            } catch (IOException ignored) {
            }
            tun = null;
        }
        tunnel.onStateChange(state);
        return state;
    }

    public static class VpnService extends android.net.VpnService {
        public android.net.VpnService.Builder getBuilder() {
            return new Builder();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            service = this;
            if (intent == null || intent.getComponent() == null || !intent.getComponent().getPackageName().equals(getPackageName())) {
                if (alwaysOnCallback != null) alwaysOnCallback.alwaysOnTriggered();
            }
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public void onDestroy() {
            if (service == this) service = null;
            super.onDestroy();
        }
    }
}
