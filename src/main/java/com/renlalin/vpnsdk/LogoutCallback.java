package com.renlalin.vpnsdk;

import callbacks.Reload;
import com.renlalin.vpnsdk.rest.model.BaseResponse;

import f8.d_2;
import f8.f_2;

import k.O_2;

/**
 * Clears the session and reports success whatever the server answers, so a logout never fails
 * locally.
 */
class LogoutCallback implements f_2<BaseResponse> {
    public final AuthSession session;
    public final Reload callback;

    public LogoutCallback(final AuthSession session, final Reload callback) {
        this.session = session;
        this.callback = callback;
    }

    @Override
    public void b(@O_2 d_2<BaseResponse> call, @O_2 f8.x_2<BaseResponse> response) {
        // we don't care about the logout result here
        session.clear();
        this.callback.onSuccess();
    }

    @Override
    public void a(@O_2 d_2<BaseResponse> call, @O_2 Throwable t) {
        // A failed request is handled exactly like a completed one.
        session.clear();
        this.callback.onSuccess();
    }
}
