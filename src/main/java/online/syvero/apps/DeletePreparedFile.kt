/*
 * Deletes a prepared install's staged file through the updater's owned-file deletion.
 */
package online.syvero.apps

import android.content.Context

internal fun deletePreparedFile(context: Context, prepared: PreparedOfficialInstall) {
    OfficialBetaUpdater.deleteOwnedFile(context, prepared.file)
}
