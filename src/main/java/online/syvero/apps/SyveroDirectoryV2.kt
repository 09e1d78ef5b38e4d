/*
 * Loads a catalog of app listings from one HTTPS host, validates it into a SyveroDirectory, and
 * keeps the result in memory and in an app-private file. read is the entry point: it returns the
 * in-memory copy while it is under three minutes old, otherwise tries the v3 endpoint, then v2,
 * and on failure falls back to memory or disk. fetchJsonRaw downloads the body within host and
 * size limits. parseCatalog builds categories and entries and throws on any broken rule, and the
 * permitted*Url helpers filter links before they reach an entry. Every caller shares the memory
 * cache and the fetch timestamp.
 */
package online.syvero.apps

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.nio.file.Files
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object SyveroDirectoryV2 {
    private const val ENDPOINT_V2 = "https://apps.primary.example/catalog/v2/apps.json"
    private const val ENDPOINT_V3 = "https://apps.primary.example/catalog/v3/apps.json"
    /**
     * 180,000 ms is three minutes of elapsedRealtime, which keeps counting through sleep and
     * ignores wall-clock changes.
     */
    private const val FRESH_TTL_MS = 180_000L
    private const val HOST = "apps.primary.example"
    private const val MAX_APPS = 10_000
    /**
     * 8 × 1024 × 1024 = 8,388,608 bytes, the cap for both the downloaded body and the disk file
     * read back.
     */
    private const val MAX_BYTES = 8 * 1024 * 1024

    /**
     * Stays 0 until a network parse succeeds, so a catalog loaded only from disk is never treated
     * as fresh by read.
     */
    @Volatile
    private var lastFetchClockMs = 0L

    @Volatile
    private var memCache: SyveroDirectory? = null

    /**
     * Returns the in-memory catalog with no freshness check and no I/O; null until read or
     * loadDiskCache has stored one.
     */
    fun peekMemory(): SyveroDirectory? = memCache

    private fun persistentCacheFile(context: Context): File {
        val directory = File(context.applicationContext.filesDir, "syvero_catalog_cache")
        if (!directory.exists()) {
            directory.mkdirs()
        }
        return File(directory, "catalog_v3.json")
    }

    fun loadDiskCache(context: Context): SyveroDirectory? {
        // Once any catalog is in memory, later calls return it without touching the file.
        memCache?.let { return it }
        try {
            val file = persistentCacheFile(context)
            // Symbolic links are refused, and files under 32 bytes or over MAX_BYTES are skipped
            // rather than parsed.
            if (file.isFile && !Files.isSymbolicLink(file.toPath())) {
                val length = file.length()
                if (length in 32L..MAX_BYTES.toLong()) {
                    // Minimum schema 2 because the file holds whichever v2 or v3 body was last
                    // saved, despite its name.
                    return parseCatalog(JSONObject(file.readText(Charsets.UTF_8)), 2)
                        .also { memCache = it }
                }
            }
        } catch (e: Exception) {
        }
        // Any read, parse or validation error also ends here as null instead of an exception.
        return null
    }

    private fun saveDiskCache(context: Context?, rawJson: String) {
        if (context == null) return
        try {
            val target = persistentCacheFile(context)
            // Written to a temporary file first so a partial write never replaces the cache.
            val temp = File(target.parentFile, "catalog_v3.tmp")
            FileOutputStream(temp).use { stream ->
                stream.write(rawJson.toByteArray(Charsets.UTF_8))
                // Syncing before the rename makes sure the renamed file holds the full body.
                stream.fd.sync()
            }
            // The rename result is unchecked and exceptions are swallowed, so a failed save keeps
            // the old cache and the caller still gets its catalog.
            temp.renameTo(target)
        } catch (e: Exception) {
        }
    }

    fun read(context: Context? = null, forceRefresh: Boolean = false): SyveroDirectory {
        val now = SystemClock.elapsedRealtime()
        // The snapshot lets the fallbacks return what was in memory when the call began. Example:
        // a last fetch at 1,000,000 ms and now at 1,150,000 ms gives 150,000 < 180,000, so the
        // cache returns with no network call.
        val cached = memCache
        if (!forceRefresh && cached != null && lastFetchClockMs > 0L &&
            now - lastFetchClockMs < FRESH_TTL_MS
        ) {
            return cached
        }
        try {
            // A 404 makes fetchJsonRaw return null, so let is skipped and control reaches the v2
            // attempt, as it also does when the fetch or parse throws.
            fetchJsonRaw(ENDPOINT_V3)?.let { raw ->
                val directory = parseCatalog(JSONObject(raw), 3)
                memCache = directory
                lastFetchClockMs = SystemClock.elapsedRealtime()
                // The body is saved only after parseCatalog succeeded, so the disk never holds a
                // body that failed validation.
                saveDiskCache(context, raw)
                return directory
            }
        } catch (e: Exception) {
            // Fall through to the v2 catalog.
        }
        try {
            fetchJsonRaw(ENDPOINT_V2)?.let { raw ->
                val directory = parseCatalog(JSONObject(raw), 2)
                memCache = directory
                lastFetchClockMs = SystemClock.elapsedRealtime()
                saveDiskCache(context, raw)
                return directory
            }
        } catch (e: Exception) {
            // When v2 also throws, the order is memory, then disk, and only then the v2 exception;
            // the v3 error is discarded.
            if (cached != null) return cached
            if (context != null) {
                loadDiskCache(context)?.let { return it }
            }
            throw e
        }
        // This is reached when v2 answered 404, with the same fallbacks ending in
        // IllegalStateException.
        if (cached != null) return cached
        if (context != null) {
            loadDiskCache(context)?.let { return it }
        }
        throw IllegalStateException("Catalog unavailable")
    }

    private fun fetchJsonRaw(endpoint: String): String? {
        val url = URL(endpoint)
        // Anything other than https on the catalog host throws IllegalArgumentException before a
        // connection opens.
        require(url.protocol == "https" && url.host == HOST)
        val connection = (url.openConnection() as HttpsURLConnection).apply {
            // Redirects are not followed, so a 3xx answer fails the HTTP_OK check instead of
            // leading to another host.
            instanceFollowRedirects = false
            connectTimeout = 8_000
            readTimeout = 15_000
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Encoding", "gzip, identity")
        }
        try {
            val responseCode = connection.responseCode
            if (responseCode == 404) return null
            require(responseCode == HttpsURLConnection.HTTP_OK) { "HTTP $responseCode from $endpoint" }
            val input: InputStream =
                if ("gzip".equals(connection.contentEncoding, ignoreCase = true)) {
                    GZIPInputStream(connection.inputStream)
                } else {
                    connection.inputStream
                }
            val output = ByteArrayOutputStream()
            input.use { stream ->
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val count = stream.read(buffer)
                    if (count < 0) break
                    // The check runs before each write: with 8,388,600 bytes buffered, a further
                    // 16-byte read exceeds 8,388,608 and aborts.
                    if (output.size() + count > MAX_BYTES) {
                        throw IllegalArgumentException("Directory too large")
                    }
                    output.write(buffer, 0, count)
                }
            }
            return output.toString(Charsets.UTF_8.name())
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Any broken rule throws and rejects the whole catalog, not just one entry, so read never
     * caches or saves partial data.
     */
    internal fun parseCatalog(data: JSONObject, expectedMinSchema: Int = 2): SyveroDirectory {
        val schemaVersion = data.getInt("schema_version")
        // read passes 3 for the v3 endpoint, so a schema-2 body served there is rejected.
        require(schemaVersion in 2..3 && schemaVersion >= expectedMinSchema)
        val source = data.getString("source")
        require(source == "syvero_android_app_directory" || source == "syvero_apps_catalog_v3")
        val publicationEnabled = data.optBoolean("publication_enabled", false)
        val generatedAt = data.bounded("generated_at", 25)
        // Only the prefix is checked: four digits starting with 20, then two dash-separated pairs
        // of digits.
        require(Regex("^20\\d\\d-\\d\\d-\\d\\d")
            .containsMatchIn(generatedAt))
        // Categories are parsed first because each app's group must name one of their ids.
        val categoriesJson = data.getJSONArray("categories")
        require(categoriesJson.length() in 1..32)
        val categoryIds = HashSet<String>()
        val categories = List(categoriesJson.length()) { index ->
            val item = categoriesJson.getJSONObject(index)
            val id = item.getString("id")
            // HashSet.add returns false for a repeat, so a duplicate id fails the same require as
            // a malformed one.
            require(idPattern.matches(id) && categoryIds.add(id))
            SyveroDirectoryCategory(
                id = id,
                fa = item.bounded("fa", 90),
                en = item.bounded("en", 90)
            )
        }
        val appsJson = data.getJSONArray("apps")
        require(appsJson.length() in 1..MAX_APPS)
        val ids = HashSet<String>()
        val apps = List(appsJson.length()) { index ->
            val item = appsJson.getJSONObject(index)
            val id = item.getString("id")
            require(idPattern.matches(id) && ids.add(id))
            val name = item.bounded("name", 120)
            val nameFa = item.bounded("name_fa", 120)
            // An id matching this case-insensitive pattern fails the require and so rejects the
            // whole catalog.
            require(!id.matches(Regex("(?i)^(mir|mir1|mir1vpn)$")))
            val group = item.getString("group")
            require(group in categoryIds)
            val platformsJson = item.getJSONArray("platforms")
            require(platformsJson.length() in 1..3)
            val platforms = List(platformsJson.length()) { pos -> platformsJson.getString(pos) }
            require(platforms.contains("android"))
            val downloadAvailable = item.optBoolean("download_available", false)
            // A name that fails the package pattern becomes null rather than throwing, but a
            // downloadable listing then fails requireNotNull below.
            val packageName = item.optBounded("package_name", 150)
                ?.takeIf { it.matches(OfficialReleaseMetadata.androidPackagePattern) }
            // signer_sha256 wins. If it is missing, too long or not 64 hex digits after
            // lowercasing, expected_signer_sha256 is tried, otherwise the hint is null.
            val signatureHint = item.optBounded("signer_sha256", 64)
                ?.lowercase()
                ?.takeIf { it.matches(hashPattern) }
                ?: item.optBounded("expected_signer_sha256", 64)
                    ?.lowercase()
                    ?.takeIf { it.matches(hashPattern) }
            // For ids listed in OfficialReleaseMetadata.PACKAGES, the package must match and
            // debuggable must not be true.
            if (downloadAvailable) {
                require(publicationEnabled)
                requireNotNull(packageName) { "Downloadable listing missing package_name" }
                val expectedPackage = OfficialReleaseMetadata.PACKAGES[id]
                if (expectedPackage != null) {
                    require(packageName == expectedPackage)
                }
                val sha256 = item.bounded("apk_sha256", 64)
                require(sha256.matches(hashPattern))
                // The URL must equal the one built from id and hash exactly, so an id of notes
                // gives /downloads/notes/<apk_sha256>.apk.
                require(
                    item.getString("download_url") ==
                        "https://apps.primary.example/downloads/$id/$sha256.apk"
                )
                require(item.getLong("version_code") > 0L)
                if (expectedPackage != null) {
                    require(!item.optBoolean("debuggable", false))
                }
            }
            val websiteUrl = permittedProductUrl(
                item.optBounded("website_url", 300)
            )
            val iconUrl = permittedAssetImageUrl(
                item.optBounded("icon_url", 300)
            )
            // Only the first 8 screenshots are examined before invalid ones are dropped, so a
            // valid ninth is never used. Tags and permission lines below follow the same
            // take-then-filter order.
            val screenshotUrls = item.takeIf { it.has("screenshots") && !it.isNull("screenshots") }
                ?.getJSONArray("screenshots")
                ?.let { values ->
                    List(minOf(values.length(), 8)) {
                        permittedAssetImageUrl(values.optString(it))
                    }.filterNotNull()
                } ?: emptyList()
            val tags = item.takeIf { it.has("tags") && !it.isNull("tags") }
                ?.getJSONArray("tags")
                ?.let { values ->
                    List(minOf(values.length(), 8)) { tagIndex ->
                        values.optString(tagIndex).trim()
                    }.filter { it.isNotEmpty() && it.length <= 40 }
                } ?: emptyList()
            val permissionsFa = item.takeIf { it.has("permissions_fa") && !it.isNull("permissions_fa") }
                ?.getJSONArray("permissions_fa")
                ?.let { values ->
                    List(minOf(values.length(), 16)) { permissionIndex ->
                        values.optString(permissionIndex).trim()
                    }.filter { it.isNotEmpty() && it.length <= 160 }
                } ?: emptyList()
            // editors_choice and publisher_verified default to first_party, and featured defaults
            // true only for the ids store and manor.
            val firstParty = item.optBoolean("first_party", true)
            val featured =
                item.optBoolean("featured", id == "store" || id == "manor")
            val editorsChoice = item.optBoolean("editors_choice", firstParty)
            // symbol falls back to the first two letters of name, uppercased ("syvero" becomes
            // "VA"). minSdk defaults to 26 and is clamped to 21..36, so 40 becomes 36.
            SyveroDirectoryEntry(
                id = id,
                nameFa = nameFa,
                name = name,
                descriptionFa = item.bounded("description_fa", 1000),
                descriptionEn = item.bounded("description_en", 1000),
                group = group,
                platforms = platforms,
                kind = item.bounded("kind", 35),
                symbol = item.optBounded("symbol", 4) ?: name.take(2).uppercase(),
                officialUrl = websiteUrl,
                atlasStatus = item.optBounded("atlas_status", 35)
                    ?: item.optBounded("publication_status", 35)
                    ?: "published",
                packageName = packageName,
                expectedSignerSha256 = signatureHint,
                publisherFa = item.optBounded("publisher_fa", 90)
                    ?: if (firstParty) "ناشر اصلی" else "ناشر تأییدشده",
                publisherEn = item.optBounded("publisher_en", 90)
                    ?: if (firstParty) "Primary Publisher" else "Verified Publisher",
                publisherVerified = item.optBoolean("publisher_verified", firstParty),
                firstParty = firstParty,
                iconUrl = iconUrl,
                screenshotUrls = screenshotUrls,
                versionName = item.optBounded("version_name", 80)
                    ?: item.optBounded("candidate_version", 80),
                sizeBytes = item.optLong("size_bytes").takeIf {
                    // optLong gives 0 for a missing key and the isNull check catches an explicit
                    // null, so both leave sizeBytes null.
                    !item.isNull("size_bytes") && it > 0L
                },
                minSdk = item.optInt("min_sdk", 26).coerceIn(21, 36),
                updatedAt = item.optBounded("updated_at", 25),
                featured = featured,
                editorsChoice = editorsChoice,
                tags = tags,
                permissionsFa = permissionsFa
            )
        }
        return SyveroDirectory(schemaVersion, generatedAt, categories, apps)
    }

    private val idPattern = Regex("^[a-z0-9-]{2,80}$")
    private val hashPattern = Regex("^[0-9a-f]{64}$")
    /**
     * Each entry allows itself and any subdomain of it.
     */
    private val permittedHosts = listOf(
        "primary.example",
        "partner-one.example",
        "partner-two.example",
        "partner-three.example",
        "partner-four.example"
    )

    fun permittedProductUrl(value: String?): String? {
        if (value.isNullOrBlank()) return null
        val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return null
        val host = uri.host ?: return null
        if (uri.scheme != "https" || uri.userInfo != null) return null
        // The dot before the suffix lets shop.partner-one.example pass while xpartner-one.example
        // is refused. Port and path are not checked, and the original string is returned.
        return value.takeIf { permittedHosts.any { allowed -> host == allowed || host.endsWith(".$allowed") } }
    }

    fun permittedAssetImageUrl(value: String?): String? {
        if (value.isNullOrBlank()) return null
        val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return null
        val path = uri.path ?: return null
        // Images must come from the catalog host itself on the default port, with no credentials,
        // no query and no .. in the path.
        if (uri.scheme != "https" || uri.host != HOST || uri.port != -1) return null
        if (uri.userInfo != null || uri.query != null || path.contains("..")) return null
        if (!path.startsWith("/assets/")) return null
        // The extension match is case-sensitive, so .PNG or .jpeg is refused.
        if (
            !path.endsWith(".png") &&
            !path.endsWith(".webp") &&
            !path.endsWith(".jpg")
        ) {
            return null
        }
        return value
    }

    /**
     * A missing key throws from getString, and blank or over-long text fails require; length is
     * measured before any trimming.
     */
    private fun JSONObject.bounded(key: String, maximumLength: Int): String {
        val text = getString(key)
        require(text.isNotBlank() && text.length <= maximumLength)
        return text
    }

    /**
     * Missing, null, blank or over-long values become null instead of throwing, so a bad optional
     * field is dropped silently.
     */
    private fun JSONObject.optBounded(key: String, maximumLength: Int): String? {
        if (!has(key) || isNull(key)) return null
        return optString(key, "").trim()
            .takeIf { it.isNotEmpty() && it.length <= maximumLength }
    }
}
