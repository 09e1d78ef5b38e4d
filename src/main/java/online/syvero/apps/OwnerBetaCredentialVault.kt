/*
 * Keeps one username and password for the owner beta channel, sealed with an AES-256-GCM key held
 * in the Android Keystore and stored as a single Base64 string in private shared preferences. All
 * four public functions first run the owner-mode and debuggable-build checks. save creates the key
 * on first use, encrypts a small versioned JSON payload and writes IV plus ciphertext. load
 * reverses this and validates the fields again. forget deletes the string and then the key alias,
 * after which load returns null.
 */
package online.syvero.apps

import android.content.Context
import android.content.pm.ApplicationInfo
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.nio.charset.StandardCharsets
import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.json.JSONObject

object OwnerBetaCredentialVault {
    private const val PREF = "owner_beta_login_secure_v1"
    private const val BLOB = "encrypted"
    private const val KEY = "online.syvero.apps.owner_beta_aes_gcm_v1"
    data class Credentials(val username: String, val password: String)

    /**
     * Throws IllegalArgumentException unless owner mode is on and the installed app carries the
     * debuggable flag, so a non-debuggable build cannot reach the stored blob.
     */
    private fun requireOwner(context: Context) {
        require(OwnerBetaPrograms.ownerMode(context)) { "Only owner QA stores beta auth" }
        require((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    fun hasSaved(context: Context): Boolean { requireOwner(context); return prefs(context).contains(BLOB) }

    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Returns the existing keystore entry if there is one. Otherwise it returns null when create
     * is false, or generates a 256-bit GCM key that requires randomized encryption, so the
     * provider, not the caller, chooses each IV.
     */
    private fun key(create: Boolean): SecretKey? {
        (keyStore().getKey(KEY, null) as? SecretKey)?.let { return it }
        if (!create) return null
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            ).setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    fun save(context: Context, credentials: Credentials) {
        requireOwner(context)
        // These limits match the checks in load, so anything saved here also passes load's
        // validation.
        require(Regex("^[A-Za-z0-9._-]{1,64}$").matches(credentials.username))
        require(credentials.password.isNotEmpty() && credentials.password.length <= 256)
        val secretKey = key(true) ?: error("Android Keystore unavailable")
        val json = JSONObject()
            .put("v", 1)
            .put("user", credentials.username)
            .put("secret", credentials.password)
            .toString()
            .toByteArray(StandardCharsets.UTF_8)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the keystore picks a fresh random one, which is read back below.
        // doFinal appends the 16-byte tag to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        val sealed = cipher.doFinal(json)
        val iv = cipher.iv
        require(iv.size == 12)
        // Layout is IV in bytes 0 to 11, then ciphertext and tag. load splits at offset 12.
        val stored = iv + sealed
        val encoded = Base64.encodeToString(stored, Base64.NO_WRAP)
        // commit returns a result, unlike apply, so a failed write throws here instead of going
        // unnoticed.
        val ok = prefs(context).edit().putString(BLOB, encoded).commit()
        require(ok)
        // Clears the plaintext and intermediate buffers once the Base64 string exists. The
        // credential Strings themselves cannot be cleared.
        json.fill(0)
        sealed.fill(0)
        stored.fill(0)
    }

    fun load(context: Context): Credentials? {
        requireOwner(context)
        val encoded = prefs(context).getString(BLOB, null) ?: return null
        // A blob without its key throws instead of returning null, so a lost key is kept apart
        // from having nothing saved.
        val secretKey = key(false) ?: error("Owner beta keystore key unavailable")
        val stored = Base64.decode(encoded, Base64.NO_WRAP)
        // The minimum of 29 is a 12-byte IV plus a 16-byte tag plus at least one byte of
        // ciphertext.
        require(stored.size in 29..4096) { "Invalid encrypted credential format" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKey,
            GCMParameterSpec(128, stored.copyOfRange(0, 12))
        )
        // GCM checks the tag here. Any changed byte, or a different key, throws before any JSON is
        // parsed.
        val plain = cipher.doFinal(stored, 12, stored.size - 12)
        try {
            val payload = JSONObject(String(plain, StandardCharsets.UTF_8))
            require(payload.getInt("v") == 1)
            val username = payload.getString("user")
            val password = payload.getString("secret")
            require(Regex("^[A-Za-z0-9._-]{1,64}$").matches(username))
            require(password.isNotEmpty() && password.length <= 256)
            return Credentials(username, password)
        } finally {
            plain.fill(0)
            stored.fill(0)
        }
    }

    fun forget(context: Context) {
        requireOwner(context)
        // The stored string is removed first. If that commit fails, the key is kept, so the blob
        // that remains can still be decrypted.
        val clean = prefs(context).edit().remove(BLOB).commit()
        require(clean) { "Could not persist removal of private beta credentials" }
        val store = keyStore()
        if (store.containsAlias(KEY)) store.deleteEntry(KEY)
    }
}
