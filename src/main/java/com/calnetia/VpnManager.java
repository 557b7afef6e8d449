/*
 * Runs VPN connections, choosing OpenVPN or WireGuard by the protocol of the current config, and
 * turns provider state changes into JS events. connect stores the config, starts the provider and
 * arms a timeout on the main looper. Providers call back onStateChange, which logs the change, may
 * retry a dropped connection up to three times, and emits VPNStatusChange through the optional
 * emitter. The config, lastConnectionStatus, reconnectAttempt and startedConnectAt fields are
 * shared between these paths.
 */
package com.calnetia;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.network.NetworkingModule;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.annotation.Nullable;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

public class VpnManager implements VPNProvider.VPNStateListener {
    /**
     * Milliseconds. It is both the timeout delay and the window in which a dropped connection is
     * retried.
     */
    private static final int MAX_DURATION = 15_000;
    private static final int RECONNECT_NUMBER = 3;

    private static final String TAG = "VpnManager";
    public interface VPNEventEmitter {
        void emitEvent(String eventName, @Nullable WritableMap params);
    }

    /**
     * Timestamped status and message lines since the last connect call, which JS reads through
     * getLastConnectLog.
     */
    private String lastConnectLog = "";

    private int reconnectAttempt = 0;
    private long startedConnectAt;

    private VPNConfig config;

    private OpenVPNProvider openVPNProvider;
    private WireguardProvider wgProvider;
    private LimitedUseNotificator notificator;
    private Context context;

    /**
     * Status from the previous onStateChange call. It is null before the first call, and null
     * counts as neither connected nor disconnected.
     */
    private VPNProvider.VPNStatus lastConnectionStatus;

    private VPNEventEmitter eventEmitter;

    private Handler timeoutHandler;

    public VpnManager(Context context) {
        this.context = context;
        this.openVPNProvider = new OpenVPNProvider(context);
        this.openVPNProvider.setOnStateChangeListener(this);

        this.wgProvider = new WireguardProvider(context);
        this.wgProvider.setOnStateChangeListener(this);

        this.notificator = new LimitedUseNotificator(this.context);

        // Null when nothing is saved; status queries then answer DISCONNECTED.
        this.config = VPNConfig.getLastSavedConfig(this.context);
    }

    public void setEventEmitter(VPNEventEmitter eventEmitter) {
        this.eventEmitter = eventEmitter;
    }

    public VPNProvider.VPNStatus getStatus() {
        if (this.config == null) {
            return VPNProvider.VPNStatus.DISCONNECTED;
        }

        return getProvider().getStatus();
    }

    public boolean isConnected() {
        if (this.config == null) {
            return false;
        }

        return getProvider().getStatus() == VPNProvider.VPNStatus.CONNECTED;
    }

    /**
     * Returns the system consent intent when VPN use is not yet allowed, and null otherwise.
     */
    public Intent prepare() {
        return VpnService.prepare(this.context);
    }

    public void connect(VPNConfig config) {
        // This must be set first, because the private connect picks the provider from this.config
        // rather than from its argument.
        this.config = config;
        this.connect(config, false);
    }

    private VPNProvider getProvider() {
        if (this.config == null) {
            return null;
        }

        // Every protocol other than WIREGUARD, including all three OpenVPN variants, uses the
        // OpenVPN provider.
        return this.config.getProtocol() == VPNProtocol.WIREGUARD ? this.wgProvider : this.openVPNProvider;
    }

    private void connect(VPNConfig config, boolean isReconnect) {
        if (config.isFreeServer()) {
            if (this.notificator != null) {
                this.notificator.enable();
            }
        }

        // A fresh connect resets the retry count to 0, while a retry from onStateChange keeps it.
        // Every call, retries included, restarts startedConnectAt and empties the log.
        this.reconnectAttempt = isReconnect ? this.reconnectAttempt : 0; // refresh reconnect attempts
        this.startedConnectAt = System.currentTimeMillis();
        this.lastConnectLog = "";

        this.getProvider().connect(config.getUsername(), config.getPassword(), config.getConfig());

        if (this.timeoutHandler != null) {
            // Cancels the timeout left by an earlier connect, so only the newest one can fire.
            this.timeoutHandler.removeCallbacksAndMessages(null);
        }
        this.timeoutHandler = new Handler(Looper.getMainLooper());
        this.timeoutHandler.postDelayed(() -> {
            // Runs MAX_DURATION after this connect. It disconnects only if the last status is
            // neither CONNECTED nor DISCONNECTED and no retry has been made yet.
            boolean connectionExpired = this.lastConnectionStatus != VPNProvider.VPNStatus.CONNECTED && this.lastConnectionStatus != VPNProvider.VPNStatus.DISCONNECTED;

            if (connectionExpired && this.reconnectAttempt == 0) {
                addToLog(VPNProvider.VPNStatus.CONNECTING.name(), "Connection took too long time (> " + MAX_DURATION / 1000 + "s)");
                this.disconnect();
            }
        }, MAX_DURATION);
    }

