/*
 * Opens the system installer on a prepared APK via a FileProvider URI and records the hand-off in
 * a shared flag.
 */
package online.syvero.apps

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive

internal suspend fun handOffToInstaller(
    context: Context,
    prepared: PreparedOfficialInstall,
    handedToInstaller: Ref.BooleanRef,
) {
    coroutineContext.ensureActive()

    val apkUri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.updatefiles",
        prepared.file,
    )
    val install = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(apkUri, "application/vnd.android.package-archive")
        // The read grant lets the installer open the content URI.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(install)
    // Set only after startActivity returns, so a failed launch leaves it false.
    handedToInstaller.element = true
}
