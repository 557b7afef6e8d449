// Stand-in for ics-openvpn (de.blinkt.openvpn.core, not served): starts the VPN service with a profile.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class VPNLaunchHelper {
    public static void startOpenVpn(Context context, String username, String password, String config, Class<? extends Service> serviceClass) {
        Intent startVPN = new Intent(context, serviceClass);
        startVPN.putExtra(OpenVPNService.EXTRA_USERNAME, username);
        startVPN.putExtra(OpenVPNService.EXTRA_PASSWORD, password);
        startVPN.putExtra(OpenVPNService.EXTRA_CONFIG, config);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(startVPN);
        } else {
            context.startService(startVPN);
        }
    }
}
