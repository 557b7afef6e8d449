// Stand-in for ics-openvpn (de.blinkt.openvpn.core, not served): the VpnService that runs a profile. There is no
// OpenVPN process here: a started profile walks through the core's connection states on the main
// looper (start, waiting for the server, auth, connected) and stopVPN ends it as "not connected".
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class OpenVPNService extends VpnService implements VpnStatus.StateListener {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    static final String EXTRA_USERNAME = "de.blinkt.openvpn.USERNAME";
    static final String EXTRA_PASSWORD = "de.blinkt.openvpn.PASSWORD";
    static final String EXTRA_CONFIG = "de.blinkt.openvpn.CONFIG";

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OpenVPNManagement management;

    @Override
    public IBinder onBind(Intent intent) {
        if (START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getStringExtra(EXTRA_CONFIG) == null) {
            return START_NOT_STICKY;
        }
        VpnStatus.addStateListener(this);
        if (management != null) {
            management.stopVPN(true);
        }
        management = replaceConnection -> {
            handler.removeCallbacksAndMessages(null);
            management = null;
            VpnStatus.updateStateString("NOPROCESS", "No process running.", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            return true;
        };
        VpnStatus.updateStateString("VPN_GENERATE_CONFIG", "", 0, VpnStatus.ConnectionStatus.LEVEL_START);
        handler.post(() -> VpnStatus.updateStateString("WAIT", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET));
        handler.post(() -> VpnStatus.updateStateString("AUTH", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED));
        handler.post(() -> VpnStatus.updateStateString("CONNECTED", "SUCCESS", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED));
        return START_STICKY;
    }

    public OpenVPNManagement getManagement() {
        return management;
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {
    }

    @Override
    public void onDestroy() {
        if (management != null) {
            management.stopVPN(false);
        }
        VpnStatus.removeStateListener(this);
        super.onDestroy();
    }
}
