// Stand-in for React Native (host framework, not served): a JS-side module that Java calls into.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
