/*
 * Relays the account-deletion reply to a StringResultCallback. Only a successful HTTP reply whose
 * body has status "success" yields the accountDeleteUrl. Every other outcome, including a
 * transport failure, reports an empty error message.
 */
package com.renlalin.vpnsdk;

import androidx.annotation.NonNull;

import com.renlalin.vpnsdk.rest.model.AccountDeletion;

import callbacks.StringResultCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class AccountCallback implements Callback<AccountDeletion> {

    public final VpnCore core;
    public final StringResultCallback listener;

    public AccountCallback(VpnCore core, StringResultCallback listener) {
        this.core = core;
        this.listener = listener;
    }

    @Override
    public void onFailure(@NonNull Call<AccountDeletion> call, @NonNull Throwable t) {
        listener.onError("");
    }

    @Override
    public void onResponse(@NonNull Call<AccountDeletion> call, @NonNull Response<AccountDeletion> response) {
        // The body null check comes before the status is read, so an empty body becomes an error
        // instead of a NullPointerException.
        if (response.isSuccessful() && (response.body() != null) && "success".equals(response.body().status)) {
            listener.onSuccess(response.body().accountDeleteUrl);
        } else {
            listener.onError("");
        }
    }
}
