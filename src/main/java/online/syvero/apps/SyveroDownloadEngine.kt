/*
 * Runs official-release update downloads and tracks each one by entry id as an AppTransferState in
 * a single StateFlow map that observers read. A start launches a coroutine on an IO scope, which
 * waits for one of the semaphore permits. It then lets OfficialBetaUpdater download and verify the
 * file while progress goes into the map, and hands the file to SyveroSessionInstaller, leaving the
 * row AwaitingConfirmation. Pause sets a per-start AtomicBoolean before cancelling, so the
 * cancellation handler can tell pause from cancel. Ready files, their versions and install intents
 * live in side maps, which cancel, prune, install callbacks and cache clearing drop together.
 */
package online.syvero.apps

import android.content.Context
import android.content.Intent
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * Single download engine: cap concurrency, forward real byte progress,
 * pause on flag while preserving resume bytes.
 */
internal object SyveroDownloadEngine {

    /**
     * Upper bound on downloads holding a permit at once; further jobs wait on downloadGate.
     */
    private const val MAX_CONCURRENT_DOWNLOADS = 2

    /**
     * SupervisorJob keeps one failed download from cancelling the scope or sibling downloads; IO
     * suits the blocking download and file work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Permits are taken inside each job, not at launch, so a queued start is a live job that pause
     * or cancel can stop while it waits.
     */
    private val downloadGate = Semaphore(MAX_CONCURRENT_DOWNLOADS)

    /**
     * Latest job per id; a new start overwrites it, and a job's finally removes the entry only
     * while it still maps to that same job.
     */
    private val activeJobs = ConcurrentHashMap<String, Job>()
    /**
     * A fresh flag per start, so reference identity tells which run is current; true at
     * cancellation means pause (keep resume bytes), false means discard the row.
     */
    private val pauseFlags = ConcurrentHashMap<String, AtomicBoolean>()
    /**
     * Install intent waiting for user confirmation; most writers use putIfAbsent, but
     * onAwaitingUserConfirmation replaces it.
     */
    private val pendingConfirmIntents = ConcurrentHashMap<String, Intent>()
    /**
     * versionCode of the file in readyFiles, compared on the next start to decide whether that
     * file is stale.
     */
    private val pendingConfirmVersions = ConcurrentHashMap<String, Long>()
    private val readyFiles = ConcurrentHashMap<String, File>()
    private val titlesById = ConcurrentHashMap<String, String>()

    /**
     * Whole immutable maps are swapped via update, so each change is an atomic compare-and-set; an
     * absent key reads as Idle.
     */
    private val _states = MutableStateFlow<Map<String, AppTransferState>>(emptyMap())
    val states: StateFlow<Map<String, AppTransferState>> = _states.asStateFlow()

    /**
     * onInstallFinished increments this on every outcome, failure included.
     */
    private val _installRevision = MutableStateFlow(0L)
    /** Bumps each time an install finishes. */
    val installRevision: StateFlow<Long> = _installRevision.asStateFlow()

    fun stateFor(id: String): AppTransferState =
        _states.value[id] ?: AppTransferState.Idle

    fun registerTitles(titles: Map<String, String>) {
        titlesById.putAll(titles)
    }

    fun titleFor(id: String): String = titlesById[id] ?: id

    /**
     * A row in one of these four states counts even without an active job, e.g. Queued is
     * published before the job is stored in activeJobs.
     */
    fun hasActiveTransfers(): Boolean {
        if (activeJobs.values.any { it.isActive }) return true
        return _states.value.values.any { s ->
            s is AppTransferState.Downloading ||
                s is AppTransferState.Preparing ||
                s is AppTransferState.Queued ||
                s is AppTransferState.Verifying
        }
    }

