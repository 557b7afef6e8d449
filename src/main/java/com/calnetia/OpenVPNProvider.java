/*
 * Adapts the OpenVPN library to the app's VPNProvider interface. On construction it registers for
 * library state and log events and binds the library service to hold a reference to it. Each state
 * event maps the library level to CONNECTED, DISCONNECTED or CONNECTING and posts it, with the
 * last clean log message, to the registered listener on the main thread. The previously posted
 * status is used so intermediate levels after a connection still read as CONNECTED. Network loss
 * and return are reported through a separate listener callback.
 */
package com.calnetia;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

public class OpenVPNProvider implements VPNProvider, VpnStatus.StateListener, VpnStatus.LogListener {
    private static final String TAG = OpenVPNProvider.class.getSimpleName();

    /**
     * Set once the binding completes, and null before that or after the service disconnects.
     */
    private de.blinkt.openvpn.core.OpenVPNService mService;
    private Context context;
    private Handler handler;
    private VPNStateListener stateListener;
    private VPNStatus lastStatus;
    private VpnStatus.ConnectionStatus lastInternalStatus;

    public OpenVPNProvider(Context context) {
        this.context = context;
        // Listener callbacks are posted to the main thread, whatever thread the library reports
        // on.
        this.handler = new Handler(Looper.getMainLooper());
        VpnStatus.addStateListener(this);
        VpnStatus.addLogListener(this);
        Intent intent = new Intent(context, de.blinkt.openvpn.core.OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                de.blinkt.openvpn.core.OpenVPNService.LocalBinder binder =
                        (de.blinkt.openvpn.core.OpenVPNService.LocalBinder) service;
                mService = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // The binding uses the application context, so it is not tied to the lifetime of the
        // context passed in.
        context.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void connect(String username, String password, String config) {
        // The app's OpenVPNService subclass is launched, so its notification and widget handling
        // apply.
        VPNLaunchHelper.startOpenVpn(context, username, password, config, OpenVPNService.class);
    }

    @Override
    public void disconnect() {
        // A stop intent is sent only while the library reports an active VPN.
        if (isConnected()) {
            Intent intent = new Intent(this.context, OpenVPNService.class);
            // OpenVPNService.onStartCommand recognises this action and stops the VPN and the
            // foreground notification.
            intent.setAction("de.blinkt.openvpn.STOP_SERVICE");
            context.startService(intent);
        }
    }

    @Override
    public void setOnStateChangeListener(VPNStateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public VPNStatus getStatus() {
        // The current library level is combined with the last posted status, so this matches what
        // the listener was last told.
        return convertStatus(VpnStatus.getStatus(), lastStatus);
    }

    private boolean isConnected() {
        return VpnStatus.isVPNActive();
    }

    @Override
    public void updateState(final String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {
        if (handler == null) {
            Log.e(TAG, "Connection handler was released (== null)");
            return;
        }

        if (stateListener != null) {
            // The listener is captured now, so the posted lambdas use the listener in place at the
            // time of the state change.
            VPNStateListener networkListener = stateListener;
            // Sends false on entering NONETWORK, and true on the first other state after it, on the
            // handler's thread like the state changes. Other states send nothing.
            if (level == VpnStatus.ConnectionStatus.LEVEL_NONETWORK) {
                handler.post(() -> networkListener.onNetworkAvailabilityChange(false));
            } else if (lastInternalStatus == VpnStatus.ConnectionStatus.LEVEL_NONETWORK) {
                handler.post(() -> networkListener.onNetworkAvailabilityChange(true));
            }
        }

        // The message is read here, on the reporting thread, before the handler runs.
        String clean = VpnStatus.getLastCleanLogMessage(context);
        // The conversion must use the previous lastStatus, so it runs before the fields are
        // updated below.
        VPNProvider.VPNStatus status = convertStatus(level, lastStatus);

        handler.post(() -> {
            VPNStateListener listener = stateListener;
            if (listener != null) {
                listener.onStateChange(status, clean);
            }
        });

        // Both fields are updated after posting, ready for the next event's comparison with this
        // one.
        lastStatus = status;
        lastInternalStatus = level;
    }

    @Override
    public void newLog(LogItem logItem) {
        if (handler == null) {
            Log.e(TAG, "Connection handler was released (== null)");
            return;
        }

        // Error-level log lines and TCP connection attempts are shown to the listener as
        // CONNECTING, with the log text as the message.
        if (logItem.getLogLevel() == VpnStatus.LogLevel.ERROR ||
            logItem.toString().contains("Attempting to establish TCP connection")) {
            handler.post(() -> {
                VPNStateListener listener = stateListener;
                if (listener != null) {
                    listener.onStateChange(VPNStatus.CONNECTING, logItem.toString());
                }
            });
        }
    }

    public VPNProvider.VPNStatus convertStatus(VpnStatus.ConnectionStatus internalStatus, VPNProvider.VPNStatus lastStatus) {
        VPNProvider.VPNStatus converted;
        switch (internalStatus) {
            case LEVEL_CONNECTED:
                converted = VPNProvider.VPNStatus.CONNECTED;
                break;
            case LEVEL_NOTCONNECTED:
                converted = VPNProvider.VPNStatus.DISCONNECTED;
                break;
            // Any other level keeps CONNECTED when the last status was CONNECTED. For example,
            // LEVEL_NONETWORK after a connection stays CONNECTED, but after a disconnect it
            // becomes CONNECTING.
            default:
                if (lastStatus == VPNStatus.CONNECTED) {
                    converted = VPNProvider.VPNStatus.CONNECTED;
                } else {
                    converted = VPNProvider.VPNStatus.CONNECTING;
                }
                break;
        }

        return converted;
    }
}
