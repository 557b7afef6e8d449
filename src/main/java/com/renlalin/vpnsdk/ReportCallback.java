/*
 * Reports the result of reportIssue's request to a CompletionCallback. It signals a bare success
 * or forwards the error message from handleResponse, and drops the result when the listener is
 * null.
 */
package com.renlalin.vpnsdk;

import com.renlalin.vpnsdk.rest.model.BaseResponse;

import callbacks.CompletionCallback;

class ReportCallback implements VpnCore.ResultCallback {

    public final VpnCore core;
    public final CompletionCallback listener;

    public ReportCallback(VpnCore core, CompletionCallback listener) {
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
            listener.onSuccess();
        }
    }
}
