/*
 * Builds one InstalledAppsSnapshot on the IO dispatcher by asking OfficialBetaUpdater and
 * OwnerBetaPrograms about every tracked app id. The id set starts with three fixed ids, then adds
 * each product that has a package name and each release key. For each id, official results are
 * tried first and owner-beta results are the fallback, and the merged facts become an
 * InstalledPackageEntry with an optional 144-pixel icon. Releases are then checked separately for
 * resumable download bytes, and counts of installed and conflicting ids go out with the map.
 */
package online.syvero.apps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Captures current installed status off the main thread.
 */
internal object SyveroInstalledSnapshotLoader {
    suspend fun capture(
        context: Context,
        products: List<StoreProduct>,
        releases: Map<String, OfficialReleaseEntry>,
    ): InstalledAppsSnapshot = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        // Called before the per-id lookups below, which query the same OfficialBetaUpdater for
        // each target.
        OfficialBetaUpdater.registerCatalogIdentities(products)
        val ownerMode = OwnerBetaPrograms.ownerMode(appContext)
        val canInstallPackages = OwnerBetaPrograms.canInstall(appContext)
        // linkedSetOf keeps insertion order and drops duplicates, so an id that is both a product
        // and a release key is scanned only once.
        val targets = linkedSetOf(
            "store",
            "manor",
            "accounting",
        )
        // Products with a null packageName are skipped, unless their id also comes in through the
        // fixed set or the release keys.
        products.forEach { product -> product.packageName?.let { targets += product.id } }
        targets += releases.keys

        val status = HashMap<String, InstalledPackageEntry>(targets.size)
        val resumable = HashMap<String, Long>()
        var verifiedInstalled = 0
        var conflicts = 0
        targets.forEach { id ->
            val officialPackage = OfficialBetaUpdater.verifiedPackageName(id)
                ?: OwnerBetaPrograms.verifiedPackageName(id)
            val officialVersionCode = OfficialBetaUpdater.installedVersionCode(appContext, id)
            val anyInstalledCode = OfficialBetaUpdater.anyInstalledVersionCode(appContext, id)
            val qaVersionCode = OwnerBetaPrograms.installedVersionCode(appContext, id)
            val version = OfficialBetaUpdater.installedVersionName(appContext, id)
                ?: OwnerBetaPrograms.installedVersionName(appContext, id)
            val signer = OfficialBetaUpdater.installedSignerSha256(appContext, id)
            val conflict = OfficialBetaUpdater.hasSignatureConflict(appContext, id) ||
                OwnerBetaPrograms.hasSignatureConflict(appContext, id)
            val differentStoreSigner = OfficialBetaUpdater.hasDifferentStoreSigner(appContext, id)
            val qaInstalled = OwnerBetaPrograms.installed(appContext, id)
            val ownerAsset = OwnerBetaPrograms.hasBetaAsset(id)
            // A conflicting id is counted as a conflict and never as verified installed, even with
            // version codes present. For example, a conflict with officialVersionCode 12 adds 1 to
            // conflicts and 0 to verifiedInstalled.
            if (conflict) conflicts++
            if (!conflict && (officialVersionCode != null || anyInstalledCode != null || qaInstalled)) verifiedInstalled++
            val officialIcon = if (!conflict && (officialVersionCode != null || anyInstalledCode != null || qaInstalled)) {
                OfficialBetaUpdater.installedIcon(appContext, id)
                    ?: OwnerBetaPrograms.installedIcon(appContext, id)
            } else null
            val iconBitmap = officialIcon?.let { drawable ->
                try {
                    // Rasterizes the drawable into a fixed 144x144 ARGB bitmap for Compose. Any
                    // exception while drawing leaves the icon null instead of failing the whole
                    // capture.
                    val bitmap = Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    drawable.setBounds(0, 0, 144, 144)
                    drawable.draw(canvas)
                    bitmap.asImageBitmap()
                } catch (e: Exception) {
                    null
                }
            }
            status[id] = InstalledPackageEntry(
                id = id,
                packageName = officialPackage,
                officialVersionCode = officialVersionCode,
                anyInstalledCode = anyInstalledCode,
                qaVersionCode = qaVersionCode,
                versionName = version,
                installedSignerSha256 = signer,
                signatureConflict = conflict,
                differentStoreSigner = differentStoreSigner,
                qaInstalled = qaInstalled,
                hasBetaAsset = ownerAsset,
                iconBitmap = iconBitmap,
            )
        }
        // Iterates over releases, not targets, so only ids with a release entry can report
        // resumable bytes; zero or negative byte counts are left out of the map.
        releases.forEach { (id, release) ->
            val bytes = OfficialBetaUpdater.resumableBytesAvailable(appContext, release)
            if (bytes > 0L) resumable[id] = bytes
        }
        // scannedCount counts every target, including fixed ids with nothing installed.
        InstalledAppsSnapshot(
            ownerDebugMode = ownerMode,
            canInstallPackages = canInstallPackages,
            byId = status,
            resumableBytesById = resumable,
            scannedCount = targets.size,
            verifiedInstalledCount = verifiedInstalled,
            conflictCount = conflicts,
        )
    }
}
