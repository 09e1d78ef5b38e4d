/*
 * Clears cached files on the IO dispatcher, stores the freed byte count in the shared Compose
 * state, and shows a short toast, localized by language, with the number of deleted files.
 */
package online.syvero.apps

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableLongState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun Context.clearCacheAndNotify(lang: UiLang, cacheBytes: MutableLongState) {
    val (deleted, freedBytes) = withContext(Dispatchers.IO) {
        clearTransientMediaCache()
    }
    // This runs after withContext returns, so the state is written back on the caller's
    // dispatcher.
    cacheBytes.longValue = freedBytes
    Toast.makeText(
        this,
        tr(
            lang,
            "${SyveroFormat.formatInt(deleted, true)} فایل موقت پاک شد",
            "Cleared $deleted cached file(s)",
            "Очищено файлов: $deleted",
        ),
        Toast.LENGTH_SHORT,
    ).show()
}
