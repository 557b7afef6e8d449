/*
 * Exposes VPN control to JavaScript under the name OpenVPNManager and forwards VpnManager events
 * to JS listeners. connect saves the options as the current config, keeps the promise and calls
 * startVpn. If the system asks for VPN consent, the request is started from the current activity.
 * onActivityResult then either calls startVpn again or rejects the promise.
 */
package com.calnetia;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class VpnModule extends ReactContextBaseJavaModule implements ActivityEventListener, VpnManager.VPNEventEmitter {
    /**
     * The log tag is MainActivity's simple class name.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    private ReactApplicationContext reactContext;

    /**
     * Identifies this module's consent request among the results delivered to onActivityResult.
     */
    private static final int REQUEST_CODE_VPN_PREPARE = 50;

    private VPNConfig vpnConfig;

    private VpnManager vpnManager;

    public VpnModule(ReactApplicationContext reactContext) {
        super(reactContext);

        this.reactContext = reactContext;

        this.reactContext.addActivityEventListener(this);
        this.vpnManager = new VpnManager(this.reactContext);
        this.vpnManager.setEventEmitter(this);
    }

    /**
     * Promise of the latest connect call, replaced on each call. It is resolved once connect
     * starts and rejected if the user refuses consent or starting throws.
     */
    private Promise lastPromise;
    private void startVpn(VPNConfig config) {
        try {
            Intent intent = this.vpnManager.prepare();
            // If consent is needed but no activity is in front, the else branch connects anyway.
            if (intent != null && this.getCurrentActivity() != null) {
                this.getCurrentActivity().startActivityForResult(intent, REQUEST_CODE_VPN_PREPARE);
            } else {
                this.vpnManager.connect(config);
                // Resolves once connecting has started, not when the tunnel is up; the outcome
                // arrives later as VPNStatusChange events.
                this.lastPromise.resolve(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.lastPromise.reject(e);
        }
    }

    @ReactMethod
    public void connect(
        ReadableMap options,
        Promise promise
    ) {
        VPNConfig connectConfig = VPNConfig.buildWithReadableMap(options);

        // Saved before starting so that the widget and any later VpnManager can load it.
        connectConfig.save(this.reactContext);
        // Kept so that the retry after consent in onActivityResult uses the same config.
        this.vpnConfig = connectConfig;

        this.lastPromise = promise;
        this.startVpn(this.vpnConfig);
    }

    @ReactMethod
    public void getStatus(Callback jsCallback) {
        jsCallback.invoke(this.vpnManager.getStatus().name());
    }

    @ReactMethod
    public void getLastConnectLog(Callback jsCallback) {
        jsCallback.invoke(this.vpnManager.getLastConnectLog());
    }

    @ReactMethod
    public void disconnect() {
        this.vpnManager.disconnect();
    }

    @ReactMethod
    public void onLogout() {
        // Only the stored copy is cleared; the config VpnManager already loaded stays in memory.
        VPNConfig.clearSavedConfig(this.reactContext);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_VPN_PREPARE) {
            if (resultCode == Activity.RESULT_OK) {
                this.startVpn(this.vpnConfig);
            } else {
                Log.d(TAG, "VPN usage not authorized from user.");
                this.lastPromise.reject("NOT_AUTHORIZED", "VPN is not authorized by user");
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public String getName() {
        return "OpenVPNManager";
    }

    @Override
    public void emitEvent(String eventName, WritableMap params) {
        // Events are dropped when no JS instance is active.
        if (this.reactContext.hasActiveCatalystInstance()) {
            this.reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }
}