    /** Re-adopt partial downloads and verified completed files found on disk. */
    fun syncPersistedDiskStates(
        context: Context,
        snapshot: OfficialReleaseSnapshot?,
        upToDateIds: Set<String>
    ) {
        // A null snapshot or null entry list adopts nothing and leaves state untouched.
        val s = snapshot ?: return
        val entries = s.entries ?: return
        val app = context.applicationContext
        val updates = mutableMapOf<String, AppTransferState>()
        for (entry in entries) {
            if (entry.id in upToDateIds) continue
            // An id with a running job is skipped because that job owns its row.
            if (activeJobs[entry.id]?.isActive == true) continue
            // A verified completed file outranks partial bytes: it becomes the ready file and the
            // row goes to AwaitingConfirmation.
            val verified = OfficialBetaUpdater.hasVerifiedCompletedFile(app, entry)
            when {
                verified != null -> {
                    readyFiles[entry.id] = verified
                    pendingConfirmVersions[entry.id] = entry.versionCode
                    // putIfAbsent keeps an intent that was already recorded for this id.
                    pendingConfirmIntents.putIfAbsent(
                        entry.id,
                        SyveroSessionInstaller.buildDirectApkInstallIntent(app, verified)
                    )
                    updates[entry.id] = AppTransferState.AwaitingConfirmation
                }
                else -> {
                    val saved = OfficialBetaUpdater.resumableBytesAvailable(app, entry)
                    // Only a positive saved size yields Paused; zero leaves the id without an
                    // update.
                    if (saved > 0L) {
                        updates[entry.id] = AppTransferState.Paused(saved, entry.sizeBytes)
                    }
                }
            }
        }
        // Rows are collected first and then published in a single update.
        if (updates.isNotEmpty()) {
            _states.update { prev ->
                prev.toMutableMap().apply {
                    for ((id, state) in updates) {
                        val cur = this[id]
                        // Only absent, Idle or Failed rows are replaced, so rows already
                        // downloading, paused or awaiting keep their state; e.g. a Failed row with
                        // 3 MB on disk becomes Paused(3 MB, size).
                        if (cur is AppTransferState.Idle || cur is AppTransferState.Failed || cur == null) {
                            this[id] = state
                        }
                    }
                }
            }
        }
    }

    fun startOrResumeOfficial(
        context: Context,
        entry: OfficialReleaseEntry,
        launchPrompt: Boolean = true
    ) {
        val app = context.applicationContext
        if (activeJobs[entry.id]?.isActive == true) return

        // If the pending version is older (pending 41, entry 42), the stale file and intent are
        // dropped and a fresh download follows. If it is equal with a deferred confirmation, no
        // download happens when launchPrompt is false or the prompt launches. If the launch
        // returns false, or the pending version is newer, execution falls through to a download.
        pendingConfirmVersions[entry.id]?.let { pending ->
            if (pending < entry.versionCode) {
                pendingConfirmIntents.remove(entry.id)
                pendingConfirmVersions.remove(entry.id)
                readyFiles.remove(entry.id)?.let {
                    runCatching { OfficialBetaUpdater.deleteOwnedFile(app, it) }
                }
            } else if (pending == entry.versionCode) {
                if (hasDeferredConfirmation(entry.id) &&
                    if (launchPrompt) launchDeferredConfirmation(context, entry.id) else true
                ) {
                    return
                }
            }
        }

        // Replacing the flag makes an older run's catch blocks see a different reference and skip
        // their state writes.
        val pause = AtomicBoolean(false)
        pauseFlags[entry.id] = pause

        // Only the initial label: Preparing if a permit looks free now, else Queued; the job sets
        // Preparing once it actually holds a permit.
        val queuedState = if (downloadGate.availablePermits > 0) {
            AppTransferState.Preparing
        } else {
            AppTransferState.Queued
        }
        _states.update { it + (entry.id to queuedState) }
        SyveroDownloadNotification.clear(app, entry.id)
        SyveroDownloadService.ensureRunning(app)

        val job = scope.launch {
            try {
                // acquire sits outside the inner try, so a job cancelled while waiting never
                // reaches the release at 192 for a permit it never held.
                downloadGate.acquire()
                try {
                    _states.update { it + (entry.id to AppTransferState.Preparing) }
                    // The pause lambda lets the updater read the flag. In the progress callback,
                    // done >= total with total > 0 (10 of 10 MB) shows Verifying, otherwise
                    // Downloading; a total of 0 never shows Verifying.
                    val prepared = OfficialBetaUpdater.prepareResumable(
                        app,
                        entry,
                        true,
                        { pause.get() },
                        { done, total, speed, resumed ->
                            val next = if (done >= total && total > 0L) {
                                AppTransferState.Verifying
                            } else {
                                AppTransferState.Downloading(done, total, speed, resumed)
                            }
                            _states.update { it + (entry.id to next) }
                        }
                    )
                    _states.update { it + (entry.id to AppTransferState.Verifying) }
                    // File and version are recorded before the installer runs, so a deferred
                    // confirmation can find them.
                    readyFiles[entry.id] = prepared.file
                    pendingConfirmVersions[entry.id] = entry.versionCode

                    // The prompt opens immediately only when visible and launchPrompt is true; the
                    // caller's context is used only then, otherwise the application context.
                    val foreground = SyveroAppVisibility.isForeground()
                    val launchContext = if (foreground) context else app
                    val intent = SyveroSessionInstaller.installVerifiedOfficial(
                        launchContext,
                        prepared,
                        launchPrompt && foreground
                    )
                    pendingConfirmIntents.putIfAbsent(entry.id, intent)
                    // The row moves to AwaitingConfirmation only if it still exists and is not
                    // Completed; one removed meanwhile, e.g. by cancel or onInstallFinished, stays
                    // removed.
                    _states.update { cur ->
                        val state = cur[entry.id]
                        if (state != null && state !is AppTransferState.Completed) {
                            cur + (entry.id to AppTransferState.AwaitingConfirmation)
                        } else {
                            cur
                        }
                    }
                    if (!foreground) {
                        SyveroDownloadNotification.notifyReadyToInstall(app, entry.id)
                    }
                } finally {
                    // Releasing in finally frees the permit for the next queued job even when
                    // preparation or install throws.
                    downloadGate.release()
                }
            } catch (t: CancellationException) {
                val resume = OfficialBetaUpdater.resumableBytesAvailable(app, entry)
                // Replaced flag: a newer run owns the row. Pause with saved bytes: Paused. Cancel,
                // or pause with nothing saved: the row is removed and reads as Idle.
                if (pauseFlags[entry.id] !== pause) {
                    // A newer start for the id has its own flag and owns the row; it is left alone.
                } else if (pause.get() && resume > 0L) {
                    _states.update {
                        it + (
                            entry.id to AppTransferState.Paused(
                                resume,
                                entry.sizeBytes
                            )
                            )
                    }
                } else {
                    _states.update { it - entry.id }
                }
                // Rethrown so the coroutine still completes as cancelled.
                throw t
            } catch (t: Exception) {
                // Other failures publish Failed with two message variants, the second in English,
                // plus saved bytes and size, but only while this run's flag is still current.
                val resume = OfficialBetaUpdater.resumableBytesAvailable(app, entry)
                if (pauseFlags[entry.id] === pause) _states.update {
                    it + (
                        entry.id to AppTransferState.Failed(
                            if (resume > 0L) {
                                "قطع شد؛ ${SyveroFormat.formatBytes(resume, true)} آماده\u0654 ادامه"
                            } else {
                                "دریافت کامل نشد — دوباره تلاش کنید"
                            },
                            if (resume > 0L) {
                                "Interrupted; ${SyveroFormat.formatBytes(resume, false)} saved"
                            } else {
                                "Download failed — tap to retry"
                            },
                            resume,
                            entry.sizeBytes
                        )
                        )
                }
            } finally {
                // Removes only this job, never a newer one registered for the same id.
                activeJobs.remove(entry.id, coroutineContext.job)
            }
        }
        // If the job already finished before this line, the stale entry is harmless because every
        // check here tests isActive.
        activeJobs[entry.id] = job
    }

