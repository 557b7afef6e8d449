// Stand-in for the Play Store's install-referrer service (part of the store app, com.android.vending, which
// these machines lack). The Play Install Referrer library binds to it and asks for the referrer of the
// requesting package; it answers with the referrer and times from system properties:
// installreferrer.referrer, installreferrer.click.seconds and installreferrer.install.seconds. With no
// referrer set it answers as the store does for an app installed without one: the organic referrer, no
// click time, and the package's first install time.
package com.google.android.finsky.externalreferrer;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

public class GetInstallReferrerService extends Service {
    private final IBinder binder = new IGetInstallReferrerService.Stub() {
        @Override
        public Bundle c(Bundle request) {
            long installed;
            try {
                installed = getPackageManager().getPackageInfo(request.getString("package_name"), 0).firstInstallTime / 1000;
            } catch (PackageManager.NameNotFoundException e) {
                installed = 0;
            }
            Bundle details = new Bundle();
            details.putString("install_referrer", System.getProperty("installreferrer.referrer", "utm_source=google-play&utm_medium=organic"));
            details.putLong("referrer_click_timestamp_seconds", Long.getLong("installreferrer.click.seconds", 0));
            details.putLong("install_begin_timestamp_seconds", Long.getLong("installreferrer.install.seconds", installed));
            details.putBoolean("google_play_instant", false);
            return details;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
