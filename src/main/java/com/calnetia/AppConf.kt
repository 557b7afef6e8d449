/*
 * Singleton holding the app's fixed configuration values. The API host is read from a JVM system
 * property on every access, and a secret is rebuilt from a byte table only when it is asked for.
 */
package com.calnetia

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

object AppConf {
    val apiKey = "YOUR_API_KEY"

    /**
     * Because this is a getter, a property set at runtime takes effect on the next read; when the
     * property is unset it falls back to the default.
     */
    val host: String get() = System.getProperty("calnetia.api.host", "host.example")

    val rcDomain = "@rc.host.example"

    val freeDomain = "@free.host.example"

    val accountPackage = "com.example.app.freeaccount"

    val encodedKey = arrayOf<UByte>(0u, 0u, 0u, 0u, 0u, 0u, 0u, 0u, 0u, 0u, 0u, 0u, 0u, 0u, 0u, 0u, 0u, 0u)

    val prefix = "VPN"
    val appName = "Tunnelix"

    @OptIn(ExperimentalEncodingApi::class)
    fun getDecodedSecret(): String{
        val decodedSecret = ByteArray(encodedKey.size)
        // Each stored byte is shifted up by its own index
        for (i in encodedKey.indices) {
            // Subtracting the index undoes the shift. The UByte subtraction yields a UInt that
            // wraps on underflow, and toByte keeps only the low eight bits.
            decodedSecret[i] = (encodedKey[i] - (i and 0xFF).toUByte()).toByte()
        }
        return Base64.encode(decodedSecret)
    }
}
