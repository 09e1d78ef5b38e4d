package online.syvero.apps

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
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
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Stands in for the Android Keystore, which Robolectric lacks: a JCA provider named "AndroidKeyStore"
 * with just what OwnerBetaCredentialVault calls (KeyStore load/getKey/containsAlias/deleteEntry and an
 * AES KeyGenerator taking a KeyGenParameterSpec), keys held in memory. Registered by tests and
 * StoreStart through install(), never by app code.
 */
class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        // No certificates are held here, and the store is never written to a stream.
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    /** Makes a random AES key of the spec's size (256 bits by default) and keeps it under the spec's alias. */
    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }
        override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        override fun engineGenerateKey(): SecretKey {
            val s = checkNotNull(spec) { "Not initialized" }
            val bytes = ByteArray((s.keySize.takeIf { it > 0 } ?: 256) / 8).also { SecureRandom().nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { keys[s.keystoreAlias] = it }
        }
    }

    companion object {
        private val keys = ConcurrentHashMap<String, SecretKey>()

        /** Registers a fresh, empty "AndroidKeyStore" provider in place of any earlier one. */
        @JvmStatic
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            keys.clear()
            Security.addProvider(AndroidKeyStoreStub())
        }
    }
}
