/*
 * Bridges a network speed test library to React Native JavaScript. runSpeedtest builds a test from
 * three JSON strings, asks the library to pick a server, and then starts the test. Outcomes reach
 * JS through sendEvent as device events named onError, onDownloadUpdate and onEnd. The
 * runningSpeedtest field is the state that the library callbacks, stop and isRunning share: it is
 * set only after a server has been selected and is cleared on end or on critical failure.
 */
package com.calnetia;

import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.fdossena.speedtest.core.Speedtest;
import com.fdossena.speedtest.core.config.SpeedtestConfig;
import com.fdossena.speedtest.core.config.TelemetryConfig;
import com.fdossena.speedtest.core.serverSelector.TestPoint;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeedtestModule extends ReactContextBaseJavaModule {
    private ReactContext reactContext;
    
    private static final String TAG = "Speedtest";

    /**
     * Non-null only between server selection and onEnd or onCriticalFailure. A test that is still
     * choosing its server therefore counts as not running, and stop cannot abort it.
     */
    private Speedtest runningSpeedtest;

    public SpeedtestModule(ReactApplicationContext reactContext) {
        super(reactContext); //required by React Native
        this.reactContext = reactContext;
    }

    @ReactMethod
    // Accepts 3 json strings
    public void runSpeedtest(String testPointData, String speedtestCfgJSON, String telemetryCfgJSON) {
        // A JSON error in any of the three strings is sent to JS as onError, and no server is
        // selected.
        Speedtest st = new Speedtest();
        try {
            JSONObject speedtestCfgObj = new JSONObject(speedtestCfgJSON);
            JSONObject telemetryCfgObj = new JSONObject(telemetryCfgJSON);
            st.setSpeedtestConfig(new SpeedtestConfig(speedtestCfgObj));
            st.setTelemetryConfig(new TelemetryConfig(telemetryCfgObj));

            st.addTestPoint(new JSONObject(testPointData));
        } catch (JSONException e) {
            e.printStackTrace();
            WritableMap params = new WritableNativeMap();
            params.putString("error", e.getMessage());
            sendEvent(reactContext, "onError", params);
            return;
        }

        // The library does the selection and reports back in this handler. A null server means
        // none could be used, and it becomes an onError event with a fixed message.
        st.selectServer(new Speedtest.ServerSelectedHandler() {
            @Override
            public void onServerSelected(TestPoint server) {
                if (server == null) {
                    WritableMap params = new WritableNativeMap();
                    params.putString("error", "Server not selected");
                    sendEvent(reactContext, "onError", params);
                    return;
                }

                // Stored before start so that stop can abort the test from its first update on.
                runningSpeedtest = st;

                Log.d(TAG, "Select server" + server.toString());
                st.setSelectedServer(server);

                // Only download updates are forwarded to JS. Upload, ping, IP info and test ID
                // callbacks are logged and go no further.
                st.start(new Speedtest.SpeedtestHandler() {
                    @Override
                    public void onDownloadUpdate(double dl, double progress) {
                        Log.d(TAG, "Download update: progress - " + progress + ", result - " + dl);

                        WritableMap params = new WritableNativeMap();
                        params.putDouble("progress", progress);
                        params.putDouble("result", dl);
                        sendEvent(reactContext, "onDownloadUpdate", params);
                    }
                    @Override
                    public void onUploadUpdate(double ul, double progress) {
                        Log.d(TAG, "Upload update: progress - " + progress + ", result - " + ul);
                    }
                    @Override
                    public void onPingJitterUpdate(double ping, double jitter, double progress) {
                        Log.d(TAG, "Ping update: progress - " + progress + ", result - " + ping + ", jitter" + jitter);
                    }
                    @Override
                    public void onIPInfoUpdate(String ipInfo) {
                        Log.d(TAG, "IP info update: " + ipInfo);
                    }
                    @Override
                    public void onTestIDReceived(String id, String share) {
                        Log.d(TAG, "Test ID update: id - " + id + ", share - " + share);
                    }
                    @Override
                    public void onEnd() {
                        Log.d(TAG, "End");

                        // Passing null params emits the event with no payload.
                        sendEvent(reactContext, "onEnd", null);

                        runningSpeedtest = null;
                    }
                    @Override
                    public void onCriticalFailure(String err) {
                        Log.d(TAG, "Critical failure: " + err);

                        WritableMap params = new WritableNativeMap();
                        params.putString("error", err);
                        sendEvent(reactContext, "onError", params);

                        runningSpeedtest = null;
                    }
                });
            }
        });
    }

    @ReactMethod
    public void stop() {
        if (runningSpeedtest != null) {
            runningSpeedtest.abort();
        }
    }

    @ReactMethod
    public void isRunning(Callback callback) {
        // Reports true to the JS callback while runningSpeedtest is set.
        callback.invoke(runningSpeedtest != null);
    }

    @Override
    public String getName() {
        // JS reaches this module under the name held in TAG.
        return TAG; // Displayed in js to access the module
    }

    /**
     * Emits to every JS listener registered for eventName on the device event emitter.
     */
    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
}
