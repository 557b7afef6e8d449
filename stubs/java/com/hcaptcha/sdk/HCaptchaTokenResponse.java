// Stand-in for the hCaptcha Android SDK's HCaptchaTokenResponse (not served).
package com.hcaptcha.sdk;

public class HCaptchaTokenResponse {
    private final String tokenResult;

    public HCaptchaTokenResponse(String tokenResult) { this.tokenResult = tokenResult; }

    public String getTokenResult() { return tokenResult; }
}
