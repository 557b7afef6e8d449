// Stand-in for React Native (host framework, not served): a map passed from JS.
package com.facebook.react.bridge;

public interface ReadableMap {
    String getString(String name);

    boolean getBoolean(String name);
}
