/*
 * Verifies a signed release-metadata envelope and keeps a per-install history so that accepted
 * metadata and app releases cannot move backwards. verifyWithKey parses the outer JSON and checks
 * an RSA SHA-256 signature over the decoded payload. Only then does it parse each app entry,
 * passing it through requireEntry, and check the whole snapshot with requireCurrent. remember runs
 * only on a verified snapshot, under historyLock. It compares the sequence, payload hash and each
 * app's version, digest, package and signer with the JSON stored in SharedPreferences, then
 * commits the merged history. Rule violations throw, and nothing is written unless every check
 * before the commit passes.
 */
package online.syvero.apps

import android.content.Context
import android.util.Base64
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.time.Instant
import org.json.JSONObject

object OfficialReleaseMetadata {
    private const val KEY_ID = "syvero-apps-official-beta-2026-11"
    private const val PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA2UvgtLjTzemg8h499PitZjjTO71JCPQ8/yC4PflwonGpTsbolMyGlcSkwUOpdUN7PsdsfMP1EEb3qtTHoDn3j6SXgzc/Z1UesU/2b6xwlhfD3x4xT9Ssv+NxJYCyC7+Pc/s1GiHBEyTgy18O6N5oBYlzL03imhFLxTuvmIlRrqh+F0zA/M86v8eXKJ29SQfW4xmtUgxDSO+7kWk+XgdOBu7csgEyrFnwDFvLcxPXvkjrOKlmRy5euNn726HX3L/zumFUNgRLr/C9BjlPzoSbnaS+CLYagImKLrAwMgT3xBjiFnZQrf77G7N2pewN0IhwCEdIB3DOgL+1z2fzmxQmyYxmYTIW181qZFTrlHG/mmDFSgvWXsQb6pn4dMeVu+7TxWFsXKhR+vY9sbCms4op8oIGt18HyecdGx0S6kzwoPH9Z1sKYZ33z9GczKKAPOdSzd4nun/m4dlcqLQnR5NqGACOl6seG/fMrgD0Nsete6NGBhkyJ3nCP7vrn7A3H7+1AgMBAAE="
    /**
     * The limits fit together: a 1,572,864-byte payload encodes to exactly 2,097,152 Base64
     * characters, so the largest allowed payload still fits inside the largest allowed envelope.
     */
    const val MAX_ENVELOPE_BYTES = 2 * 1024 * 1024
    const val MAX_PAYLOAD_BYTES = 1536 * 1024
    const val MAX_APK_BYTES = 1_500_000_000L
    const val MAX_ENTRIES = 10_000
    private const val STATE = "verified_state"
    /**
     * Lowercase hex SHA-256 signer digests. In remember, the compatibility digest is the only
     * prior signer that may be replaced, and only by OFFICIAL_SYVERO_SIGNER.
     */
    internal const val COMPATIBILITY_SIGNER = "527a05705332adcb7ef64703a3ec553a947903d80649ddc215c4a0f0f18e8e9e"
    internal const val OFFICIAL_SYVERO_SIGNER = "002d6660017df34de1a658582c5e1209fe87e027330480019861f5803fa6bcf7"

    internal val APPROVED_CORE_SIGNERS = setOf(
        COMPATIBILITY_SIGNER,
        OFFICIAL_SYVERO_SIGNER,
    )

    internal val ROTATABLE_LEGACY_SIGNERS = setOf(
        COMPATIBILITY_SIGNER,
        "2c1ce49e446ddbacf6326495d8c609ccb0da4d4dbb28e2bf514edc2dfbb4cd81",
        "80d3717dc88bc03bde9a6be3e20c9a2db1945e89a3a276fabc04b51c9ac9d61f",
    )

    /**
     * These ids get the stricter rules in requireEntry and are always rollback-checked in
     * remember; entries with any other id may not use these package names.
     */
    internal val PACKAGES = mapOf(
        "store" to "online.syvero.apps",
        "manor" to "online.syvero.manor",
        "accounting" to "online.syvero.accounting",
    )

