// Stand-in for React Native (host framework, not served): the running JS instance; the host supplies it.
package com.facebook.react.bridge;

public interface CatalystInstance {
    <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface);
}
