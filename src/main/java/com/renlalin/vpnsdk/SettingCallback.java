package com.renlalin.vpnsdk;

import com.renlalin.vpnsdk.rest.model.BaseResponse;

import listeners.ResultListener;

class SettingCallback implements VpnCore.ResultCallback {

    public final VpnCore core;
    public final ResultListener listener;

    public SettingCallback(VpnCore core, ResultListener listener) {
        this.core = core;
        this.listener = listener;
    }

    @Override
    public void onError(String message) {
        if (listener != null) {
            listener.onError(message);
        }
    }

    @Override
    public void onSuccess(BaseResponse response) {
        if (listener != null) {
            listener.onResult(null);
        }
    }
}
