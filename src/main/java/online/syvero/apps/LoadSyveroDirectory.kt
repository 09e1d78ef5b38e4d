/*
 * Runs SyveroDirectoryV2.read on the IO dispatcher and passes force through unchanged.
 */
package online.syvero.apps

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSyveroDirectory(context: Context, force: Boolean): SyveroDirectory {
    return withContext(Dispatchers.IO) {
        SyveroDirectoryV2.read(context, force)
    }
}
