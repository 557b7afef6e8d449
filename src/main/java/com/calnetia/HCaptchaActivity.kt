/*
 * Runs a captcha challenge for a caller that starts this activity with a "siteKey" extra, and
 * returns the outcome as an activity result. onCreate sets up the client and registers listeners.
 * On success, the token goes back in a "captcha" extra with RESULT_OK. A failure, or a missing or
 * empty key, ends with RESULT_CANCELED. Every path finishes the activity, so the caller always
 * gets a result.
 */
package com.calnetia

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import com.hcaptcha.sdk.HCaptcha
import com.hcaptcha.sdk.HCaptchaException
import com.hcaptcha.sdk.HCaptchaTokenResponse

class HCaptchaActivity : ComponentActivity() {
    /**
     * This is a property initializer, so it runs when the activity is constructed, with the
     * activity passed as the context, before onCreate.
     */
    private val hCaptcha: HCaptcha = HCaptcha.getClient(this)


    companion object {
        fun onCaptchaSuccess(activity: HCaptchaActivity, response: HCaptchaTokenResponse) {
            val token = response.tokenResult
            val i = Intent()
            i.putExtra("captcha", token)
            activity.setResult(Activity.RESULT_OK, i)
            activity.finish()
        }

        fun onCaptchaError(activity: HCaptchaActivity, e: HCaptchaException) {
            // The message and status code are only logged at debug level, and the caller sees a
            // bare RESULT_CANCELED with no extras.
            Log.d("hCaptcha", "hCaptcha failed: " + e.message + "(" + e.statusCode + ")")
            activity.setResult(Activity.RESULT_CANCELED)
            activity.finish()
        }

        fun onCaptchaVisible() {
            Log.d("hCaptcha", "hCaptcha is now visible.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sitekey = this.intent.getStringExtra("siteKey")
        if (!sitekey.isNullOrEmpty()) {
                val self = this
                hCaptcha.setup(sitekey)
                    .verifyWithHCaptcha()
                hCaptcha.addOnSuccessListener { response: HCaptchaTokenResponse -> onCaptchaSuccess(self, response) }
                    .addOnFailureListener { e: HCaptchaException -> onCaptchaError(self, e) }
                    .addOnOpenListener { onCaptchaVisible() }
        } else {
            this.setResult(RESULT_CANCELED)
            this.finish()
        }
    }
}
