package com.calnetia.legacy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.calnetia.OpenVPNService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Android's part for the older handlers: service binding and running the services the app starts. */
class LegacyAndroidHost {
    private final Application app;
    private ServiceController<OpenVPNService> service;

    LegacyAndroidHost(Application app) {
        this.app = app;
        Class<de.blinkt.openvpn.core.OpenVPNService> core = de.blinkt.openvpn.core.OpenVPNService.class;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, core),
                Robolectric.setupService(core).onBind(new Intent(de.blinkt.openvpn.core.OpenVPNService.START_SERVICE)));
    }

    /** Runs the last start (or stop) of com.calnetia.OpenVPNService, then lets the main looper go. */
    OpenVPNService runStartedService() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService(); // bindService's intents are listed too
        } while (!intent.getComponent().getClassName().equals(OpenVPNService.class.getName()));
        if (service == null) {
            service = Robolectric.buildService(OpenVPNService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service.get();
    }

    /** Ends the service (and with it a running connection), so no state is left for the next test. */
    void stop() {
        if (service != null) {
            service.destroy();
        }
    }
}
