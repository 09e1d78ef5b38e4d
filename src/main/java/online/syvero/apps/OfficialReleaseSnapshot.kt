/*
 * Groups release entries with a sequence number, issue and expiry times, and a payload hash.
 */
package online.syvero.apps

data class OfficialReleaseSnapshot(
    val entries: List<OfficialReleaseEntry>,
    val sequence: Long,
    val issuedAt: String,
    val expiresAt: String,
    val payloadSha256: String,
)
