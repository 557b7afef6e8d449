/*
 * Gets a free account's username and password: a pair saved as JSON under "free" in encrypted
 * preferences is reused, and otherwise a random pair is made and registered through SDKWrapper.
 * loginWithFreeAccount starts the registration, and onFreeLoginResult stores the pair and passes
 * it on. The callback gets the pair, or two nulls if registration fails.
 */
package com.calnetia

import java.security.SecureRandom
import java.util.UUID

import org.json.JSONObject

class FreeAccount(val application: MainApplication) {
    private val prefs get() = application.getEncryptedPreferences("free.conf")

    private fun getCountryCode(): String {
        return application.applicationContext.resources.configuration.locale.country
    }

    fun loginWithFreeAccount(vpnsdk: SDKWrapper, callback: (String?, String?) -> Unit) {
        // A saved pair returns at once, so no registration call is made.
        getSavedCredentials()?.let {
            callback(it["username"], it["password"])
            return
        }

        val uuid = UUID.randomUUID().toString()
        // The username is the UUID's 32 hex digits, with the dashes removed, followed by
        // AppConf.freeDomain.
        val username = "${uuid.replace("-", "")}${AppConf.freeDomain}"
        val password = generatePassword(10)

        vpnsdk.register(username, password, "np", getCountryCode()) { success ->
            onFreeLoginResult(username, password, this, callback, success)
        }
    }

    companion object {
        fun onFreeLoginResult(username: String, password: String, account: FreeAccount, callback: (String?, String?) -> Unit, success: Boolean) {
            if (!success) {
                callback(null, null)
                return
            }

            // The pair is saved only after a successful registration, so a failed attempt leaves
            // nothing to reuse.
            account.prefs.edit().putString("free", JSONObject(mapOf("username" to username, "password" to password)).toString()).apply()
            callback(username, password)
        }
    }

    private fun generatePassword(length: Int): String {
        // The pool holds 72 characters: 26 upper-case letters, 26 lower-case letters, 10 digits
        // and 10 symbols.
        val chars = ('A'..'Z') + ('a'..'z') + ('0'..'9') + listOf('!', '@', '#', '$', '%', '^', '&', '*', '(', ')')
        val random = SecureRandom()

        val password = (1..length).map { chars[random.nextInt(chars.size)] }
        return password.joinToString("")
    }

    private fun getSavedCredentials(): Map<String, String>? {
        // A missing entry becomes "{}", which lacks both keys, so the method returns null.
        val json = JSONObject(prefs.getString("free", "{}") ?: "{}")
        if (!json.has("username") || !json.has("password")) {
            return null
        }

        return mapOf(
            "username" to json.getString("username"),
            "password" to json.getString("password")
        )
    }

}
