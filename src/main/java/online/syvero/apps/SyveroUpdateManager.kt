/*
 * Fetches a JSON update registry over HTTPS, checks it against the Android entries from
 * SyveroDirectoryV2, downloads a listed APK into the cache while hashing it, and passes the
 * checked file to the platform installer. readUpdateRegistry builds a SyveroUpdateSnapshot of
 * SyveroUpdateEntry values. prepareVerifiedUpgrade takes one entry and returns the staged File,
 * and launchUserConfirmedInstaller re-checks that file and entry before opening the install
 * screen. Both network paths go through strictHttps and connection, while signer, packageInfoFlags
 * and compatibleVersionCode pick the PackageManager calls for the running API level. A failed
 * check throws from require, check or requireNotNull rather than returning a status.
 */
package online.syvero.apps

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

object SyveroUpdateManager {
    /**
     * strictHttps accepts this host and no other.
     */
    private const val HOST = "apps.example"
    private const val REGISTRY = "https://$HOST/updates/v2/index.json"
    private const val DEBUG_CERT_SHA256 = "527a05705332adcb7ef64703a3ec553a947903d80649ddc215c4a0f0f18e8e9e"
    /**
     * Caps the registry body at 65,536 bytes.
     */
    private const val MAX_INDEX_BYTES = 64 * 1024
    /**
     * Upper bound both for a registry entry's size_bytes and for the bytes copied during download.
     */
    private const val MAX_APK_BYTES = 200_000_000L

    internal fun strictHttps(urlString: String, isApk: Boolean): URL {
        val url = URL(urlString)
        require(url.protocol == "https")
        require(url.host == HOST)
        require(url.port == -1)
        require(url.userInfo == null && url.query == null && url.ref == null)
        // The id segment is 2–80 lowercase letters, digits or hyphens and the file name is 1–100
        // characters before ".apk". The dot in that character class would let "a..b.apk" through,
        // so ".." is rejected separately.
        if (isApk) require(url.path.matches(Regex("^/releases/apk/[a-z0-9-]{2,80}/[a-zA-Z0-9._-]{1,100}\\.apk$")) && !url.path.contains(".."))
        else require(url.toString() == REGISTRY)
        return url
    }

    /**
     * With redirects off, a 3xx reply keeps its own status code and fails each caller's HTTP_OK
     * check instead of being followed. The read timeout applies to each read, not to the whole
     * transfer.
     */
    internal fun connection(url: URL): HttpsURLConnection {
        val connection = url.openConnection() as HttpsURLConnection
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 8_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Accept", "application/json, application/octet-stream")
        connection.setRequestProperty("Cache-Control", "no-store")
        connection.setRequestProperty("User-Agent", "SyveroAppsAndroid/0.2.5")
        return connection
    }

