// Stand-in for the hCaptcha Android SDK's HCaptchaException (not served).
package com.hcaptcha.sdk;

public class HCaptchaException extends Exception {
    private final int statusCode;

    public HCaptchaException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() { return statusCode; }
}
