/*
 * Builds the shared test inputs: release entries and their JSON payloads, RSA signatures and the
 * envelope that carries them, catalog JSON, packages installed on Robolectric's package manager,
 * and plain store products. Release data goes entry, then payload, then sign and envelope. signed
 * joins the last three, and snapshot passes the result to OfficialReleaseMetadata.verifyForTests
 * with the key pair made here. Every default signature and publicKey use that one lazily made
 * pair. install and forgetCatalog change state that outlives a call: the shadow package manager
 * and static fields of SyveroDirectoryV2.
 */
package online.syvero.apps

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.time.Duration
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertThrows
import org.robolectric.Shadows.shadowOf

/** Test data: a release feed signed with a key made here (never the built-in one), catalogs, installed packages. */
internal object Feeds {
    const val COMPAT = OfficialReleaseMetadata.COMPATIBILITY_SIGNER
    /**
     * The pair is generated once per JVM on first use, so a payload signed in one test still
     * verifies under publicKey in another. It uses 2048 bits because ReleaseFeedTest shows that a
     * 1024-bit key is refused with "Failed requirement.".
     */
    val keys by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair() }
    /**
     * Base64 of the encoded public key. It is re-encoded on each read, but always from the same
     * lazy pair.
     */
    val publicKey get() = b64(keys.public.encoded)
    /** Certificates of installed test packages: "their own" and "someone else's". */
    val CERT = ByteArray(64) { it.toByte() }
    /**
     * Every byte is one more than in CERT, so its SHA-256 differs and a package installed with it
     * looks signed by another publisher.
     */
    val OTHER_CERT = ByteArray(64) { (it + 1).toByte() }

    fun ctx(): Context = ApplicationProvider.getApplicationContext()
    fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    /**
     * Lowercase hex, two digits per byte, so 64 characters for SHA-256. This is the same form
     * written into signer_sha256 and sha256 fields.
     */
    fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** The refusal message of a call that must fail. */
    fun refusal(block: suspend () -> Any?): String? =
        assertThrows(Exception::class.java) { runBlocking { block() } }.message

    /**
     * The hash depends only on id, code and salt, so equal arguments give an equal sha256 and URL.
     * Changing salt alone gives a new hash at the same version. Example: entry("jotter") has code
     * 5, version "1.5", the sha of "jotter5", and a URL under downloads/jotter/ named after that
     * hash.
     */
    fun entry(id: String, code: Long = 5, signer: String = COMPAT, size: Long = 100_000, salt: String = ""): OfficialReleaseEntry {
        val h = sha("$id$code$salt".toByteArray())
        return OfficialReleaseEntry(id, OfficialReleaseMetadata.PACKAGES[id] ?: "online.example.$id", code, "1.$code", size, h,
            signer, "https://apps.vendor.example/downloads/$id/$h.apk", 26, false, "")
    }

    /**
     * issued defaults to an hour ago, so "now" lies inside the window, and the expiry is issued
     * plus days. Tests move issued or days to reach the expired, future and over-long refusals.
     * Apps keep the order given.
     */
    fun payload(seq: Long, vararg apps: OfficialReleaseEntry, issued: Instant = Instant.now().minusSeconds(3600), days: Long = 30): ByteArray =
        JSONObject().put("schema_version", 1).put("channel", "official-beta").put("sequence", seq)
            .put("issued_at_utc", issued.toString()).put("expires_at_utc", issued.plus(Duration.ofDays(days)).toString())
            .put("apps", JSONArray(apps.map { e ->
                JSONObject().put("id", e.id).put("package_name", e.packageName).put("version_code", e.versionCode)
                    .put("version_name", e.versionName).put("size_bytes", e.sizeBytes).put("sha256", e.sha256)
                    .put("signer_sha256", e.signerSha256).put("apk_url", e.apkUrl).put("min_sdk", e.minSdk)
                    .put("debuggable", e.debuggable).put("release_notes_fa", e.releaseNotesFa)
            })).toString().toByteArray()

    /**
     * The signature covers the exact payload bytes. The default key is the lazy test pair, never a
     * built-in one.
     */
    fun sign(data: ByteArray, key: PrivateKey = keys.private): ByteArray =
        java.security.Signature.getInstance("SHA256withRSA").run { initSign(key); update(data); sign() }

    /**
     * Takes the payload already in Base64 so a test can put a non-canonical encoding in the
     * envelope. The signature is encoded here.
     */
    fun envelope(payloadB64: String, signature: ByteArray): ByteArray =
        JSONObject().put("schema_version", 1).put("key_id", "syvero-apps-official-beta-2026-11")
            .put("payload", payloadB64).put("signature", b64(signature)).toString().toByteArray()

    /**
     * The signature covers the very bytes that are encoded, so this envelope verifies whenever
     * publicKey is the key checked.
     */
    fun signed(payload: ByteArray) = envelope(b64(payload), sign(payload))

    /**
     * A verified snapshot at sequence 1, checked against the current time; it records no history.
     */
    fun snapshot(vararg apps: OfficialReleaseEntry) =
        OfficialReleaseMetadata.verifyForTests(signed(payload(1, *apps)), publicKey, Instant.now())

    /**
     * The extra pairs are put last, so because JSONObject.put replaces a key, they can override
     * any of the fixed fields.
     */
    fun catalogApp(id: String, name: String, vararg fields: Pair<String, Any>): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("name_fa", "$name فا").put("group", "productivity")
        .put("platforms", JSONArray().put("android")).put("description_fa", "شرح").put("description_en", "About")
        .put("kind", "application").apply { fields.forEach { (k, v) -> put(k, v) } }

    fun catalog(vararg apps: JSONObject, publication: Boolean = false): JSONObject = JSONObject()
        .put("schema_version", 3).put("source", "syvero_apps_catalog_v3").put("publication_enabled", publication)
        .put("generated_at", "2026-11-30T10:00:00Z")
        .put("categories", JSONArray(listOf("productivity", "games").map { JSONObject().put("id", it).put("fa", "دسته").put("en", it) }))
        .put("apps", JSONArray(apps.toList()))

    /** Store, "jotter" pinned to [CERT] and "clash" pinned to [CERT] too. */
    fun sharedCatalog() = catalog(
        catalogApp("store", "Syvero Apps"),
        catalogApp("jotter", "Jotter", "package_name" to "online.example.jotter", "signer_sha256" to sha(CERT)),
        catalogApp("clash", "Clash", "package_name" to "online.example.clash", "signer_sha256" to sha(CERT)),
    ).toString().toByteArray()

    /** Drops the catalog a test loaded, so later tests (in this JVM) fetch their own within its 3-minute freshness. */
    fun forgetCatalog() = listOf("memCache" to null, "lastFetchClockMs" to 0L).forEach { (name, value) ->
        SyveroDirectoryV2::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }

    /**
     * Registers the package on the shadow package manager with a single signing certificate made
     * from cert, and version name "1.<code>".
     */
    fun install(pkg: String, code: Long, cert: ByteArray) = shadowOf(ctx().packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        longVersionCode = code
        versionName = "1.$code"
        applicationInfo = ApplicationInfo().apply { packageName = pkg }
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }
    })

    /**
     * Only the id, names, featured flag and update time vary; en defaults to id and fa defaults to
     * en.
     */
    fun product(id: String, en: String = id, fa: String = en, featured: Boolean = false, updatedAt: String? = null) =
        StoreProduct(id = id, nameEn = en, nameFa = fa, category = "productivity", descriptionFa = "", descriptionEn = "",
            colorStart = Color.Black, colorEnd = Color.Black, symbol = "S", platform = "Android", featured = featured, updatedAt = updatedAt)
}
