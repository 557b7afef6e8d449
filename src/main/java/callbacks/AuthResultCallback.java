package callbacks;

import com.renlalin.vpnsdk.Account;

/** Outcome of a login (AuthSession.login): an account, a refusal, a captcha to solve or a bearer token. */
public interface AuthResultCallback {
    enum AuthError { LOGIN_FAILED, NO_ACTIVE_PLAN, NO_PERMISSION }

    void onAccount(Account account);

    void onFailure(AuthError authError);

    void onCaptchaRequired(String hcaptcha);

    void onToken(String token);
}
