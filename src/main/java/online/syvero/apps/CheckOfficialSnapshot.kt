package online.syvero.apps

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun checkOfficialSnapshot(
    context: Context,
    forceRefresh: Boolean,
): OfficialReleaseSnapshot {
    OfficialBetaUpdater.requireStoreCaller(context)
    val nowMs = System.currentTimeMillis()
    val cached = OfficialBetaUpdater.cachedSnapshot
    // Reuse the cached snapshot for up to FEED_TTL_MS (3 minutes) of wall-clock time, the clock
    // check() also stores, after the last check, unless a refresh is forced. A zero timestamp means
    // no check has run yet.
    if (!forceRefresh && cached != null && OfficialBetaUpdater.lastFeedCheckClockMs > 0L && nowMs - OfficialBetaUpdater.lastFeedCheckClockMs < OfficialBetaUpdater.FEED_TTL_MS) {
        return cached
    }

    val raw = try {
        // One 30-second deadline covers all three endpoints together, not each attempt.
        val deadline = SystemClock.elapsedRealtime() + 30_000L
        OfficialBetaUpdater.fetchEnvelopeBytes(OfficialBetaUpdater.MANIFEST_V5, deadline)
            ?: OfficialBetaUpdater.fetchEnvelopeBytes(OfficialBetaUpdater.MANIFEST_V4, deadline)
            ?: OfficialBetaUpdater.fetchEnvelopeBytes(OfficialBetaUpdater.MANIFEST_V3, deadline)
    } catch (error: CancellationException) {
        // Rethrow cancellation so the fallback below does not swallow it.
        throw error
    } catch (error: Exception) {
        // On failure, fall back to the in-memory snapshot, then the disk copy, and throw only if
        // neither exists.
        return cached ?: OfficialBetaUpdater.loadDiskSnapshot(context) ?: throw error
    }
    if (raw == null) return cached ?: OfficialBetaUpdater.loadDiskSnapshot(context) ?: throw IllegalStateException("Official metadata is unavailable")
    coroutineContext.ensureActive()
    val verified = OfficialReleaseMetadata.verifyAndRemember(context, raw)
    // A feed older than the cached one is neither persisted nor pinned.
    val notOlderThanCache = OfficialBetaUpdater.cachedSnapshot.let { it == null || verified.sequence >= it.sequence }
    // Persisting the feed to disk is best effort.
    if (notOlderThanCache) try {
        val target = OfficialBetaUpdater.persistentFeedFile(context)
        // Write to a temporary file first so the target is replaced only by a fully written,
        // synced copy of already verified bytes.
        val temp = File(target.parentFile, "official_feed_v5.tmp")
        FileOutputStream(temp).use { output ->
            output.write(raw)
            output.fd.sync()
        }
        temp.renameTo(target)
    } catch (ignored: Exception) {
    }
    // Pins come only from a feed that passed verification.
    if (notOlderThanCache) OfficialBetaUpdater.syncDynamicPinsFromFeed(verified)
    // A parallel check may already have cached a newer signed sequence; never
    // let this older response regress the cache.
    synchronized(OfficialBetaUpdater.cacheLock) {
        OfficialBetaUpdater.lastFeedCheckClockMs = System.currentTimeMillis()
        val concurrent = OfficialBetaUpdater.cachedSnapshot
        if (concurrent != null && verified.sequence < concurrent.sequence) {
            return concurrent
        }
        OfficialBetaUpdater.cachedSnapshot = verified
        return verified
    }
}
