/*
 * Keeps the login state of one account name: tokens, their expiry times and the Account live in
 * fields and are mirrored into the preferences that EncryptedPrefsFactory opens for that name. The
 * constructor reloads whatever was persisted. ensureToken produces a "Bearer" header and refreshes
 * the short token through the API when it is about to expire; logout, request and login all build
 * on it. login dispatches on sentinel email values. Its shared Retrofit callback turns the server
 * reply into an Account, persists tokens and account, and reports through AuthResultCallback.
 * Every network result arrives asynchronously through Retrofit's enqueue.
 */
package com.renlalin.vpnsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.annotation.NonNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.HashMap;

import callbacks.AuthResultCallback;
import callbacks.SimpleCallback;
import com.renlalin.vpnsdk.rest.VpnApiClient;
import com.renlalin.vpnsdk.rest.model.AccountDetails;
import com.renlalin.vpnsdk.rest.model.ServiceProduct;
import com.renlalin.vpnsdk.rest.model.TokenResponse;

/**
 * Wrapper around the VPN API client. Holds the tokens, manages token refresh,
 * exposes login/logout operations and persists state through shared preferences.
 */
public class AuthSession {
    public Context context;
    public String accountName;
    public Account accountDetails;
    public String longToken;
    public String shortToken;
    /**
     * Expiry values are compared with seconds since the epoch in ensureToken. A value of 0, as
     * after clear or on a fresh install, makes the next ensureToken call refresh.
     */
    public long longTokenExpire;
    public long shortTokenExpire;
    public SharedPreferences prefs;

    /**
     * Receives a complete header value such as "Bearer abc", or null when no usable token could be
     * obtained.
     */
    public interface TokenCallback {
        void onToken(String token);
    }

    /**
     * Preferences are opened per account name, so each name has its own token and account store;
     * loadTokens also loads the account.
     */
    public AuthSession(String accountName, Context context) {
        this.accountName = accountName;
        this.context = context;
        prefs = EncryptedPrefsFactory.openPrefs(accountName, context);
        loadTokens();
    }

    /**
     * A missing or unparsable JSON value leaves accountDetails null, which makes isLoggedIn false.
     */
    public final void loadAccount() {
        String serialized = prefs.getString("account_details", null);
        if (serialized == null) {
            accountDetails = null;
            return;
        }
        try {
            accountDetails = Account.fromJson(serialized);
        } catch (Exception e) {
            accountDetails = null;
        }
    }

    /**
     * Absent keys give 0 and null, so a store that was never written looks logged out and forces a
     * refresh.
     */
    public final void loadTokens() {
        longTokenExpire = prefs.getLong("longTokenExpire", 0);
        shortTokenExpire = prefs.getLong("shortTokenExpire", 0);
        longToken = prefs.getString("longToken", null);
        shortToken = prefs.getString("shortToken", null);
        loadAccount();
    }

    /**
     * Written with apply, so the disk write happens in the background while the field is updated
     * at once.
     */
    public final void saveAccount(Account details) {
        prefs.edit().putString("account_details", details.toJson()).apply();
        accountDetails = details;
    }

    /**
     * Written with commit, so the four token values are on disk when this returns. Account details
     * are stored separately by saveAccount and are not written here.
     */
    public final void persistTokens() {
        prefs.edit()
                .putString("longToken", longToken)
                .putString("shortToken", shortToken)
                .putLong("longTokenExpire", longTokenExpire)
                .putLong("shortTokenExpire", shortTokenExpire)
                .commit();
    }

    /**
     * Sent as the device identifier with every package and mobile login request in login.
     */
    public final String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Country part of the current configuration locale; only mobileLogin sends it.
     */
    public final String getCountry() {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * Without a long token it reports null at once and makes no network call. Example: with
     * shortTokenExpire 1000, a current time of 996 gives 1001 >= 1000 and triggers a refresh,
     * while 994 gives 999 and reuses the cached short token.
     */
    public void ensureToken(final TokenCallback callback) {
        if (longToken == null) {
            callback.onToken(null);
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        if (now + 5 >= shortTokenExpire) {
            // The refresh authenticates with the long token and sends an empty map as the body.
            VpnApiClient.createApiService().refreshToken(new HashMap<>(), "Bearer " + longToken)
                    .enqueue(new Callback<TokenResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<TokenResponse> call, @NonNull Response<TokenResponse> response) {
                            // Any unsuccessful or empty reply yields null and leaves the stored
                            // tokens unchanged; onFailure behaves the same way.
                            if (!response.isSuccessful() || response.body() == null) {
                                callback.onToken(null);
                                return;
                            }
                            // All four values are replaced, since the reply can carry a new long
                            // token. They are persisted before the callback runs, so the callback
                            // already sees stored tokens.
                            shortToken = response.body().shortToken;
                            shortTokenExpire = response.body().shortTokenExpireTs;
                            longToken = response.body().longToken;
                            longTokenExpire = response.body().longTokenExpireTs;
                            persistTokens();
                            callback.onToken("Bearer " + response.body().shortToken);
                        }

                        @Override
                        public void onFailure(@NonNull Call<TokenResponse> call, @NonNull Throwable t) {
                            callback.onToken(null);
                        }
                    });
        } else {
            callback.onToken("Bearer " + shortToken);
        }
    }