    /**
     * Production history file; the test entry point only accepts names with its own prefix, so
     * test runs cannot touch this file.
     */
    private const val PREFS = "official_release_highwater_v1"
    /**
     * Serializes the read-compare-commit sequence in remember within this process, so two
     * concurrent verifications cannot both pass against the same stale history.
     */
    private val historyLock = Any()
    internal val slugPattern = Regex("^[a-z0-9-]{2,80}$")
    internal val androidPackagePattern =
        Regex("^[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+$")
    /**
     * Matched case-insensitively, although slugPattern already rejects uppercase ids before this
     * runs.
     */
    private val excludedIdPattern = Regex("^(mir|mir1|mir1vpn)$", RegexOption.IGNORE_CASE)
    private val hashPattern = Regex("^[0-9a-f]{64}$")
    /**
     * Standard alphabet with padding only at the end; decode pairs it with a
     * length-multiple-of-four check.
     */
    private val base64Pattern = Regex("^[A-Za-z0-9+/]+={0,2}$")

    internal val allowedMirrorRegions = setOf("ru", "ir", "eu", "cdn")

    internal val allowedMirrorHosts = setOf(
        "ru-dl.apps.vendor.example",
        "ir-dl.apps.vendor.example",
        "eu-dl.apps.vendor.example",
        "cdn.apps.vendor.example",
    )

    /**
     * Malformed or unmappable UTF-8 throws instead of being replaced, so the parsed text
     * corresponds exactly to the signed bytes.
     */
    private fun strictText(bytes: ByteArray): String =
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()

    /**
     * get throws JSONException for a missing key, and the type check rejects numbers or booleans
     * rather than coercing them to text.
     */
    private fun JSONObject.string(name: String, max: Int): String {
        val value = get(name)
        require(value is String && value.length <= max) { "Invalid metadata string: $name" }
        return value
    }

    /**
     * Only values parsed as Int or Long pass, so 1.0 or "1" is rejected where a plain getLong
     * would coerce them.
     */
    private fun JSONObject.integer(name: String): Long {
        val value = get(name)
        require(value is Int || value is Long) { "Invalid metadata integer: $name" }
        return (value as Number).toLong()
    }

    private fun JSONObject.bool(name: String): Boolean {
        val value = get(name)
        require(value is Boolean) { "Invalid metadata boolean: $name" }
        return value
    }

    // Accepts only canonical, unwrapped Base64 that re-encodes to the exact input.
    private fun decode(value: String, limit: Int): ByteArray {
        require(value.isNotEmpty() && value.length % 4 == 0 && base64Pattern.matches(value)) {
            "Invalid signed envelope encoding"
        }
        val bytes = Base64.decode(value, Base64.NO_WRAP)
        // The size limit applies to decoded bytes and fails with the default requirement message.
        // Input such as QR==, whose padding bits are non-zero, cannot re-encode to itself, so the
        // next check rejects it.
        require(bytes.size <= limit)
        require(Base64.encodeToString(bytes, Base64.NO_WRAP) == value) {
            "Non-canonical envelope encoding"
        }
        return bytes
    }

    internal fun requireEntry(entry: OfficialReleaseEntry) {
        require(slugPattern.matches(entry.id) && !excludedIdPattern.matches(entry.id)) {
            "Invalid or excluded product ID"
        }
        require(entry.packageName.length in 3..150 &&
            androidPackagePattern.matches(entry.packageName)) {
            "Invalid Android package name"
        }
        // For reserved ids, the package must match PACKAGES, the signer must be approved, minSdk
        // must be at least 26 and the build must not be debuggable. For other ids, any 64-hex
        // signer and minSdk 16 or higher are accepted.
        val canonicalPackage = PACKAGES[entry.id]
        if (canonicalPackage != null) {
            require(entry.packageName == canonicalPackage) { "Unapproved package identity" }
            require(APPROVED_CORE_SIGNERS.contains(entry.signerSha256)) { "Unapproved APK signer" }
            require(entry.minSdk in 26..1000)
            require(!entry.debuggable) { "Debug APK is not an official release" }
        } else {
            require(!PACKAGES.values.contains(entry.packageName)) {
                "Dynamic product cannot claim a reserved vendor package name"
            }
            require(hashPattern.matches(entry.signerSha256)) { "Invalid APK signer digest" }
            require(entry.minSdk in 16..1000)
        }
        // Requires a positive versionCode, a 1–80 character versionName without control
        // characters, a size from 50,000 bytes up to MAX_APK_BYTES, and a lowercase hex digest.
        require(entry.versionCode > 0 &&
            entry.versionName.length in 1..80 &&
            entry.versionName.none { it.isISOControl() } &&
            entry.sizeBytes in 50_000L..MAX_APK_BYTES &&
            hashPattern.matches(entry.sha256)
        )
        // The path embeds the APK digest, so a different APK under the same id necessarily has a
        // different URL.
        require(entry.apkUrl == "https://apps.vendor.example/downloads/${entry.id}/${entry.sha256}.apk") {
            "Unapproved immutable APK endpoint"
        }
        require(entry.mirrorUrls.size <= 4) { "Too many mirror URLs" }
        val expectedSuffix = "/downloads/${entry.id}/${entry.sha256}.apk"
        entry.mirrorUrls.forEach { (region, url) ->
            require(region in allowedMirrorRegions) { "Unapproved mirror region: $region" }
            require(allowedMirrorHosts.any { "https://$it$expectedSuffix" == url }) {
                "Unapproved mirror APK endpoint"
            }
        }
        require(entry.releaseNotesFa.length <= 4_000)
    }

