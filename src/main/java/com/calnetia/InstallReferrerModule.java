/*
 * React Native bridge module that reads the Google Play install referrer string and settles a
 * JavaScript promise with it. Each call builds its own InstallReferrerClient and starts an
 * asynchronous connection. The listener then resolves with the referrer on OK. Any other setup
 * code, a RemoteException or a service disconnect rejects the promise, using the response code as
 * a decimal string as the error code.
 */
package com.calnetia;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class InstallReferrerModule extends ReactContextBaseJavaModule {
    private Context context;

    public InstallReferrerModule(ReactApplicationContext reactContext) {
        super(reactContext);

        context = reactContext;
    }

    @ReactMethod
    public void getInstallReferrer(Promise promise) {
        // A new client is built on every call, so concurrent calls from JavaScript each open their
        // own connection.
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();

        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // The setup result arrives asynchronously on the listener, not as a return value
                // of startConnection().
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established
                        try {
                            InstallReferrerClient referrerDetails = referrerClient;
                            // The outer call returns the referrer details and the inner one
                            // returns their referrer string; either can throw RemoteException if
                            // the service link fails.
                            String referrerUrl = referrerDetails.getInstallReferrer().getInstallReferrer();

                            promise.resolve(referrerUrl);
                            // The connection is ended only after the value has been handed to the
                            // promise.
                            referrerClient.endConnection();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            promise.reject(e);
                            referrerClient.endConnection();
                        }

                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // The code is sent as a string, so JavaScript can branch on the numeric
                        // response value.
                        promise.reject(Integer.toString(InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED),
                                       "Install Referrer Feature not supported.");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        promise.reject(Integer.toString(InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE),
                                       "Google Play Service is not available.");
                        break;
                    default:
                        // DEVELOPER_ERROR, SERVICE_DISCONNECTED and any other code: rejected with the code.
                        promise.reject(Integer.toString(responseCode), "Install Referrer setup failed.");
                        referrerClient.endConnection();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // The caller can retry, which calls startConnection() again.
                promise.reject(Integer.toString(InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE),
                               "Install Referrer Service disconnected. Try again.");
            }
        });
    }

    @Override
    public String getName() {
        // The name under which JavaScript finds this module among the native modules.
        return "InstallReferrerModule";
    }
}