    /**
     * Resets the tokens and the in-memory account, then commits the cleared tokens.
     */
    public final void clear() {
        longTokenExpire = 0;
        shortTokenExpire = 0;
        longToken = null;
        shortToken = null;
        accountDetails = null;
        persistTokens();
    }

    /**
     * All three must be present. A session left with tokens but no plan in a parseable account
     * still counts as logged in only if accountDetails loaded.
     */
    public boolean isLoggedIn() {
        return longToken != null && shortToken != null && accountDetails != null;
    }

    public Account getAccount() {
        return accountDetails;
    }

    /**
     * Uses the product's VPN username and password from the account, not the account password,
     * plus this app's package name.
     */
    public VpnConnector getConnectionInfo() {
        if (accountDetails == null) {
            return null;
        }
        return new VpnConnector(accountDetails.getUsername(), accountDetails.getPassword(), context.getPackageName());
    }

    /**
     * Copies the current account with a new VPN username and password. Every other value is kept,
     * except the eleventh argument, which login fills with the product id and which is 0 here.
     * With no account, onError is called and nothing is saved.
     */
    public void updateAccount(String username, String password, SimpleCallback promise) {
        if (accountDetails == null) {
            promise.onError();
            return;
        }
        Account details = new Account(
                accountDetails.getEmail(),
                accountDetails.getAccountPassword(),
                username,
                password,
                accountDetails.getName(),
                accountDetails.getNextDueDate(),
                accountDetails.getStatus(),
                accountDetails.isFree(),
                accountDetails.isDebug(),
                accountDetails.getExpiredTs(),
                0,
                accountDetails.getClid(),
                accountDetails.getLastProductChange(),
                accountDetails.getLongToken(),
                accountDetails.getFirstName(),
                accountDetails.getLastName(),
                accountDetails.getCompanyName(),
                accountDetails.clientNo,
                accountDetails.getZtEnabled()
        );
        saveAccount(details);
        accountDetails = details;
        promise.onSuccess();
    }

    /**
     * reloch.onSuccess is reached on every path. Without a token, local state is cleared and no
     * server call is made; otherwise LogoutCallback clears and reports success whatever the server
     * answers.
     */
    public void logout(final SimpleCallback reloch) {
        ensureToken(new TokenCallback() {
            @Override
            public void onToken(String token) {
                if (token == null) {
                    clear();
                    reloch.onSuccess();
                    return;
                }
                VpnApiClient.createApiService().logout(token).enqueue(new LogoutCallback(AuthSession.this, reloch));
            }
        });
    }

    /**
     * The three values are passed to login as email, password and captcha answer. The get_token
     * and reload sentinels keep the current session. Any other name first logs out and then logs
     * in, whichever way the logout ends.
     */
    public void request(final String accountName, final String countryCode, final String verificationCode, final AuthResultCallback callback) {
        if ("$$get_token$$".equals(accountName) || "$$reload$$".equals(accountName)) {
            login(accountName, countryCode, verificationCode, callback);
        } else {
            logout(new SimpleCallback() {
                @Override
                public void onError() {
                    login(accountName, countryCode, verificationCode, callback);
                }

                @Override
                public void onSuccess() {
                    login(accountName, countryCode, verificationCode, callback);
                }
            });
        }
    }