    /**
     * Makes a blocking network call with no withContext, unlike the two suspend functions, so the
     * caller chooses the thread.
     */
    fun readUpdateRegistry(): SyveroUpdateSnapshot {
        // Maps id to name for every directory entry listing "android". The registry must list
        // exactly this id set, and it must include "store".
        val android = SyveroDirectoryV2.read().entries.filter { "android" in it.platforms }.associate { it.id to it.name }
        require("store" in android)
        val connection = connection(strictHttps(REGISTRY, false))
        try {
            require(connection.responseCode == HttpsURLConnection.HTTP_OK) { "Update registry unavailable" }
            val bytes = ByteArrayOutputStream()
            // The size check runs before each write, so no more than MAX_INDEX_BYTES are ever
            // buffered and a longer body fails mid-stream.
            connection.inputStream.use { input -> val buffer = ByteArray(4096); while (true) { val read = input.read(buffer); if (read < 0) break; require(bytes.size() + read <= MAX_INDEX_BYTES) { "Oversized registry" }; bytes.write(buffer, 0, read) } }
            val root = JSONObject(bytes.toString("UTF-8"))
            require(root.getInt("schema_version") == 2)
            require(root.getString("source") == "syvero_apps_update_registry")
            val generatedAt = root.getString("generated_at")
            require(generatedAt.matches(Regex("^20\\d{2}-\\d{2}-\\d{2}$")))
            // Rejects a registry that enables auto install.
            require(!root.getBoolean("auto_install_enabled"))
            val enabled = root.getBoolean("publication_enabled")
            val list = root.getJSONArray("entries")
            // The equal count, the duplicate check through ids.add and the final set comparison
            // together force a one-to-one match. With directory {store, notes}, the registry
            // [store, store] passes the count but fails on the second add.
            require(list.length() == android.size)
            val ids = mutableSetOf<String>()
            val entries = buildList {
                for (index in 0 until list.length()) {
                    val entry = list.getJSONObject(index)
                    val id = entry.getString("id")
                    require(id in android && ids.add(id))
                    require(entry.getString("name") == android[id])
                    val available = entry.getBoolean("release_available")
                    val packageName = entry.optStringOrNull("package_name")
                    val versionCode = entry.optLongOrNull("version_code")
                    val versionName = entry.optStringOrNull("version_name")
                    val url = entry.optStringOrNull("apk_url")
                    // Lowercasing lets uppercase hex in the registry match the lowercase digests
                    // computed later.
                    val apkHash = entry.optStringOrNull("apk_sha256")?.lowercase()
                    val signer = entry.optStringOrNull("signer_sha256")?.lowercase()
                    val size = entry.optLongOrNull("size_bytes")
                    // An available release needs every release field, and it is allowed only when
                    // publication_enabled is true.
                    if (available) {
                        require(enabled)
                        require(packageName != null && packageName.matches(Regex("^[a-zA-Z][a-zA-Z0-9_.]{4,150}$")))
                        // The store entry must name this app's own package.
                        require(id != "store" || packageName == "online.syvero.apps")
                        require(versionCode != null && versionCode > 0)
                        require(versionName != null && versionName.length in 1..48)
                        require(url != null)
                        // Beyond strictHttps, the path must sit under this entry's id folder, so
                        // an entry cannot point at another id's APKs.
                        require(strictHttps(url, true).path.startsWith("/releases/apk/$id/"))
                        require(apkHash != null && apkHash.matches(Regex("^[0-9a-f]{64}$")))
                        require(signer != null && signer.matches(Regex("^[0-9a-f]{64}$")))
                        require(signer != DEBUG_CERT_SHA256)
                        // Accepts 100,000 to 200,000,000 bytes.
                        require(size != null && size in 100_000..MAX_APK_BYTES)
                    } else require(versionCode == null && versionName == null && url == null && apkHash == null && signer == null && size == null && (id == "store" || packageName == null))
                    add(SyveroUpdateEntry(id, android.getValue(id), packageName, available, versionCode, versionName, url, apkHash, signer, size))
                }
            }
            require(ids == android.keys)
            return SyveroUpdateSnapshot(generatedAt, enabled, entries)
        } finally { connection.disconnect() }
    }

    /**
     * The "and 0xff" turns a byte such as -1 into 255, so it prints as "ff" rather than
     * "ffffffff". The result is always 64 lowercase hex characters.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Hashes the single signing certificate. On P and later this reads signingInfo, which is only
     * filled in when the PackageInfo was fetched with packageInfoFlags. An APK with several
     * signers is rejected.
     */
    internal fun signer(info: PackageInfo): String {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") info.signatures
        checkNotNull(signatures) { "Unsigned app" }
        require(signatures.size == 1) { "Multiple or missing signers" }
        return sha256(signatures.single().toByteArray())
    }

    internal fun packageInfoFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    /**
     * On P and later, longVersionCode includes the high major bits. Older releases only have the
     * int code, widened here.
     */
    fun compatibleVersionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()

