/*
 * Holds a rising high-water mark for owner beta release metadata. A candidate passes only if its
 * timestamp is recent and its version code is not below the last accepted one, and a stored
 * SHA-256 fixes the content of that version. Field checks run outside the lock, and the
 * read-compare-write of the two preference keys runs inside it. Every failure throws
 * IllegalArgumentException.
 */
package online.syvero.apps

import android.content.Context

import java.time.Duration
import java.time.Instant

/** Anti-rollback store for the owner beta installation channel. */
object OwnerBetaMetadataGuard {
    private const val PREF = "owner_beta_manifest_highwater_v1"
    private const val CODE = "version_code"
    private const val DIGEST = "sha256"
    private val lock = Any()

    internal fun verifyAndRemember(
        context: Context,
        candidate: OwnerBetaRemoteUpdater.Latest,
        now: Instant = Instant.now(),
        prefsName: String = PREF
    ) {
        require(OwnerBetaPrograms.ownerMode(context)) { "QA only" }
        require(candidate.versionCode > 0)
        require(candidate.sha256.matches(Regex("^[0-9a-f]{64}$")))
        val published = try { Instant.parse(candidate.publishedAt) } catch (e: Exception) {
            throw IllegalArgumentException("Private release timestamp missing or invalid")
        }
        // Allows five minutes of clock skew ahead of now. With now at 12:00, 12:04 passes and
        // 12:06 fails.
        require(!published.isAfter(now.plus(Duration.ofMinutes(5)))) {
            "Private release timestamp is in the future"
        }
        require(!published.isBefore(now.minus(Duration.ofDays(30)))) {
            "Private release metadata expired"
        }
        synchronized(lock) {
            val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            val hasCode = prefs.contains(CODE)
            val hasDigest = prefs.contains(DIGEST)
            // Both keys are written in one commit, so finding only one of them blocks every
            // candidate.
            require(hasCode == hasDigest) { "Private release history corrupt" }
            if (hasCode) {
                val known = prefs.getLong(CODE, -1)
                val digest = prefs.getString(DIGEST, null)
                require(known > 0 && digest?.matches(Regex("^[0-9a-f]{64}$")) == true) {
                    "Private release history invalid"
                }
                require(candidate.versionCode >= known) { "Private release rollback blocked" }
                // An equal version code writes nothing and needs the identical digest. With 41 and
                // digest X stored, 41 with digest Y throws, while 42 replaces both values.
                if (candidate.versionCode == known) {
                    require(candidate.sha256 == digest) { "Same-version APK replacement blocked" }
                    return
                }
            }
            val saved = prefs.edit()
                .putLong(CODE, candidate.versionCode)
                .putString(DIGEST, candidate.sha256)
                .commit()
            require(saved) { "Could not persist private release history" }
        }
    }
}
