package com.calnetia

import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * The device's "AndroidKeyStore" for the Robolectric host, which has none: secret keys kept in
 * memory for the run. Without it MasterKeys fails and MainApplication's encrypted preferences
 * can't be opened, so the app can't start. Used as a rule ordered before the activity rule;
 * it also gives each test its own Application in view models (AndroidViewModelFactory keeps the
 * first one it saw in a static, whose preferences would then carry over from test to test).
 */
class TestKeyStore : ExternalResource() {
    override fun before() {
        resetViewModelFactory()
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(Keys())
    }

    override fun after() {
        // Runs what the test's end left queued on the main looper (Compose's global snapshot
        // notifier among it), which the next test's looper reset would otherwise drop for good.
        Shadows.shadowOf(Looper.getMainLooper()).idle()
        Security.removeProvider("AndroidKeyStore")
        resetViewModelFactory()
    }

    private fun resetViewModelFactory() =
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)

    class Keys : Provider("AndroidKeyStore", "1.0", "in-memory keystore for tests") {
        init {
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
        }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias = ""
        private var size = 256
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            size = spec.keySize
        }
        override fun engineGenerateKey(): SecretKey {
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(size) }.generateKey()
            synchronized(keys) { keys[alias] = key }
            return key
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = synchronized(keys) { keys[alias] }
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            synchronized(keys) { keys[alias] = key }
        }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { synchronized(keys) { keys.remove(alias) } }
        override fun engineAliases(): Enumeration<String> = synchronized(keys) { Collections.enumeration(keys.keys.toList()) }
        override fun engineContainsAlias(alias: String): Boolean = synchronized(keys) { alias in keys }
        override fun engineSize(): Int = synchronized(keys) { keys.size }
        override fun engineIsKeyEntry(alias: String): Boolean = engineContainsAlias(alias)
        override fun engineIsCertificateEntry(alias: String?): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    companion object {
        private val keys = HashMap<String, Key>()
    }
}
