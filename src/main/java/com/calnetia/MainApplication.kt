/*
 * Sets up purchase handling once per process and gives callers encrypted SharedPreferences by file
 * name, with keys and values protected by an AES-256 master key. If opening the file fails, its
 * contents are erased and creation is tried exactly once more.
 */
package com.calnetia

import android.app.Application
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        PurchaseManager.configure(this)
    }

    /**
     * Each call creates a fresh instance and looks up the master key again, so callers may want to
     * keep the result.
     */
    fun getEncryptedPreferences(name: String): SharedPreferences {
        try {
            return EncryptedSharedPreferences.create(
                name,
                MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                applicationContext,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            // Stored data can no longer be decrypted: wipe it and try again
            val prefs = getSharedPreferences(name, MODE_PRIVATE)
            // commit() writes synchronously, so the file is already empty before the retry opens
            // it; apply() would not guarantee that.
            prefs.edit().clear().commit()
            // A failing retry throws on, as plain preferences would keep values unencrypted.
            return EncryptedSharedPreferences.create(
                name,
                MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                applicationContext,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
    }
}