    public void connectLast() {
        if (this.hasConfig()) {
            this.connect(this.config);
        }
    }

    public boolean hasConfig() {
        return this.config != null;
    }

    public VPNConfig getConfig() {
        return this.config;
    }

    public void disconnect() {
        if (this.config != null) {
            this.getProvider().disconnect();
        }

        if (this.timeoutHandler != null) {
            this.timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    public String getLastConnectLog() {
        return this.lastConnectLog;
    }

    @Override
    public void onStateChange(VPNProvider.VPNStatus status, @Nullable String errorMessage) {
        Log.d("StateChange", status + " " + errorMessage);

        if (status == VPNProvider.VPNStatus.CONNECTED) {
            // After connecting, clients that React Native's networking module builds from then on
            // each get a new OkHttp connection pool.
            NetworkingModule.setCustomClientBuilder(new NetworkingModule.CustomClientBuilder() {
                @Override
                public void apply(OkHttpClient.Builder builder) {
                    builder.connectionPool(new ConnectionPool());
                }
            });
        }

        // Skips a DISCONNECTED that follows DISCONNECTED; every other change is logged and
        // emitted.
        if (status != VPNProvider.VPNStatus.DISCONNECTED || this.lastConnectionStatus != VPNProvider.VPNStatus.DISCONNECTED) {
            long timePassed = System.currentTimeMillis() - this.startedConnectAt;
            boolean justDisconnected = this.lastConnectionStatus == VPNProvider.VPNStatus.CONNECTED || this.lastConnectionStatus == VPNProvider.VPNStatus.DISCONNECTED;
            int delay;
            String finalStatus;
            String finalMessage;

            // Retries only a drop that did not follow CONNECTED or DISCONNECTED, with fewer than 3
            // retries used and under 15 s since the last connect. For example, a drop 4 s into
            // connecting with 0 retries is emitted as CONNECTING, "Reconnect attempt #1", and
            // connects again. The fourth such drop is reported as DISCONNECTED.
            if (!justDisconnected && status == VPNProvider.VPNStatus.DISCONNECTED && this.reconnectAttempt < RECONNECT_NUMBER && timePassed < MAX_DURATION) {
                this.reconnectAttempt++;

                finalStatus = VPNProvider.VPNStatus.CONNECTING.name();
                finalMessage = "Reconnect attempt #" + this.reconnectAttempt;

                // delay works only as a flag here: nonzero means a retry follows the emitted
                // event.
                delay = 1;
            } else {
                finalStatus = status.name();
                finalMessage = errorMessage;

                delay = 0;
            }

            this.addToLog(finalStatus, finalMessage);

            this.emitStatusEvent(finalStatus, finalMessage);

            if (delay != 0) {
                this.connect(this.config, true);
            }
        }

        // Recorded last so that the checks above compare against the previous status.
        this.lastConnectionStatus = status;
    }

    @Override
    public void onNetworkAvailabilityChange(boolean availability) {
        WritableMap params = new WritableNativeMap();
        params.putBoolean("isLost", !availability);
        this.emitEvent("NetworkLost", params);
    }

    private void emitEvent(String eventName, WritableMap params) {
        // Events are dropped while no emitter is set.
        if (this.eventEmitter != null) {
            this.eventEmitter.emitEvent(eventName, params);
        }
    }

    private void emitStatusEvent(String status, String message) {
        WritableMap params = new WritableNativeMap();
        params.putString("status", status);
        params.putString("message", message);
        this.emitEvent("VPNStatusChange", params);
    }

    private void addToLog(String status, String message) {
        String newLine = status + ": " + message;

        // The pattern kk prints hours 1 to 24, so midnight shows as 24.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        String timestamp = sdf.format(cal.getTime());

        this.lastConnectLog += "\n[" + timestamp + "] " + newLine;
    }
}
