/*
 * Builds and launches a package-installer intent for a staged APK, which is exposed through a
 * FileProvider under the app's ".updatefiles" authority. installVerifiedOfficial runs on the IO
 * dispatcher. It checks the prepared entry and snapshot, fetches the release snapshot again and
 * re-checks the staged file and target against it, then builds the intent. It switches to Main to
 * start the installer or the unknown-sources settings only when a prompt is wanted and the app is
 * in the foreground. The intent is returned in every case.
 */
package online.syvero.apps

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object SyveroSessionInstaller {
    fun buildDirectApkInstallIntent(context: Context, apkFile: File): Intent {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updatefiles", apkFile)
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The installer cannot read the content URI without this grant.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
    fun launchInstallOrUnknownSourcesSettings(context: Context, installIntent: Intent): Boolean {
        val appContext = context.applicationContext
        return try {
            val canInstall = appContext.packageManager.canRequestPackageInstalls()
            // Without install permission the user is sent to this package's unknown-sources
            // settings, and false tells the caller that no install was started.
            if (!canInstall) {
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${appContext.packageName}")
                ).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                false
            } else {
                // apply adds NEW_TASK to the caller's own intent object, which is needed when
                // context is not an Activity.
                context.startActivity(installIntent.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
                true
            }
        } catch (ex: Exception) {
            // Any failure to start an activity gives false instead of throwing.
            false
        }
    }
    suspend fun installVerifiedOfficial(
        context: Context,
        prepared: PreparedOfficialInstall,
        launchPrompt: Boolean = true
    ): Intent = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        OfficialBetaUpdater.requireStoreCaller(appContext, installing = true)
        OfficialReleaseMetadata.requireEntry(prepared.entry)
        OfficialReleaseMetadata.requireCurrent(prepared.snapshot)
        // The entry must appear unchanged in the snapshot it was prepared from.
        require(
            prepared.snapshot.entries.any { it.id == prepared.entry.id && it == prepared.entry }
        )
        // Re-verify the prepared install against a freshly fetched release snapshot
        val freshSnapshot = OfficialBetaUpdater.check(appContext, forceRefresh = false)
        val freshEntry = freshSnapshot.entries.firstOrNull { it.id == prepared.entry.id }
            ?: throw IllegalStateException("Official release is no longer published")
        OfficialBetaUpdater.requireSameRelease(prepared.entry, freshEntry)
        OfficialBetaUpdater.requireStaged(appContext, prepared)
        OfficialBetaUpdater.requireArchive(appContext, prepared.file, freshEntry)
        OfficialBetaUpdater.requireTarget(appContext, freshEntry)
        OfficialReleaseMetadata.requireCurrent(freshSnapshot)
        // Stops here if the coroutine was cancelled during the checks, so nothing is built or
        // launched.
        currentCoroutineContext().ensureActive()
        val installIntent = buildDirectApkInstallIntent(appContext, prepared.file)
        if (launchPrompt && SyveroAppVisibility.isForeground()) {
            withContext(Dispatchers.Main) {
                // The Boolean result is ignored.
                launchInstallOrUnknownSourcesSettings(context, installIntent)
            }
        }
        installIntent
    }
}