    public final void login(final String email, final String password, final String captchaAnswer, final AuthResultCallback callback) {
        // One callback shared by every branch below that fetches account packages, so all login
        // paths store tokens and report results the same way.
        final Callback<AccountDetails> req = new Callback<AccountDetails>() {
            @Override
            public void onResponse(@NonNull Call<AccountDetails> call, @NonNull Response<AccountDetails> response) {
                if (response.isSuccessful()) {
                    AccountDetails body = response.body();
                    if (body == null) {
                        if (callback != null) {
                            callback.onFailure(AuthResultCallback.AuthError.LOGIN_FAILED);
                        }
                        return;
                    }
                    // The loop keeps the last product in the list. Example: products [A, B]
                    // selects B. A null or empty list leaves product null and counts as no active
                    // plan.
                    if ("success".equals(body.status)) {
                        ServiceProduct product = null;
                        if (body.products != null) {
                            for (ServiceProduct item : body.products.products) {
                                product = item;
                            }
                        }
                        if (product == null) {
                            // No-plan accounts get empty strings, free set to true and product id
                            // -1. Their tokens are still persisted so a later reload can reuse
                            // them.
                            Account account = new Account("", "", "", "", "", "", "", true, false, 0, -1, body.email, body.lastProductChangeTs, body.longToken, body.getFirstName(), body.getLastName(), body.getCompanyName(), body.clientId, body.ztClient == 1);
                            shortToken = body.shortToken;
                            shortTokenExpire = body.shortTokenExpireTs;
                            longToken = body.longToken;
                            longTokenExpire = body.longTokenExpireTs;
                            persistTokens();
                            saveAccount(account);
                            callback.onFailure(AuthResultCallback.AuthError.NO_ACTIVE_PLAN);
                        } else {
                            // free is true unless productType is "1", and debug is true only when
                            // the server sends "on".
                            Account account = new Account("", "", product.username, product.password, product.name, product.nextDueDate, product.status, !"1".equals(product.productType), "on".equals(body.debug), product.expiredTs, product.id, body.email, body.lastProductChangeTs, body.longToken, body.getFirstName(), body.getLastName(), body.getCompanyName(), body.clientId, body.ztClient == 1);
                            shortToken = body.shortToken;
                            shortTokenExpire = body.shortTokenExpireTs;
                            longToken = body.longToken;
                            longTokenExpire = body.longTokenExpireTs;
                            persistTokens();
                            saveAccount(account);
                            if (callback != null) {
                                callback.onAccount(account);
                            }
                        }
                    } else {
                        // Status 417 with a captcha token asks the caller to show the captcha.
                        // Calling login again with a non-null captchaAnswer then takes the
                        // getPackagesWithCaptcha branch.
                        if (body.verificationCode == 417 && body.captchaToken != null) {
                            if (callback != null) {
                                callback.onCaptchaRequired(body.captchaToken);
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailure(AuthResultCallback.AuthError.LOGIN_FAILED);
                            }
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(AuthResultCallback.AuthError.LOGIN_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<AccountDetails> call, @NonNull Throwable t) {
                if (callback != null) {
                    callback.onFailure(AuthResultCallback.AuthError.LOGIN_FAILED);
                }
            }
        };
        // The password is installed as the long token. ensureToken then supplies a short token,
        // refreshing it if the cached one expires within 5 seconds, before packages are loaded.
        if ("$$token$$".equals(email)) {
            longToken = password;
            ensureToken(new TokenCallback() {
                @Override
                public void onToken(String token) {
                    if (token == null) {
                        clear();
                        callback.onFailure(AuthResultCallback.AuthError.LOGIN_FAILED);
                    } else {
                        VpnApiClient.createApiService().getPackages(token, getAndroidId()).enqueue(req);
                    }
                }
            });
        } else if ("$$reload$$".equals(email)) {
            // Reuses the stored tokens to fetch fresh account data. If no token can be had, the
            // session is cleared.
            ensureToken(new TokenCallback() {
                @Override
                public void onToken(String token) {
                    if (token == null) {
                        clear();
                        callback.onFailure(AuthResultCallback.AuthError.LOGIN_FAILED);
                    } else {
                        VpnApiClient.createApiService().getPackages(token, getAndroidId()).enqueue(req);
                    }
                }
            });
        } else if ("$$get_token$$".equals(email)) {
            // Only hands the header to callback.onToken; no account data is fetched or changed.
            ensureToken(new TokenCallback() {
                @Override
                public void onToken(String token) {
                    callback.onToken(token);
                }
            });
        } else if ("$$short_token$$".equals(email)) {
            // The password is used directly as a short token, without refreshing or storing it
            // first.
            VpnApiClient.createApiService().getPackages("Bearer " + password, getAndroidId()).enqueue(req);
        } else if (email.startsWith("$RCAnonymousID:") || email.startsWith("$RC:")) {
            // Identifiers with these prefixes use the mobile login endpoint, which also receives
            // the locale country.
            VpnApiClient.createApiService().mobileLogin(email, getCountry(), getAndroidId()).enqueue(req);
        } else {
            // captchaAnswer is null on a first attempt and non-null after onCaptchaRequired.
            if (captchaAnswer == null) {
                VpnApiClient.createApiService().getPackagesWithPassword(email, password, getAndroidId()).enqueue(req);
            } else {
                VpnApiClient.createApiService().getPackagesWithCaptcha(email, password, getAndroidId(), captchaAnswer).enqueue(req);
            }
        }
    }
}
