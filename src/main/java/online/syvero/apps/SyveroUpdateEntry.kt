/*
 * Describes one app's update listing: a release-available flag plus optional package, version,
 * download, checksum and size data.
 */
package online.syvero.apps

data class SyveroUpdateEntry(
    val id: String,
    val name: String,
    val packageName: String?,
    val releaseAvailable: Boolean,
    val versionCode: Long?,
    val versionName: String?,
    val apkUrl: String?,
    val apkSha256: String?,
    val signerSha256: String?,
    val sizeBytes: Long?
)
