/*
 * Downloads an official release APK into the staging directory, checks it, and returns it as a
 * PreparedOfficialInstall. The caller and entry are first re-checked against a freshly fetched
 * snapshot. A completed file whose size and SHA-256 already match is reused. Otherwise the APK is
 * downloaded, with HTTP range resumption over up to eight attempts when resuming is allowed. The
 * working file and the resumable flag are written into the caller's Ref holders before any
 * download starts, so they are set even if a later step throws.
 */
package online.syvero.apps

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import online.syvero.apps.OfficialBetaUpdater.check
import online.syvero.apps.OfficialBetaUpdater.cleanupOldFiles
import online.syvero.apps.OfficialBetaUpdater.completedFileFor
import online.syvero.apps.OfficialBetaUpdater.computeFullFileSha256
import online.syvero.apps.OfficialBetaUpdater.openBestDownloadConnection
import online.syvero.apps.OfficialBetaUpdater.requireArchive
import online.syvero.apps.OfficialBetaUpdater.requireSameRelease
import online.syvero.apps.OfficialBetaUpdater.requireStaged
import online.syvero.apps.OfficialBetaUpdater.requireStoreCaller
import online.syvero.apps.OfficialBetaUpdater.requireTarget
import online.syvero.apps.OfficialBetaUpdater.resumeFileFor
import online.syvero.apps.OfficialBetaUpdater.stagingDirectory
import online.syvero.apps.OfficialReleaseMetadata.requireCurrent
import online.syvero.apps.OfficialReleaseMetadata.requireEntry
import online.syvero.apps.SyveroFormat.parseVerifiedContentRange

