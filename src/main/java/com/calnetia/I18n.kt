/*
 * Loads translations for each locale from JSON assets under langs/ and caches them in memory.
 * Nested objects are flattened into dot-joined keys. translate loads a locale the first time it is
 * asked for and returns the key itself when no translation matches.
 */
package com.calnetia

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.IOException

object I18n {
    var translations: MutableMap<String, MutableMap<String, String>> = mutableMapOf()

    fun loadLocale(context: Context, locale: String) {
        try {
            val bufferedReader = context.assets.open("langs/$locale.json")
                .bufferedReader()

            bufferedReader.use {
                val json = JSONObject(it.readText())
                // This is reached only when the file opens. An IOException leaves no entry, so
                // translate retries the load on every later call for that locale.
                translations[locale] = mutableMapOf()

                flattenJson(json, locale, "")
            }
        } catch (e: IOException) {
            Log.d("VPN99", e.toString())
        }
    }

    fun flattenJson(obj: JSONObject, locale: String, parentKey: String) {
        for (key in obj.keys()) {
            val pathKey = parentKey + key
            val value = obj.get(key)

            // Values that are neither strings nor objects, such as numbers or arrays, are dropped.
            if (value is String) {
                translations[locale]?.put(pathKey, value)
            } else if (value is JSONObject) {
                flattenJson(value, locale, "$pathKey.")
            }
        }
    }

    fun translate(context: Context, key: String, locale: String): String {
        if (!translations.keys.contains(locale)) {
            loadLocale(context, locale)
        }

        return translations[locale]?.get(key) ?: key
    }
}
