// Stand-in for React Native (host framework, not served): base class of native modules.
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        reactApplicationContext = reactContext;
    }

    public abstract String getName();

    protected final Activity getCurrentActivity() {
        return reactApplicationContext.getCurrentActivity();
    }
}
