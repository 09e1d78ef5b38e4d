/*
 * Loads remote images through three tiers: an in-memory LRU of decoded bitmaps, one file per URL
 * in app storage, and an HTTPS download. Every URL is first passed through
 * SyveroDirectoryV2.permittedAssetImageUrl, and its result is used for the keys, the file name and
 * the fetch. Memory entries are keyed by URL hash plus target size, so one image at two sizes
 * takes two entries, while the disk file holds the raw bytes once per URL. load checks memory on
 * the caller's thread, then does disk, network and decoding on the IO dispatcher, and only decoded
 * bitmaps reach memory.
 */
package online.syvero.apps

import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** کش RAM + دیسک برای تصاویر برنامه. */
object SyveroImageCache {
    // یک بودجهٔ رم واحد برای کل اپ (حدود 48MB، اندازه بر حسب کیلوبایت).
    private val ramCache = object : LruCache<String, ImageBitmap>(
        /* maxSize = */ 48 * 1024,
    ) {
        override fun sizeOf(key: String, value: ImageBitmap): Int {
            // Cost is estimated at 4 bytes per pixel and counted in KB, at least 1, to match the
            // 48 * 1024 budget: a 512×512 bitmap costs 1024 units.
            val bytes = value.width * value.height * 4
            return (bytes / 1024).coerceAtLeast(1)
        }
    }

    private fun cacheKey(url: String, maxDimPx: Int): String {
        // The key is the first 16 bytes of the URL's SHA-256 as 32 hex characters, followed by the
        // target size.
        val h = MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray(Charsets.UTF_8))
            .take(16)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return "${h}_$maxDimPx"
    }

    /**
     * A single 4 MiB cap applies both to a download and to a cached file that may be reused.
     */
    private val MAX_IMAGE_BYTES = 4 * 1024 * 1024

    private fun diskFile(context: Context, url: String): File {
        // The file name is the full SHA-256 hex of the URL.
        val dir = File(context.applicationContext.filesDir, "store_media_v4")
        // The directory is created on first use.
        if (!dir.exists()) dir.mkdirs()
        val id = MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return File(dir, "$id.img")
    }

    fun peekMemory(url: String, maxDimPx: Int): ImageBitmap? {
        val safeUrl = SyveroDirectoryV2.permittedAssetImageUrl(url) ?: return null
        return ramCache.get(cacheKey(safeUrl, maxDimPx))
    }

    suspend fun load(
        context: Context,
        url: String,
        maxDimPx: Int,
    ): ImageBitmap? {
        val safeUrl = SyveroDirectoryV2.permittedAssetImageUrl(url) ?: return null
        val key = cacheKey(safeUrl, maxDimPx)
        // Returns a memory hit without switching threads.
        ramCache.get(key)?.let { return it }
        return withContext(Dispatchers.IO) {
            // Checked again after the switch, because another load may have filled the entry in
            // the meantime.
            ramCache.get(key)?.let { return@withContext it }
            val disk = diskFile(context, safeUrl)
            // A symbolic link at the cache path is neither read nor overwritten; the load simply
            // yields null.
            if (Files.isSymbolicLink(disk.toPath())) return@withContext null
            // A cached file is reused only if it is a regular file of 64 bytes up to
            // MAX_IMAGE_BYTES; otherwise the image is downloaded again and the file is
            // overwritten.
            val bytes = if (disk.isFile && disk.length() in 64..MAX_IMAGE_BYTES.toLong()) {
                try {
                    disk.readBytes()
                } catch (_: Exception) {
                    // A read failure becomes an empty array, which ends the load with null below
                    // without trying the network.
                    byteArrayOf()
                }
            } else {
                val fetched = fetchBytes(safeUrl) ?: return@withContext null
                // Written to a file of its own and renamed into place, so no load reads or keeps a
                // half-written image.
                val part = File(disk.parentFile, "${disk.name}.${Thread.currentThread().id}.part")
                try {
                    FileOutputStream(part).use { out ->
                        out.write(fetched)
                        // Forces the written bytes to the storage device before the stream closes.
                        out.fd.sync()
                    }
                    part.renameTo(disk)
                } catch (_: Exception) {
                    // A failed disk write is not fatal; the fetched bytes are still used.
                }
                part.delete()
                fetched
            }
            if (bytes.isEmpty()) return@withContext null
            // A failed decode is not cached in memory, so the next call decodes from disk again.
            decodeSampled(bytes, maxDimPx)?.also { bmp ->
                ramCache.put(key, bmp)
            }
        }
    }

    private fun fetchBytes(safeUrl: String): ByteArray? {
        // Keep the transport constrained: no redirects, no cleartext, no unbounded downloads.
        val url = URL(safeUrl)
        // Only HTTPS requests to one fixed host are made, even for a URL that passed the
        // permission check.
        if (url.protocol != "https" || url.host != "apps.primary.example") return null
        val conn = (url.openConnection() as HttpsURLConnection).apply {
            // With redirects off, any 3xx response fails the HTTP_OK check below.
            instanceFollowRedirects = false
            connectTimeout = 8_000
            readTimeout = 10_000
            useCaches = true
            setRequestProperty("Accept", "image/webp,image/png,image/jpeg")
        }
        return try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            ByteArrayOutputStream().use { output ->
                conn.inputStream.use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Stops as soon as the next chunk would pass the cap, before writing it;
                        // the finally block still disconnects.
                        if (output.size() + read > MAX_IMAGE_BYTES) return null
                        output.write(buffer, 0, read)
                    }
                }
                output.toByteArray()
            }
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    private fun decodeSampled(bytes: ByteArray, targetPx: Int): ImageBitmap? {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // The bounds pass reads only the image header, and non-positive dimensions mean the
            // bytes are not a decodable image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sample = 1
            // Doubles the sample until both sides are at most twice targetPx: for 4000×3000 and
            // targetPx 500, samples 1 and 2 leave the width above 1000, and 4 gives 1000×750, so
            // decoding uses 4.
            while (bounds.outWidth / sample > targetPx * 2 || bounds.outHeight / sample > targetPx * 2) {
                sample *= 2
            }
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            // The second pass allocates pixels at the reduced scale; a null from BitmapFactory is
            // returned as null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)?.asImageBitmap()
        } catch (_: Exception) {
            null
        }
    }
}

@Composable
internal fun rememberRemoteStoreImage(
    context: Context,
    url: String?,
    maxDimPx: Int = 256,
): ImageBitmap? {
    // Keyed on url and size, so a change resets the state to the memory-cache hit for the new key,
    // or null.
    val state = remember(url, maxDimPx) {
        mutableStateOf(url?.let { SyveroImageCache.peekMemory(it, maxDimPx) })
    }
    LaunchedEffect(url, maxDimPx) {
        // Loads only on a memory miss with a usable url; a null or blank url leaves the result
        // null.
        if (state.value == null && !url.isNullOrBlank()) {
            state.value = SyveroImageCache.load(context, url, maxDimPx)
        }
    }
    return state.value
}
