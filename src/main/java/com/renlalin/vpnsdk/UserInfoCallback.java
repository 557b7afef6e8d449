package com.renlalin.vpnsdk;

import com.renlalin.vpnsdk.rest.model.BaseResponse;
import com.renlalin.vpnsdk.rest.model.ResultResponse;

import listeners.ResultListener;

class UserInfoCallback implements VpnCore.ResultCallback {

    public final VpnCore core;
    public final ResultListener listener;

    public UserInfoCallback(VpnCore core, ResultListener listener) {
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
            listener.onResult(((ResultResponse) response).getResult());
        }
    }
}
