/*
 * Reports a finished download: full size of full size, zero speed, verifying set.
 */
package online.syvero.apps

internal fun reportCompletedProgress(
    onProgress: (downloaded: Long, total: Long, speed: Long, verifying: Boolean) -> Unit,
    current: OfficialReleaseEntry,
) {
    onProgress(current.sizeBytes, current.sizeBytes, 0L, true)
}