internal suspend fun prepareResumableInstall(
    context: Context,
    entry: OfficialReleaseEntry,
    onProgress: (Long, Long, Long, Boolean) -> Unit,
    allowResume: Boolean,
    isResumableFile: Ref.BooleanRef,
    workingFile: Ref.ObjectRef<File>
): PreparedOfficialInstall {
    requireStoreCaller(context, true)
    requireEntry(entry)
    requireTarget(context, entry)
    // The passed entry may be stale, so the release is looked up again by id in a new snapshot.
    // Everything after this point uses freshEntry.
    val snapshot = check(context, false)
    val freshEntry =
        snapshot.entries.firstOrNull { it.id == entry.id }
            ?: error("Official release is no longer published")
    requireSameRelease(entry, freshEntry)
    requireTarget(context, freshEntry)
    val directory = stagingDirectory(context)
    cleanupOldFiles(directory)
    val completed = completedFileFor(context, freshEntry)
    // Reuse needs a regular, non-symlinked file of the exact published size. A wrong hash, or any
    // exception while hashing or validating, deletes the file and falls through to a new download.
    if (completed.isFile && !java.nio.file.Files.isSymbolicLink(completed.toPath()) &&
        completed.length() == freshEntry.sizeBytes
    ) {
        val reusable = try {
            if (computeFullFileSha256(completed, freshEntry.sizeBytes) == freshEntry.sha256) {
                PreparedOfficialInstall(completed, freshEntry, snapshot).also {
                    requireStaged(context, it)
                    requireArchive(context, completed, freshEntry)
                }
            } else {
                completed.delete(); null
            }
        } catch (failure: Exception) { completed.delete(); null }
        if (reusable != null) {
            // Reports a full download with the flag set to true, then returns without any network
            // access.
            onProgress(freshEntry.sizeBytes, freshEntry.sizeBytes, 0L, true)
            return reusable
        }
    }
    // With resume, the path comes from resumeFileFor, and the loop below continues any bytes
    // already there. Without it, a new uniquely named temp file is created on each call, so
    // nothing is reused.
    val file = if (allowResume) {
        isResumableFile.element = true
        resumeFileFor(context, freshEntry)
    } else {
        File.createTempFile("official-pending-", ".part", directory)
    }
    workingFile.element = file
    require(!java.nio.file.Files.isSymbolicLink(file.toPath()))
    var lastError: Exception? = null
    // Only resumable downloads are retried; a non-resumable download gets exactly one attempt.
    val attempts = if (allowResume) 8 else 1
    for (attempt in 0 until attempts) {
        currentCoroutineContext().ensureActive()
        // The resume offset is the current file length. A length outside 0..size discards the
        // file; for example, 1200 bytes against a size of 1000 deletes it and starts again at 0.
        var start = if (allowResume && file.isFile) file.length() else 0L
        if (start !in 0L..freshEntry.sizeBytes) { file.delete(); start = 0L }
        // A file that is already full length skips the network and goes straight to the hash
        // check.
        if (start == freshEntry.sizeBytes) break
        try {
            val (connection, code) = openBestDownloadConnection(freshEntry, start)
            try {
                currentCoroutineContext().ensureActive()
                // Bytes are appended only for a 206 response to a non-zero start. A 200 response
                // truncates the file and rewrites it from offset 0.
                val append = code == HttpsURLConnection.HTTP_PARTIAL && start > 0L
                val range =
                    if (append) parseVerifiedContentRange(
                        connection.getHeaderField("Content-Range"), start, freshEntry.sizeBytes
                    )
                        ?: error("Invalid HTTP 206 Content-Range header")
                    else null
                val offset = range?.start ?: 0L
                if (append) {
                    val expectedRemaining = freshEntry.sizeBytes - offset
                    // A length of -1 means the server sent no length. Otherwise it must equal the
                    // remaining bytes, for example 1000 - 400 = 600.
                    require(connection.contentLengthLong == -1L || connection.contentLengthLong == expectedRemaining) {
                        "Partial APK content-length mismatch"
                    }
                } else {
                    require(connection.contentLengthLong == -1L || connection.contentLengthLong == freshEntry.sizeBytes) {
                        "APK size header changed"
                    }
                }
                var bytes = offset
                val startedAt = SystemClock.elapsedRealtime(); var lastReported = 0L
                onProgress(bytes, freshEntry.sizeBytes, 0L, append)
                FileOutputStream(file, append).use { output ->
                    connection.inputStream.use { input ->
                        val buffer = ByteArray(128 * 1024)
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer); if (read < 0) break
                            bytes += read
                            // Both limits are checked before the write, so no bytes past them
                            // reach the file.
                            require(bytes <= freshEntry.sizeBytes) { "Unexpected APK download size" }
                            // Hard upper bound on any accepted download
                            require(bytes <= OfficialReleaseMetadata.MAX_APK_BYTES) { "Unexpected APK download size" }
                            output.write(buffer, 0, read)
                            val now = SystemClock.elapsedRealtime()
                            // Progress is throttled to once per 150 ms. The speed counts only this
                            // attempt's bytes: 300000 bytes in 1500 ms gives 200000 bytes per
                            // second.
                            if (now - lastReported >= 150L) {
                                onProgress(
                                    bytes, freshEntry.sizeBytes,
                                    ((bytes - offset).coerceAtLeast(0L) * 1_000L) / (now - startedAt).coerceAtLeast(1L),
                                    append
                                ); lastReported = now
                            }
                        }
                    }
                    // The data is flushed to disk before the length check below and before any
                    // later resume reads the length.
                    output.fd.sync()
                }
                // An incomplete file is retried without recording an error
                if (bytes == freshEntry.sizeBytes && file.length() == freshEntry.sizeBytes) {
                    lastError = null
                    break
                }
            } finally { connection.disconnect() }
        } catch (failure: CancellationException) { throw failure
        } catch (failure: Exception) {
            // Back-off grows as 1 s, 2 s, 3 s and so on, with no wait after the final attempt.
            // Cancellation is rethrown above rather than counted as a failure.
            lastError = failure; if (attempt + 1 < attempts) delay(1_000L * (attempt + 1))
        }
    }
    // Only the final attempt's error survives. A loop that ends with an incomplete file but no
    // error is caught by the length check instead.
    lastError?.let { throw it }
    require(file.length() == freshEntry.sizeBytes) { "Downloaded APK byte count mismatch" }
    // A bad hash deletes the file, so the next resume cannot build on corrupt bytes.
    if (computeFullFileSha256(file, freshEntry.sizeBytes) != freshEntry.sha256) {
        file.delete()
        error("Downloaded APK integrity rejected")
    }
    currentCoroutineContext().ensureActive()
    // With resume, the destination is the same completed path that the reuse check at the top
    // looks for on a later call.
    val destination = if (allowResume) completedFileFor(context, freshEntry) else
        File(directory, "official-${freshEntry.id}-${UUID.randomUUID().toString().replace("-", "")}-${freshEntry.versionCode}.apk")
    // REPLACE_EXISTING overwrites any stale file already at the completed path.
    java.nio.file.Files.move(file.toPath(), destination.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
    return PreparedOfficialInstall(destination, freshEntry, snapshot).also {
        requireStaged(context, it)
        requireArchive(context, destination, freshEntry)
        requireTarget(context, freshEntry)
        requireCurrent(snapshot)
        currentCoroutineContext().ensureActive()
        // The final report runs on the main dispatcher, after every post-move check has passed.
        withContext(Dispatchers.Main) { onProgress(freshEntry.sizeBytes, freshEntry.sizeBytes, 0L, false) }
    }
}
