/*
 * Finishes a server logout for AuthSession. Whether the call returns any response, successful or
 * not, or fails outright, it clears the session's tokens and account and then reports success.
 * Clearing happens before onSuccess, so the wrapped callback always sees a logged-out session.
 */
package com.renlalin.vpnsdk;

import androidx.annotation.NonNull;

import callbacks.SimpleCallback;
import com.renlalin.vpnsdk.rest.model.BaseResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class LogoutCallback implements Callback<BaseResponse> {
    public final AuthSession session;
    public final SimpleCallback callback;

    public LogoutCallback(final AuthSession session, final SimpleCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    @Override
    public void onResponse(@NonNull Call<BaseResponse> call, @NonNull Response<BaseResponse> response) {
        // we don't care about the logout result here
        session.clear();
        this.callback.onSuccess();
    }

    @Override
    public void onFailure(@NonNull Call<BaseResponse> call, @NonNull Throwable t) {
        session.clear();
        this.callback.onSuccess();
    }
}