    fun pause(id: String) {
        // The flag is set before cancel so the cancellation handler records Paused instead of
        // removing the row.
        pauseFlags[id]?.set(true)
        activeJobs[id]?.cancel()
    }

    fun pauseAllActive() {
        // Keys are copied because finishing jobs remove themselves while this loops.
        for (id in activeJobs.keys.toList()) {
            pauseFlags[id]?.set(true)
            activeJobs[id]?.cancel()
        }
    }

    fun cancel(context: Context, entry: OfficialReleaseEntry?) {
        val id = entry?.id ?: return
        // false makes the job's handler remove the row rather than keep Paused; the row, ready
        // file and resume file are also removed here directly for ids without a job.
        pauseFlags[id]?.set(false)
        activeJobs[id]?.cancel()
        pendingConfirmIntents.remove(id)
        pendingConfirmVersions.remove(id)
        readyFiles.remove(id)?.let {
            runCatching { OfficialBetaUpdater.deleteOwnedFile(context.applicationContext, it) }
        }
        OfficialBetaUpdater.discardResumeFile(context.applicationContext, entry)
        SyveroDownloadNotification.clear(context.applicationContext, id)
        _states.update { it - id }
    }

    /**
     * Unlike cancel, only ids with a job are touched; ready files and pending intents stay, and an
     * id missing from entriesById keeps its resume file.
     */
    fun cancelAllActive(context: Context, entriesById: Map<String, OfficialReleaseEntry>) {
        for (id in activeJobs.keys.toList()) {
            pauseFlags[id]?.set(false)
            activeJobs[id]?.cancel()
            entriesById[id]?.let { entry ->
                OfficialBetaUpdater.discardResumeFile(context.applicationContext, entry)
            }
            SyveroDownloadNotification.clear(context.applicationContext, id)
            _states.update { it - id }
        }
    }

    internal fun onAwaitingUserConfirmation(
        productId: String,
        deferredIntent: Intent? = null
    ) {
        if (deferredIntent != null) {
            // A supplied intent replaces any stored one; without it, the existing intent is kept.
            pendingConfirmIntents[productId] = deferredIntent
        }
        _states.update { it + (productId to AppTransferState.AwaitingConfirmation) }
    }

