package com.renlalin.vpnsdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Opens encrypted {@link SharedPreferences} for the account, falling back to the plain
 * preferences if the encrypted ones cannot be created.
 */
public class EncryptedPrefsFactory {
    public static SharedPreferences openPrefs(String accountName, Context context) {
        // Dots in the account name become "__": "a.b" gives "Cfga__b".
        String prefsName = "Cfg" + accountName.replaceAll("\\.", "__");
        try {
            String mk = s2.c_2.c(s2.c_2.e);
            return s2.b_2.a(prefsName, mk, context, s2.b_2.d_2.AES256_SIV,
                    s2.b_2.e_2.AES256_GCM);
        } catch (NoClassDefFoundError | Exception ignored) {
            return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
    }
}
