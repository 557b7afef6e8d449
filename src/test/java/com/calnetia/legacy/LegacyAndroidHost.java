package com.calnetia.legacy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.calnetia.OpenVPNService;
import com.google.android.finsky.externalreferrer.GetInstallReferrerService;
import com.wireguard.android.backend.GoBackend;

import de.blinkt.openvpn.core.VpnStatus;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.List;

import stubs.vpn.VpnServers;

/** Android's part for the older handlers: service binding and running the services the app starts. */
class LegacyAndroidHost {
    /** An OpenVPN config naming a stand-in tunnel server (stubs/api-data.json's us1, TCP 1194). */
    static final String OPENVPN_CONFIG = "client\ndev tun\nproto tcp\nremote 127.0.0.2 1194\n";

    private final Application app;
    private ServiceController<OpenVPNService> service;
    private ServiceController<GoBackend.VpnService> wireguard;

    LegacyAndroidHost(Application app) {
        this.app = app;
        VpnServers.start();
        Class<de.blinkt.openvpn.core.OpenVPNService> core = de.blinkt.openvpn.core.OpenVPNService.class;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, core),
                Robolectric.setupService(core).onBind(new Intent(de.blinkt.openvpn.core.OpenVPNService.START_SERVICE)));
    }

    /**
     * Runs the last start (or stop) of com.calnetia.OpenVPNService, then lets the main looper go
     * until the connection has come up or ended.
     */
    OpenVPNService runStartedService() throws InterruptedException {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService(); // bindService's intents are listed too
        } while (!intent.getComponent().getClassName().equals(OpenVPNService.class.getName()));
        if (service == null) {
            service = Robolectric.buildService(OpenVPNService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            VpnStatus.ConnectionStatus level = VpnStatus.getStatus();
            if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED || level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) break;
            Thread.sleep(50);
        }
        return service.get();
    }

    /** Runs WireGuard's VpnService once its backend has started it (within its 2 s wait). */
    void runWireGuardService() throws InterruptedException {
        for (int i = 0; i < 40 && wireguard == null; i++) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent().getClassName().equals(GoBackend.VpnService.class.getName())) {
                    wireguard = Robolectric.buildService(GoBackend.VpnService.class, intent).create();
                    wireguard.startCommand(0, 1);
                }
            }
            Thread.sleep(50);
        }
    }

    /** Plays the Play Store: its package, and its install-referrer service bound to the stand-in. */
    void installPlayStore() {
        ComponentName store = new ComponentName("com.android.vending", GetInstallReferrerService.class.getName());
        PackageInfo info = new PackageInfo();
        info.packageName = store.getPackageName();
        info.versionCode = 80837300; // the oldest Play Store with this service
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(store,
                Robolectric.setupService(GetInstallReferrerService.class).onBind(new Intent()));
    }

    /**
     * Ends the services (and with them a running connection), so no state is left for the next test;
     * this test's providers leave ics-openvpn's process-wide status too.
     */
    void stop() throws ReflectiveOperationException {
        if (service != null) {
            service.destroy();
        }
        if (wireguard != null) {
            wireguard.destroy();
        }
        Field listeners = VpnStatus.class.getDeclaredField("stateListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
    }
}
