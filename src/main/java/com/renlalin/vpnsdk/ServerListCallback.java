/*
 * Retrofit callback for the token-authorised server list that refreshServers fetches when ztOnly
 * is set. A successful HTTP reply hands its body straight to the listener. HTTP errors and
 * transport failures both call the argument-less onError. Nothing is cached here, unlike the
 * timestamp-checked path in refreshServers.
 */
package com.renlalin.vpnsdk;

import androidx.annotation.NonNull;

import com.renlalin.vpnsdk.rest.model.VpnServer;

import callbacks.ServerListResultCallback;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ServerListCallback implements Callback<List<VpnServer>> {

    public final VpnCore core;
    public final ServerListResultCallback listener;

    public ServerListCallback(VpnCore core, ServerListResultCallback listener) {
        this.core = core;
        this.listener = listener;
    }

    @Override
    public void onFailure(@NonNull Call<List<VpnServer>> call, @NonNull Throwable t) {
        if (listener != null) {
            listener.onError();
        }
    }

    @Override
    public void onResponse(
            @NonNull Call<List<VpnServer>> call,
            @NonNull Response<List<VpnServer>> response) {

        if (response.isSuccessful()) {
            // Retrofit can give a null body even on success, and it is passed on as is.
            List<VpnServer> list = response.body();
            if (listener != null) {
                listener.onSuccess(list);
            }
        } else {
            if (listener != null) {
                listener.onError();
            }
        }
    }
}
