// Stand-in for the hCaptcha Android SDK (com.hcaptcha.sdk, not served): a plain dialog asks the user
// to confirm and hands out a token for the site key; only the members HCaptchaActivity calls.
package com.hcaptcha.sdk;

import android.app.Activity;
import android.app.AlertDialog;

import java.security.MessageDigest;
import java.util.UUID;

public final class HCaptcha {
    public interface OnSuccessListener<T> { void onSuccess(T result); }
    public interface OnFailureListener { void onFailure(HCaptchaException exception); }
    public interface OnOpenListener { void onOpen(); }

    private final Activity activity;
    private String siteKey;
    private HCaptchaTokenResponse result;
    private HCaptchaException error;
    private boolean opened;
    private OnSuccessListener<HCaptchaTokenResponse> onSuccess;
    private OnFailureListener onFailure;
    private OnOpenListener onOpen;

    private HCaptcha(Activity activity) { this.activity = activity; }

    public static HCaptcha getClient(Activity activity) { return new HCaptcha(activity); }

    public HCaptcha setup(String siteKey) {
        this.siteKey = siteKey;
        return this;
    }

    public HCaptcha verifyWithHCaptcha() {
        new AlertDialog.Builder(activity)
                .setTitle("hCaptcha")
                .setMessage("I am human")
                .setPositiveButton("Verify", (d, w) -> {
                    result = new HCaptchaTokenResponse(token());
                    if (onSuccess != null) onSuccess.onSuccess(result);
                })
                .setNegativeButton("Cancel", (d, w) -> fail())
                .setOnCancelListener(d -> fail())
                .show();
        opened = true;
        if (onOpen != null) onOpen.onOpen();
        return this;
    }

    // "P1_" + nonce + "." + hex SHA-256 of (siteKey + ":" + nonce): the rule the API stand-in checks.
    private String token() {
        String nonce = UUID.randomUUID().toString();
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest((siteKey + ":" + nonce).getBytes("UTF-8")))
                hex.append(String.format("%02x", b));
            return "P1_" + nonce + "." + hex;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void fail() {
        error = new HCaptchaException("Challenge closed", 30);
        if (onFailure != null) onFailure.onFailure(error);
    }

    // As with the SDK's tasks, a listener added after the outcome is called at once.
    public HCaptcha addOnSuccessListener(OnSuccessListener<HCaptchaTokenResponse> listener) {
        onSuccess = listener;
        if (result != null) listener.onSuccess(result);
        return this;
    }

    public HCaptcha addOnFailureListener(OnFailureListener listener) {
        onFailure = listener;
        if (error != null) listener.onFailure(error);
        return this;
    }

    public HCaptcha addOnOpenListener(OnOpenListener listener) {
        onOpen = listener;
        if (opened) listener.onOpen();
        return this;
    }
}
