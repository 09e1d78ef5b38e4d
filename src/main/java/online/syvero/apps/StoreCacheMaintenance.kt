package online.syvero.apps

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * The app cache is the image cache folder (store_media_v4, SyveroImageCache) plus the APK store
 * and cache/updates (SyveroDownloadEngine). APK files are only cleared through
 * SyveroDownloadEngine.clearInactiveCache, which refuses while a download runs.
 */

fun Long.fmtBytes(): String = SyveroFormat.formatBytes(this, false)

private fun mediaFiles(context: Context): List<File> =
    File(context.applicationContext.filesDir, "store_media_v4").listFiles()
        ?.filter { it.isFile && !Files.isSymbolicLink(it.toPath()) }
        ?: emptyList()

fun measureCacheBytes(context: Context): Long =
    mediaFiles(context).sumOf { it.length() } + SyveroDownloadEngine.cacheSizeBytes(context)

fun clearCacheDir(context: Context) {
    context.clearTransientMediaCache()
    SyveroDownloadEngine.clearInactiveCache(context)
}

/** Deletes the cached image files; returns how many were deleted and the bytes they held. */
fun Context.clearTransientMediaCache(): Pair<Int, Long> {
    var count = 0
    var bytes = 0L
    for (file in mediaFiles(this)) {
        val size = file.length()
        if (file.delete()) {
            count++
            bytes += size
        }
    }
    return count to bytes
}

/** Clears the staged and partial APK files, then shows the remaining size in [state]. */
suspend fun clearStagingCache(context: Context, lang: UiLang, state: MutableLongState) {
    val removed = withContext(Dispatchers.IO) { SyveroDownloadEngine.clearInactiveCache(context) }
    state.longValue = withContext(Dispatchers.IO) { SyveroDownloadEngine.cacheSizeBytes(context) }
    Toast.makeText(
        context,
        tr(
            lang,
            "${SyveroFormat.formatInt(removed, true)} فایل موقت پاک شد",
            "Cleared $removed staged file(s)",
            "Очищено файлов: $removed",
            "تم حذف $removed ملف مؤقت",
            "$removed geçici dosya silindi",
        ),
        Toast.LENGTH_SHORT,
    ).show()
}
