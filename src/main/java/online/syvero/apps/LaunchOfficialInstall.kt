/*
 * Checks a prepared install twice before handing it to the installer on the main thread. The first
 * check is against the snapshot it was prepared from. The second is against a freshly checked
 * snapshot and the staged file. A failing require or error call throws before the hand-off.
 */
package online.syvero.apps

import android.content.Context
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun launchOfficialInstall(
    context: Context,
    prepared: PreparedOfficialInstall,
    handedToInstaller: Ref.BooleanRef,
) {
    OfficialBetaUpdater.requireStoreCaller(context, true)
    // Revalidate the prepared entry against the snapshot it was prepared from.
    OfficialReleaseMetadata.requireEntry(prepared.entry)
    OfficialReleaseMetadata.requireCurrent(prepared.snapshot)
    // The entry must appear unchanged in its own snapshot, not just match by id.
    require(prepared.snapshot.entries.any { current ->
        current.id == prepared.entry.id && current == prepared.entry
    })
    require(context.packageManager.canRequestPackageInstalls()) {
        "Allow this store to request app installation in Android settings"
    }

    // Refetch so that a release withdrawn or changed since preparation is caught here.
    val current = OfficialBetaUpdater.check(context)
    val currentEntry = current.entries.firstOrNull { it.id == prepared.entry.id }
        ?: error("Official release is no longer published")
    OfficialBetaUpdater.requireSameRelease(prepared.entry, currentEntry)
    OfficialBetaUpdater.requireStaged(context, prepared)
    // Re-open the staged file and verify it against the current entry.
    OfficialBetaUpdater.requireArchive(context, prepared.file, currentEntry)
    OfficialBetaUpdater.requireTarget(context, currentEntry)
    OfficialReleaseMetadata.requireCurrent(current)
    coroutineContext.ensureActive()

    // startActivity is called on the main dispatcher.
    withContext(Dispatchers.Main) {
        handOffToInstaller(context, prepared, handedToInstaller)
    }
}
