/*
 * Describes one downloadable release: package and version, size, hashes, signer, APK URL, minimum
 * SDK, notes and optional mirror URLs, which default to empty.
 */
package online.syvero.apps

data class OfficialReleaseEntry(
    val id: String,
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val sizeBytes: Long,
    val sha256: String,
    val signerSha256: String,
    val apkUrl: String,
    val minSdk: Int,
    val debuggable: Boolean,
    val releaseNotesFa: String,
    val mirrorUrls: Map<String, String> = emptyMap(),
)