    /**
     * Allows five minutes of clock skew: with issued at 10:00, a now of 09:56 passes and 09:54
     * fails. Instant.parse throws on text that is not ISO-8601.
     */
    internal fun requireCurrent(snapshot: OfficialReleaseSnapshot, now: Instant = Instant.now()) {
        val issued = Instant.parse(snapshot.issuedAt)
        val expires = Instant.parse(snapshot.expiresAt)
        require(!issued.isAfter(now.plus(Duration.ofMinutes(5)))) { "Release issued in future" }
        require(expires.isAfter(issued) && expires.isAfter(now)) { "Release metadata expired" }
        require(Duration.between(issued, expires) <= Duration.ofDays(90)) {
            "Release metadata lifetime exceeds policy"
        }
    }

    internal fun verify(envelope: ByteArray, now: Instant = Instant.now()): OfficialReleaseSnapshot =
        verifyWithKey(envelope, PUBLIC_KEY, now)

    internal fun verifyForTests(
        envelope: ByteArray,
        testPublicKeyBase64: String,
        now: Instant,
    ): OfficialReleaseSnapshot = verifyWithKey(envelope, testPublicKeyBase64, now)

    private fun verifyWithKey(
        envelope: ByteArray,
        publicKeyBase64: String,
        now: Instant,
    ): OfficialReleaseSnapshot {
        // The envelope size is bounded before any decoding or JSON parsing takes place.
        require(envelope.size in 1..MAX_ENVELOPE_BYTES)
        val root = JSONObject(strictText(envelope))
        // key_id is compared with the constant but does not select a key; the embedded or supplied
        // key is always used.
        require(root.integer("schema_version") == 1L &&
            root.string("key_id", 80) == KEY_ID
        )
        val payload = decode(root.string("payload", MAX_ENVELOPE_BYTES), MAX_PAYLOAD_BYTES)
        // 768 bytes is the signature length for the largest allowed 6144-bit modulus.
        val signature = decode(root.string("signature", 1024), 768)
        require(publicKeyBase64.length <= 8_192)
        // A caller-supplied key goes through the same canonical Base64 rule as the envelope
        // fields.
        val publicKeyBytes = decode(publicKeyBase64, 6_144)
        val publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(publicKeyBytes)) as RSAPublicKey
        val modulusBits = publicKey.modulus.bitLength()
        require(modulusBits in 2048..6144)
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(publicKey)
        // The signature covers only the decoded payload bytes, not the outer JSON, so everything
        // below is parsed from signed data.
        verifier.update(payload)
        require(verifier.verify(signature)) { "Official release signature rejected" }

