package com.calnetia

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import b7.m_2
import b7.w_2
import com.hcaptcha.sdk.HCaptcha

/**
 * Result: RESULT_OK with the token in the "captcha" extra, or RESULT_CANCELED with no data on
 * error or a missing site key.
 */
class HCaptchaActivity : n.c_2() {
    /**
     * The client is created during field initialization and is bound to this activity.
     */
    private val hCaptcha: HCaptcha = HCaptcha.getClient(this)


    companion object {
        fun onCaptchaSuccess(activity: HCaptchaActivity, response: w_2) {
            val token = response.a()
            val i = Intent()
            i.putExtra("captcha", token)
            activity.setResult(Activity.RESULT_OK, i)
            activity.finish()
        }

        fun onCaptchaError(activity: HCaptchaActivity, e: m_2) {
            Log.d("hCaptcha", "hCaptcha failed: " + e.message + "(" + e.c() + ")")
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
        // Without a non-empty "siteKey" extra, the activity cancels and finishes at once.
        if (!sitekey.isNullOrEmpty()) {
                val self = this
                hCaptcha.f(sitekey)
                    .e()
                // The listeners pass the activity explicitly to the companion handlers.
                hCaptcha.j { response: w_2 -> onCaptchaSuccess(self, response) }
                    .h { e: m_2 -> onCaptchaError(self, e) }
                    .i { onCaptchaVisible() }
        } else {
            this.setResult(RESULT_CANCELED)
            this.finish()
        }
    }
}
