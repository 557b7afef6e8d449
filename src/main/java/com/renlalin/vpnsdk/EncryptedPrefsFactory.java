package com.renlalin.vpnsdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

/**
 * Opens encrypted {@link SharedPreferences} for the account, falling back to the plain
 * preferences if the encrypted ones cannot be created.
 */
public class EncryptedPrefsFactory {
    public static SharedPreferences openPrefs(String accountName, Context context) {
        // Dots in the account name become "__": "a.b" gives "Cfga__b".
        String prefsName = "Cfg" + accountName.replaceAll("\\.", "__");
        try {
            String mk = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            return EncryptedSharedPreferences.create(prefsName, mk, context, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (NoClassDefFoundError | Exception ignored) {
            return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
    }
}
