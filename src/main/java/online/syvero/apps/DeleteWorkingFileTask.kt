/*
 * Hands the file held in a shared reference to OfficialBetaUpdater for deletion, reading the
 * reference when run rather than when built.
 */
package online.syvero.apps

import android.content.Context
import java.io.File
import kotlin.jvm.internal.Ref

internal class DeleteWorkingFileTask(
    private val context: Context,
    private val workingFile: Ref.ObjectRef<File?>,
) {
    fun run() {
        OfficialBetaUpdater.deleteOwnedFile(context, workingFile.element)
    }
}