        val payloadRoot = JSONObject(strictText(payload))
        require(payloadRoot.integer("schema_version") == 1L &&
            payloadRoot.string("channel", 40) == "official-beta" &&
            payloadRoot.integer("sequence") > 0
        )
        val sequence = payloadRoot.integer("sequence")
        val issuedAt = payloadRoot.string("issued_at_utc", 40)
        val expiresAt = payloadRoot.string("expires_at_utc", 40)
        val apps = payloadRoot.getJSONArray("apps")
        require(apps.length() in 1..MAX_ENTRIES)
        val entries = ArrayList<OfficialReleaseEntry>(apps.length())
        val ids = HashSet<String>()
        val packages = HashSet<String>()
        for (i in 0 until apps.length()) {
            val item = apps.getJSONObject(i)
            // Read first and bounded to 16–1000, which fits in Int, so the later toInt is
            // lossless; requireEntry raises the floor for reserved ids.
            val minimumSdk = item.integer("min_sdk")
            require(minimumSdk in 16L..1000L)

            val mirrors = mutableMapOf<String, String>()
            // mirror_urls is optional: absent or null gives an empty map. Every value must be a
            // string of at most 256 characters.
            if (item.has("mirror_urls") && !item.isNull("mirror_urls")) {
                val rawMirrors = item.getJSONObject("mirror_urls")
                require(rawMirrors.length() <= 4) { "Too many mirror URLs in metadata" }
                val keys = rawMirrors.keys()
                while (keys.hasNext()) {
                    val region = keys.next()
                    mirrors[region] = rawMirrors.string(region, 256)
                }
            }

            val entry = OfficialReleaseEntry(
                id = item.string("id", 80),
                packageName = item.string("package_name", 150),
                versionCode = item.integer("version_code"),
                versionName = item.string("version_name", 80),
                sizeBytes = item.integer("size_bytes"),
                sha256 = item.string("sha256", 64),
                signerSha256 = item.string("signer_sha256", 64),
                apkUrl = item.string("apk_url", 256),
                minSdk = minimumSdk.toInt(),
                debuggable = item.bool("debuggable"),
                releaseNotesFa = item.string("release_notes_fa", 4_000),
                mirrorUrls = mirrors.toMap(),
            )
            // Ids and package names must each be unique across the list; this is checked before
            // the per-entry rules.
            require(ids.add(entry.id)) { "Duplicate official product ID: ${entry.id}" }
            require(packages.add(entry.packageName)) { "Duplicate package name: ${entry.packageName}" }
            requireEntry(entry)
            entries += entry
        }
        // A store entry is mandatory, and remember requires it in stored history too.
        require(ids.contains("store"))
        // Lowercase hex of the payload digest; the mask turns a byte such as -1 into ff rather
        // than a sign-extended value.
        val payloadHash = MessageDigest.getInstance("SHA-256").digest(payload)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val snapshot = OfficialReleaseSnapshot(entries.toList(), sequence, issuedAt, expiresAt, payloadHash)
        // Freshness is checked last, after the signature and every entry have passed.
        requireCurrent(snapshot, now)
        return snapshot
    }

    internal fun verifyAndRemember(
        context: Context,
        envelope: ByteArray,
        now: Instant = Instant.now(),
    ): OfficialReleaseSnapshot = remember(context, verify(envelope, now), PREFS)

    internal fun verifyAndRememberForTests(
        context: Context,
        envelope: ByteArray,
        testPublicKeyBase64: String,
        now: Instant,
        prefsName: String,
    ): OfficialReleaseSnapshot {
        // The prefix restriction keeps test histories separate from PREFS.
        require(prefsName.startsWith("official_update_test_") && prefsName.length <= 120)
        return remember(
            context,
            verifyForTests(envelope, testPublicKeyBase64, now),
            prefsName,
        )
    }

    // Checks the candidate against the stored high-water mark and records it.
    private fun remember(
        context: Context,
        candidate: OfficialReleaseSnapshot,
        prefsName: String,
    ): OfficialReleaseSnapshot = synchronized(historyLock) {
        val preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // A missing key means first use. A present key that is null, empty or larger than
        // MAX_PAYLOAD_BYTES throws, and unparsable JSON throws JSONException.
        val history = if (preferences.contains(STATE)) {
            preferences.getString(STATE, null)
                ?.takeIf { it.length in 1..MAX_PAYLOAD_BYTES }
                ?.let(::JSONObject)
                ?: throw IllegalArgumentException("Release history corrupt")
        } else null
        val previousSequence = history?.let {
            val sequence = it.integer("sequence")
            val previousPayloadSha256 = it.string("payload_sha256", 64)
            require(sequence > 0 &&
                hashPattern.matches(previousPayloadSha256)
            )
            // With a stored sequence of 7, candidate 6 is rejected. Candidate 7 passes only with
            // the identical payload hash, that is, a re-delivery of the same metadata. Candidate 8
            // passes.
            if (candidate.sequence < sequence) {
                throw IllegalArgumentException("Release sequence rollback rejected")
            }
            if (candidate.sequence == sequence &&
                candidate.payloadSha256 != previousPayloadSha256
            ) {
                throw IllegalArgumentException("Signed sequence was replaced")
            }
            sequence
        } ?: 0L
        var knownApps = JSONObject()
        // Every stored app record is validated before the copy made through toString is used;
        // getJSONObject throws if the history has no apps object.
        history?.getJSONObject("apps")?.let { previous ->
            require(previous.length() in 1..MAX_ENTRIES && previous.has("store"))
            val keys = previous.keys()
            while (keys.hasNext()) {
                val id = keys.next()
                require(slugPattern.matches(id))
                val app = previous.getJSONObject(id)
                require(app.integer("version_code") > 0 &&
                    hashPattern.matches(app.string("sha256", 64))
                ) { "App release history corrupt" }
            }
            knownApps = JSONObject(previous.toString())
        }
        // Apps missing from the candidate keep their stored records, because knownApps starts as
        // the full previous map.
        candidate.entries.forEach { entry ->
            val canonicalCore = entry.id in OfficialReleaseMetadata.PACKAGES
            val previous = if (knownApps.has(entry.id)) knownApps.getJSONObject(entry.id) else null
            if (previous != null) {
                val priorVersion = previous.integer("version_code")
                // Reserved ids are always compared. Other ids are compared only when the sequence
                // has not advanced: a non-core app stored at version 5 may arrive as version 3 at
                // a higher sequence but not at the same one.
                if (canonicalCore || candidate.sequence == previousSequence) {
                    if (entry.versionCode < priorVersion)
                        throw IllegalArgumentException("App version rollback rejected")
                    if (entry.versionCode == priorVersion &&
                        entry.sha256 != previous.string("sha256", 64)) {
                        throw IllegalArgumentException("Same-version APK replacement rejected")
                    }
                    // Package and signer comparisons run only when the stored record contains
                    // those fields.
                    if (previous.has("package_name") &&
                        entry.packageName != previous.string("package_name", 150)
                    ) {
                        throw IllegalArgumentException(
                            "Package identity mutation rejected for ${entry.id}",
                        )
                    }
                    if (previous.has("signer_sha256")) {
                        val priorSigner = previous.string("signer_sha256", 64)
                        // Only the compatibility key may move to the official key, with a newer version and sequence.
                        val legitimateRotation =
                            priorSigner == COMPATIBILITY_SIGNER &&
                                entry.signerSha256 == OFFICIAL_SYVERO_SIGNER &&
                                entry.versionCode > priorVersion &&
                                candidate.sequence > previousSequence
                        // Example: a prior compatibility signer at version 10 and sequence 7 may
                        // become the official signer at version 11 and sequence 8. The same change
                        // at version 10, or at sequence 7, is rejected.
                        require(
                            entry.signerSha256 == priorSigner || legitimateRotation,
                        ) { "Silent signer key swap rejected for ${entry.id}" }
                    }
                }
            }
            // The record is overwritten with the candidate's values, which become the baseline for
            // the next call.
            knownApps.put(
                entry.id,
                JSONObject()
                    .put("version_code", entry.versionCode)
                    .put("sha256", entry.sha256)
                    .put("package_name", entry.packageName)
                    .put("signer_sha256", entry.signerSha256),
            )
        }
        // The whole state is replaced: the candidate's sequence and hash together with every known
        // app.
        val next = JSONObject()
            .put("sequence", candidate.sequence)
            .put("payload_sha256", candidate.payloadSha256)
            .put("apps", knownApps)
        // commit is synchronous and returns false on failure; throwing ensures a caller never gets
        // back a snapshot that was not recorded.
        require(preferences.edit().putString(STATE, next.toString()).commit()) {
            "Could not persist verified release history"
        }
        candidate
    }
}
