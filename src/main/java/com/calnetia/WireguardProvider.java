/*
 * Adapts the WireGuard GoBackend to the app's VPNProvider interface, with the provider itself as
 * the tunnel the backend drives. connect parses a config string and brings the tunnel up on a new
 * thread, while disconnect takes it down on the caller's thread. The backend reports changes
 * through onStateChange, which forwards them to the listener. setOnStateChangeListener must be
 * called before connect, since every state path calls stateListener directly.
 */
package com.calnetia;

import android.content.Context;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class WireguardProvider implements VPNProvider, Tunnel {
    private Context context;
    private GoBackend backend;
    private VPNStateListener stateListener;
    private Thread thread;

    public WireguardProvider(Context context) {
        this.context = context;
        backend = new GoBackend(context);
    }

    @Override
    public void connect(String username, String password, String config) {
        try {
            stateListener.onStateChange(VPNStatus.CONNECTING, null);
            // Parse errors land in the outer catch and are reported as DISCONNECTED with the
            // exception text.
            Config wgConfig = Config.parse(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
            WireguardProvider self = this;
            // Bringing the tunnel up blocks, so it runs off the calling thread
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        backend.setState(self, State.UP, wgConfig);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // This report comes from the worker thread, so the listener may run off
                        // the caller's thread.
                        stateListener.onStateChange(VPNStatus.DISCONNECTED, e.toString());
                    }
                }
            });
            thread.start();

        }catch (Exception e){
            e.printStackTrace();
            stateListener.onStateChange(VPNStatus.DISCONNECTED, e.toString());
        }
    }

    @Override
    public void disconnect() {
        try {
            backend.setState(this, State.DOWN, null);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void setOnStateChangeListener(VPNStateListener listener) {
        stateListener = listener;
    }

    @Override
    public VPNStatus getStatus() {
        // Status depends on the backend listing a running tunnel under this provider's name, so
        // getName must stay fixed.
        State status = backend.getRunningTunnelNames().contains(this.getName()) ? State.UP : State.DOWN;
        return mapWgStateToVPNStatus(status);
    }

    @Override
    public void onStateChange(State newState) {
        stateListener.onStateChange(mapWgStateToVPNStatus(newState), null);
    }

    /**
     * Only UP maps to CONNECTED and every other state maps to DISCONNECTED; CONNECTING is sent
     * only by connect.
     */
    private VPNStatus mapWgStateToVPNStatus(State state) {
        VPNStatus status = VPNStatus.DISCONNECTED;

        switch (state) {
            case UP:
                status = VPNStatus.CONNECTED;
        }
        return status;
    }

    @Override
    public String getName() {
        return "VPN99";
    }
}
