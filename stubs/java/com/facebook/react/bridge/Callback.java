// Stand-in for React Native (host framework, not served): a JS callback.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