    fun hasDeferredConfirmation(productId: String): Boolean {
        // A ready file missing from disk drops all three records and yields false; otherwise the
        // result depends only on a stored intent.
        readyFiles[productId]?.let { file ->
            if (!file.isFile) {
                readyFiles.remove(productId)
                pendingConfirmIntents.remove(productId)
                pendingConfirmVersions.remove(productId)
                return false
            }
        }
        return pendingConfirmIntents.containsKey(productId)
    }

    fun launchDeferredConfirmation(context: Context, productId: String): Boolean {
        val app = context.applicationContext
        SyveroDownloadNotification.clear(app, productId)
        // A stored intent is preferred; otherwise an intent is built from the ready file, and
        // false is returned when neither exists.
        pendingConfirmIntents[productId]?.let { intent ->
            return SyveroSessionInstaller.launchInstallOrUnknownSourcesSettings(
                context,
                intent
            )
        }
        val file = readyFiles[productId] ?: return false
        if (!file.isFile) return false
        val intent = SyveroSessionInstaller.buildDirectApkInstallIntent(
            context.applicationContext,
            file
        )
        return SyveroSessionInstaller.launchInstallOrUnknownSourcesSettings(context, intent)
    }

    /** Remove completed / awaiting / failed rows once catalog says app is up to date. */
    fun pruneCompletedInstalled(context: Context, installedUpToDateIds: Set<String>) {
        // An empty set returns early without touching notifications or state.
        if (installedUpToDateIds.isEmpty()) return
        val app = context.applicationContext
        for (id in installedUpToDateIds) {
            SyveroDownloadNotification.clear(app, id)
            pendingConfirmIntents.remove(id)
            pendingConfirmVersions.remove(id)
            readyFiles.remove(id)?.let { file ->
                runCatching { OfficialBetaUpdater.deleteOwnedFile(app, file) }
            }
        }
        // For up-to-date ids, only Completed, AwaitingConfirmation and Failed rows are dropped; a
        // downloading or paused row stays even though its ready records were cleared above.
        _states.update { current ->
            current.filterKeys { id ->
                id !in installedUpToDateIds ||
                    current[id] !is AppTransferState.Completed &&
                    current[id] !is AppTransferState.AwaitingConfirmation &&
                    current[id] !is AppTransferState.Failed
            }
        }
    }

    internal fun onInstallFinished(productId: String, succeeded: Boolean, aborted: Boolean, versionName: String) {
        // Success or abort clears the ready records and the row. Any other outcome keeps the file
        // and intent so confirmation can be retried, and shows Failed.
        if (succeeded || aborted) {
            pendingConfirmIntents.remove(productId)
            pendingConfirmVersions.remove(productId)
            readyFiles.remove(productId)?.let { file ->
                runCatching { file.delete() }
            }
        }
        _installRevision.update { it + 1L }
        _states.update { cur ->
            when {
                succeeded || aborted -> cur - productId
                else -> cur + (
                    productId to AppTransferState.Failed(
                        "نصب کامل نشد",
                        "Installation did not complete"
                    )
                    )
            }
        }
    }

    fun cacheSizeBytes(context: Context): Long {
        val dirs = listOf(
            File(context.applicationContext.filesDir, "syvero_apk_store"),
            File(context.applicationContext.cacheDir, "updates")
        )
        // Only regular, non-symlink files directly inside each directory are summed, without
        // descending; a missing directory or a null listing counts 0.
        return dirs.filter { it.isDirectory }.sumOf { dir ->
            dir.listFiles()
                ?.filter { it.isFile && !Files.isSymbolicLink(it.toPath()) }
                ?.sumOf { it.length() }
                ?: 0L
        }
    }

    fun clearInactiveCache(context: Context): Int {
        // Returns 0 and changes nothing while any job is active.
        if (activeJobs.values.any { it.isActive }) return 0
        var removed = 0
        val dirs = listOf(
            File(context.applicationContext.filesDir, "syvero_apk_store"),
            File(context.applicationContext.cacheDir, "updates")
        )
        for (dir in dirs) {
            if (!dir.isDirectory) continue
            dir.listFiles()?.forEach { file ->
                if (file.isFile && !Files.isSymbolicLink(file.toPath()) && file.delete()) {
                    removed++
                }
            }
        }
        pendingConfirmIntents.clear()
        pendingConfirmVersions.clear()
        readyFiles.clear()
        // Every row is cleared, including Paused and AwaitingConfirmation, so all ids read as
        // Idle.
        _states.update { emptyMap() }
        return removed
    }
}