    /**
     * Runs on the IO dispatcher and checks in order: a non-debuggable build, a current directory
     * entry, a matching installed signer and a newer version. Only then does it download.
     */
    suspend fun prepareVerifiedUpgrade(context: Context, entry: SyveroUpdateEntry): File = withContext(Dispatchers.IO) {
        UpdateStagingIntegrity.requireNonDebuggable(context.applicationInfo.flags, ApplicationInfo.FLAG_DEBUGGABLE)
        require(entry.releaseAvailable)
        val current = SyveroDirectoryV2.read().entries.any { it.id == entry.id && it.name == entry.name && "android" in it.platforms }
        require(current)
        val packageName = requireNotNull(entry.packageName)
        require(entry.id != "store" || packageName == context.packageName)
        // getPackageInfo throws NameNotFoundException when the package is not installed, so only
        // installed apps can be upgraded.
        val installed = context.packageManager.getPackageInfo(packageName, packageInfoFlags())
        val installedSigner = signer(installed)
        require(installedSigner != DEBUG_CERT_SHA256) {
            "A debug build cannot upgrade to a production release; fresh signed install is needed."
        }
        require(installedSigner == entry.signerSha256) { "Signer mismatch" }
        // Needs a strictly higher code: installed 41 with entry 42 passes, but 42 against 42
        // fails.
        require(entry.versionCode!! > compatibleVersionCode(installed)) { "Not a newer version" }
        val url = strictHttps(requireNotNull(entry.apkUrl), true)
        val expectedHash = requireNotNull(entry.apkSha256)
        val expectedSize = requireNotNull(entry.sizeBytes)
        val directory = File(context.cacheDir, "updates").apply { require(exists() || mkdirs()) }
        // Produces names like "notes-42.apk", the same name launchUserConfirmedInstaller passes to
        // requireValid.
        val destination = File(directory, "${entry.id}-${entry.versionCode}.apk")
        // Removes any earlier file of the same name before writing.
        if (destination.exists()) destination.delete()
        val connection = connection(url)
        try {
            require(connection.responseCode == HttpsURLConnection.HTTP_OK)
            val digest = MessageDigest.getInstance("SHA-256")
            var copied = 0L
            destination.outputStream().use { output ->
                connection.inputStream.use { input -> val buffer = ByteArray(8192); while (true) { val read = input.read(buffer); if (read < 0) break; copied += read; require(copied <= expectedSize && copied <= MAX_APK_BYTES); output.write(buffer, 0, read); digest.update(buffer, 0, read) } }
                // Forces the bytes to storage before PackageManager parses the file.
                output.fd.sync()
            }
            // A stream shorter than expected fails here.
            require(copied == expectedSize)
            require(digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) } == expectedHash) { "APK hash mismatch" }
            // Uses the same flags so that signer() finds signatures on the parsed archive.
            val apk = checkNotNull(context.packageManager.getPackageArchiveInfo(destination.absolutePath, packageInfoFlags())) { "APK package not readable" }
            require(apk.packageName == packageName)
            require(compatibleVersionCode(apk) == entry.versionCode)
            require(signer(apk) == installedSigner) { "Downloaded APK signer mismatch" }
            destination
        } catch (error: Exception) { destination.delete(); throw error } finally { connection.disconnect() }
    }

    // This starts only the platform install confirmation.
    suspend fun launchUserConfirmedInstaller(context: Context, apk: File, entry: SyveroUpdateEntry) {
        // Repeats the checks because the file stays in the cache between the two calls, and the
        // installed app or the file may change in that time.
        withContext(Dispatchers.IO) {
            UpdateStagingIntegrity.requireNonDebuggable(context.applicationInfo.flags, ApplicationInfo.FLAG_DEBUGGABLE)
            require(entry.releaseAvailable) { "Release not approved" }
            // Uses the same pattern as the id segment in strictHttps, since the id is part of the
            // staged file name.
            require(entry.id.matches(Regex("^[a-z0-9-]{2,80}$")))
            val packageName = requireNotNull(entry.packageName)
            require(entry.id != "store" || packageName == context.packageName)
            val version = requireNotNull(entry.versionCode)
            val size = requireNotNull(entry.sizeBytes)
            val hash = requireNotNull(entry.apkSha256)
            val signer = requireNotNull(entry.signerSha256)
            require(signer.matches(Regex("^[0-9a-f]{64}$")) && signer != DEBUG_CERT_SHA256)
            require(strictHttps(requireNotNull(entry.apkUrl), true).path.startsWith("/releases/apk/${entry.id}/"))
            // Passes the expected directory, file name, size and hash of the staged file.
            UpdateStagingIntegrity.requireValid(apk, File(context.cacheDir, "updates"), "${entry.id}-$version.apk", size, hash)
            val installed = context.packageManager.getPackageInfo(packageName, packageInfoFlags())
            val installedSigner = signer(installed)
            require(installedSigner != DEBUG_CERT_SHA256 && installedSigner == signer) {
                "Installed signer changed since verification"
            }
            require(version > compatibleVersionCode(installed)) { "Update is no longer newer" }
            val staged = checkNotNull(context.packageManager.getPackageArchiveInfo(apk.absolutePath, packageInfoFlags())) { "Staged APK no longer readable" }
            require(staged.packageName == packageName)
            require(compatibleVersionCode(staged) == version)
            require(signer(staged) == installedSigner) { "Staged APK signer changed" }
        }
        // Starts the activity on the main thread. getUriForFile throws IllegalArgumentException
        // unless the "<package>.updatefiles" authority covers the file's directory. The read grant
        // lets the installer open the content URI, and NEW_TASK allows a non-Activity context.
        withContext(Dispatchers.Main) {
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.updatefiles", apk)
            context.startActivity(Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            })
        }
    }

    /**
     * Opens the per-app "install unknown apps" setting, an action that exists from API 26.
     */
    fun openUnknownSourcesSettings(context: Context) = context.startActivity(
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )

    fun localName(id: String): String = id

    /**
     * Treats a missing key and an explicit JSON null the same way, so both give null.
     */
    private fun JSONObject.optStringOrNull(name: String): String? =
        if (!has(name) || isNull(name)) null else getString(name)
    private fun JSONObject.optLongOrNull(name: String): Long? =
        if (!has(name) || isNull(name)) null else getLong(name)
}
