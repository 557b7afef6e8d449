// Stand-in for React Native (host framework, not served): the networking module's hook for customising the OkHttp clients it builds.
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public class NetworkingModule {
    public interface CustomClientBuilder {
        void apply(OkHttpClient.Builder builder);
    }

    private static CustomClientBuilder customClientBuilder;

    public static void setCustomClientBuilder(CustomClientBuilder ccb) {
        customClientBuilder = ccb;
    }
}
