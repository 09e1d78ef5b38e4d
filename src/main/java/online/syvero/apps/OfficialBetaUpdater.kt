/*
 * Checks a signed release feed, keeps the newest verified snapshot in memory and on disk, and uses
 * it to judge installed apps by package name and signing-certificate digest. It also downloads,
 * verifies and hands APKs to the system installer. check() tries the manifests newest first,
 * verifies the bytes, persists them and updates cachedSnapshot and lastFeedCheckClockMs under
 * cacheLock; it also refreshes dynamicPins for non-core ids. latestKnownEntry, prepareResumable
 * and launch all read cachedSnapshot, so check() or loadDiskSnapshot must run first.
 * prepareResumable downloads to a part file, hashes it, renames it into a per-version cache and
 * runs the staging and archive checks; launch repeats them against the current feed entry before
 * starting the installer.
 */
package online.syvero.apps

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.SystemClock
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.nio.file.Files
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * A process-wide singleton, so the cache, the pins and the check timestamp are shared by every
 * caller in the app.
 */
object OfficialBetaUpdater {
    internal const val MANIFEST_V5 = "https://apps.vendor.example/updates/v5/official.json"
    internal const val MANIFEST_V4 = "https://apps.vendor.example/updates/v4/official.json"
    internal const val MANIFEST_V3 = "https://apps.vendor.example/updates/v3/official.json"
    /**
     * Three minutes, or 180,000 ms; check() reuses the cache only while now minus
     * lastFeedCheckClockMs is within 0..180000, so a wall clock moved backwards (negative
     * difference) forces a refetch.
     */
    internal const val FEED_TTL_MS = 3 * 60_000L
    @Volatile
    internal var cachedSnapshot: OfficialReleaseSnapshot? = null
    /**
     * Wall-clock millis of the last completed check; it stays 0 after loadDiskSnapshot, so the
     * first check() after a restart still goes to the network.
     */
    @Volatile
    internal var lastFeedCheckClockMs: Long = 0L
    /**
     * Only https, the main host optionally prefixed by one of four mirror labels, a 2-80 character
     * lowercase segment and a 64-hex-digit name ending in .apk; connection() refuses any other
     * non-manifest URL.
     */
    private val downloadPattern = Regex("^https://((ru-dl|ir-dl|eu-dl|cdn)\\.)?apps\\.vendor\\.example/downloads/[a-z0-9-]{2,80}/[0-9a-f]{64}\\.apk$")
    /**
     * Matches names built by completedFileFor: id, 32 hex digits of the APK hash and a positive
     * version code without a leading zero.
     */
    private val stagedPattern = Regex("^official-[a-z0-9-]{2,80}-[0-9a-f]{32}-[1-9][0-9]*\\.apk$")
    /**
     * Names of the one-shot temporary files that prepareResumable creates from the current time in
     * millis.
     */
    private val pendingPattern = Regex("^official-pending-[0-9]+\\.part$")
    /**
     * Matches names built by resumeFileFor: id, positive version code and 16 hex digits of the APK
     * hash.
     */
    private val resumePattern = Regex("^official-resume-[a-z0-9-]{2,80}-[1-9][0-9]*-[0-9a-f]{16}\\.part$")
    /**
     * Makes the read-compare-write of cachedSnapshot and lastFeedCheckClockMs atomic between
     * check() and loadDiskSnapshot.
     */
    internal val cacheLock = Any()
    /**
     * Identity pins for ids outside PACKAGES; a later write for the same id replaces the earlier
     * one, whether it comes from the catalog or the feed.
     */
    private val dynamicPins = ConcurrentHashMap<String, DynamicIdentityPin>()
    fun currentCachedSnapshot(): OfficialReleaseSnapshot? = cachedSnapshot
    /**
     * mkdirs failure is not checked here; a later read or write of the file then fails inside the
     * callers' catch blocks.
     */
    internal fun persistentFeedFile(context: Context): File {
        val dir = File(context.applicationContext.filesDir, "syvero_catalog_cache").apply {
            if (!exists()) mkdirs()
        }
        return File(dir, "official_feed_v5.json")
    }
    /**
     * Returns the in-memory snapshot when there is one; the disk copy is read only if it is a
     * regular non-symlink file of 64..MAX_ENVELOPE_BYTES bytes. Every exception, including a
     * failed verify, yields null.
     */
    fun loadDiskSnapshot(context: Context): OfficialReleaseSnapshot? {
        cachedSnapshot?.let { return it }
        return try {
            val file = persistentFeedFile(context)
            if (!file.isFile || Files.isSymbolicLink(file.toPath()) || file.length() !in 64..OfficialReleaseMetadata.MAX_ENVELOPE_BYTES) {
                null
            } else {
                val parsed = OfficialReleaseMetadata.verify(file.readBytes())
                syncDynamicPinsFromFeed(parsed)
                synchronized(cacheLock) {
                    // Keeps the higher feed sequence, and an equal one replaces the cache. The
                    // result is whatever ends up cached, which may be a snapshot check() stored
                    // concurrently.
                    if (cachedSnapshot == null || parsed.sequence >= cachedSnapshot!!.sequence) {
                        cachedSnapshot = parsed
                    }
                    cachedSnapshot
                }
            }
        } catch (_: Exception) { null }
    }
    /**
     * Pins only non-core ids whose package name is present, matches the Android package pattern
     * and does not reuse a core package name, so a catalog product cannot claim a core app's
     * identity.
     */
    fun registerCatalogIdentities(products: List<StoreProduct>) {
        products.forEach { product ->
            if (!OfficialReleaseMetadata.PACKAGES.containsKey(product.id) &&
                product.packageName != null &&
                OfficialReleaseMetadata.androidPackagePattern.matches(product.packageName) &&
                product.packageName !in OfficialReleaseMetadata.PACKAGES.values
            ) {
                dynamicPins[product.id] = DynamicIdentityPin(product.packageName, product.expectedSignerSha256)
            }
        }
    }
    /**
     * Feed entries overwrite catalog pins for the same non-core id; core ids are never placed in
     * dynamicPins.
     */
    internal fun syncDynamicPinsFromFeed(snapshot: OfficialReleaseSnapshot) {
        snapshot.entries.forEach { entry ->
            if (!OfficialReleaseMetadata.PACKAGES.containsKey(entry.id)) {
                dynamicPins[entry.id] = DynamicIdentityPin(entry.packageName, entry.signerSha256)
            }
        }
    }
    /**
     * API 28+ asks for signing certificates; older releases fall back to the legacy signatures
     * flag.
     */
    private fun packageFlags(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    }

    /**
     * API 28+ reads the full long version code; older releases widen the int code.
     */
    private fun version(info: PackageInfo): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.longVersionCode
    } else {
        @Suppress("DEPRECATION") info.versionCode.toLong()
    }

    /**
     * Two lowercase hex digits per byte, so 0x0A,0xFF gives "0aff"; Locale.ROOT keeps the digits
     * ASCII on every device locale.
     */
    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(Locale.ROOT,it.toInt() and 255) }

    /**
     * On API 28+ it takes the current APK signers when there are any, else the signing history; it
     * hashes the first certificate's encoded bytes with SHA-256 into 64 hex chars. It throws
     * IllegalArgumentException when no certificate is present.
     */
    internal fun signerOf(info: PackageInfo): String {
        @Suppress("DEPRECATION")
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signing = info.signingInfo
            signing?.apkContentsSigners?.takeIf{it.isNotEmpty()} ?: signing?.signingCertificateHistory
        } else info.signatures
        require(!signatures.isNullOrEmpty()){"Missing installed signer"}
        return hex(java.security.MessageDigest.getInstance("SHA-256").digest(signatures.first().toByteArray()))
    }

    /**
     * True only for that debug side-by-side build; requireStoreCaller then skips its checks for
     * everything except installing.
     */
    private fun isDevSideBySide(context: Context): Boolean =
        context.packageName == "online.syvero.apps.dev" &&
            (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * Extra package names tried after the verified name, in the listed order, for ids whose app
     * may be installed under another name.
     */
    private val packageAliases = mapOf(
        "number" to listOf("online.syvero.number.direct", "online.syvero.number"),
        "voip-office" to listOf("online.syvero.voip.debug", "online.syvero.voip"),
        "syvero-goblins" to listOf("online.syvero.games.goblins", "online.syvero.goblins")
    )

    fun recognizesPackage(id: String): Boolean =
        OfficialReleaseMetadata.PACKAGES.containsKey(id) || dynamicPins.containsKey(id)

    fun verifiedPackageName(id: String): String? =
        OfficialReleaseMetadata.PACKAGES[id] ?: dynamicPins[id]?.packageName

    /**
     * Precedence: the current feed entry's signer wins for non-core ids, and for core ids only
     * when that signer is in APPROVED_CORE_SIGNERS. Otherwise core ids get the fixed digest and
     * others get their dynamic pin, which may be null. An unknown id returns null.
     */
    fun expectedSignerFor(id: String): String? {
        val entry = latestKnownEntry(id)
        if (entry != null && (!OfficialReleaseMetadata.PACKAGES.containsKey(id) || entry.signerSha256 in OfficialReleaseMetadata.APPROVED_CORE_SIGNERS)) {
            return entry.signerSha256
        }
        if (OfficialReleaseMetadata.PACKAGES.containsKey(id)) {
            return "527a05705332adcb7ef64703a3ec553a947903d80649ddc215c4a0f0f18e8e9e"
        }
        return dynamicPins[id]?.expectedSignerSha256
    }

    /**
     * The linked set drops duplicates but keeps the verified name first, so the first installed
     * name wins. The result can belong to an alias, which trustedInfo and hasSignatureConflict
     * detect by comparing packageName.
     */
    private fun packageInfo(context: Context, id: String): PackageInfo? {
        val names = linkedSetOf<String>()
        verifiedPackageName(id)?.let(names::add)
        packageAliases[id]?.let(names::addAll)
        for (name in names) {
            try {
                return context.packageManager.getPackageInfo(name, packageFlags())
            } catch (_: PackageManager.NameNotFoundException) {}
        }
        return null
    }

    /** The legacy pinned signer also accepts its rotated successors. */
    private fun isAuthorizedSignerMatch(expectedSigner: String?, actualInstalledSigner: String): Boolean {
        // A null pin means no signer is required, so any installed signer is accepted.
        if (expectedSigner == null) return true
        if (actualInstalledSigner == expectedSigner) return true
        return expectedSigner == "002d6660017df34de1a658582c5e1209fe87e027330480019861f5803fa6bcf7" &&
            actualInstalledSigner in OfficialReleaseMetadata.ROTATABLE_LEGACY_SIGNERS
    }

    /**
     * Only an install under exactly the verified package name with an authorized signer counts;
     * alias installs, foreign signers and unreadable signatures all give null.
     */
    private fun trustedInfo(context: Context, id: String): PackageInfo? {
        val expectedPackage = verifiedPackageName(id) ?: return null
        val expectedSigner = expectedSignerFor(id)
        try {
            val info = packageInfo(context, id)
            if (info != null && info.packageName == expectedPackage && isAuthorizedSignerMatch(expectedSigner, signerOf(info))) return info
        } catch (_: Exception) {}
        return null
    }

    /**
     * When installing is false, the debug side-by-side build returns at once. Otherwise the caller
     * must be the store package, the installed store's signer must be approved and, for installs,
     * the app must not be debuggable; any failure throws.
     */
    internal fun requireStoreCaller(context: Context, installing: Boolean = false) {
        if (!installing && isDevSideBySide(context)) return
        require(context.packageName == OfficialReleaseMetadata.PACKAGES["store"])
        val store = packageInfo(context, "store") ?: error("Store is not installed")
        require(signerOf(store) in OfficialReleaseMetadata.APPROVED_CORE_SIGNERS) { "Unapproved store signature" }
        if (installing) UpdateStagingIntegrity.requireNonDebuggable(context.applicationInfo.flags, ApplicationInfo.FLAG_DEBUGGABLE)
    }

    /**
     * Trusted only, so update checks ignore alias installs and foreign signers.
     */
    fun installedVersionCode(context: Context, id: String): Long? = trustedInfo(context, id)?.let(::version)

    /**
     * No identity checks: any install found under the verified name or an alias counts.
     */
    fun anyInstalledVersionCode(context: Context, id: String): Long? =
        packageInfo(context, id)?.let(::version)

    /**
     * Prefers the trusted install but falls back to any match, for display.
     */
    fun installedVersionName(context: Context, id: String): String? =
        (trustedInfo(context, id) ?: packageInfo(context, id))?.versionName

    fun installedSignerSha256(context: Context, id: String): String? =
        try {
            packageInfo(context, id)?.let(::signerOf)
        } catch (_: Exception) { null }

    fun installedIcon(context: Context, id: String): Drawable? = try {
        (trustedInfo(context, id) ?: packageInfo(context, id))?.applicationInfo?.loadIcon(context.packageManager)
    } catch (_: Exception) { null }

    /**
     * Core ids only. It is true when the app is installed under an alias, has an unauthorized
     * signer or its signer cannot be read, and false when nothing is installed or no pin exists.
     */
    fun hasSignatureConflict(context: Context, id: String): Boolean {
        if (!OfficialReleaseMetadata.PACKAGES.containsKey(id)) return false
        val expectedPackage = verifiedPackageName(id) ?: return false
        val expectedSigner = expectedSignerFor(id) ?: return false
        try {
            val info = packageInfo(context, id) ?: return false
            if (info.packageName == expectedPackage && isAuthorizedSignerMatch(expectedSigner, signerOf(info))) return false
        } catch (_: Exception) {}
        return true
    }

    /**
     * Non-core ids only; unlike hasSignatureConflict, an unreadable signer counts as no difference
     * here.
     */
    fun hasDifferentStoreSigner(context: Context, id: String): Boolean {
        if (OfficialReleaseMetadata.PACKAGES.containsKey(id)) return false
        val expectedSigner = expectedSignerFor(id) ?: return false
        return try {
            val info = packageInfo(context, id) ?: return false
            !isAuthorizedSignerMatch(expectedSigner, signerOf(info))
        } catch (_: Exception) { false }
    }


    /**
     * The snapshot is used only while requireCurrent accepts it; when that throws, every id
     * resolves to null, and so does an id missing from the feed.
     */
    fun latestKnownEntry(id: String): OfficialReleaseEntry? {
        val snapshot = cachedSnapshot ?: return null
        return try {
            OfficialReleaseMetadata.requireCurrent(snapshot)
            snapshot.entries.firstOrNull { it.id == id }
        } catch (_: Exception) { null }
    }

    /**
     * Needs a trusted install: installed 41, entry 42 with minSdk 26 on API 34 gives true, while
     * an untrusted install or a missing feed entry gives false.
     */
    fun updateAvailable(context: Context, id: String): Boolean {
        val entry = latestKnownEntry(id) ?: return false
        val installed = installedVersionCode(context, id) ?: return false
        return entry.minSdk <= Build.VERSION.SDK_INT && entry.versionCode > installed
    }

    /**
     * Falls back to an untrusted install, so apps with alias names or foreign signers can still be
     * opened.
     */
    fun launchInstalled(context: Context, id: String) {
        val info = trustedInfo(context, id) ?: packageInfo(context, id) ?: error("Approved app is not installed")
        val launch = context.packageManager.getLaunchIntentForPackage(info.packageName)
            ?: error("Installed app has no launch activity")
        context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Version and signer must be both null (fresh install) or both present. A fresh install is
     * refused only for the store itself. An upgrade needs an authorized signer, an approved signer
     * for core ids, and a strictly newer code: installed 100 with entry 100 is rejected.
     */
    internal fun requireInstallTarget(
        entry: OfficialReleaseEntry,
        installedVersionCode: Long?,
        installedSignerSha256: String?
    ) {
        OfficialReleaseMetadata.requireEntry(entry)
        require((installedVersionCode == null) == (installedSignerSha256 == null)) { "Incomplete installed identity" }
        if (installedVersionCode == null) {
            require(entry.id != "store") { "Store upgrade requires an installed store" }
            return
        }
        require(installedVersionCode >= 0)
        val core = entry.id in OfficialReleaseMetadata.PACKAGES
        require(isAuthorizedSignerMatch(entry.signerSha256, installedSignerSha256!!) && (!core || entry.signerSha256 in OfficialReleaseMetadata.APPROVED_CORE_SIGNERS)) {
            "Installed application uses a different signer"
        }
        require(entry.versionCode > installedVersionCode) { "No newer official version" }
    }

    /**
     * Looks the package up by its exact feed name, not through aliases, so an alias install is
     * treated as not installed.
     */
    internal fun requireTarget(context: Context, entry: OfficialReleaseEntry) {
        require(entry.minSdk <= Build.VERSION.SDK_INT) { "Android version is not supported" }
        val installed = try {
            context.packageManager.getPackageInfo(entry.packageName, packageFlags())
        } catch (_: PackageManager.NameNotFoundException) { null }
        require(installed == null || installed.packageName == entry.packageName)
        requireInstallTarget(entry, installed?.let(::version), installed?.let(::signerOf))
    }

    /**
     * Copying in the current release notes makes them the one field allowed to differ; any other
     * change, such as the hash or version, fails the check.
     */
    internal fun requireSameRelease(selected: OfficialReleaseEntry, current: OfficialReleaseEntry) {
        require(selected.copy(releaseNotesFa = current.releaseNotesFa) == current) {
            "Official release changed; check for updates again"
        }
    }

    /**
     * Exact string match against the three constants; no other URL counts as a manifest.
     */
    private fun isManifestUrl(url: String): Boolean =
        url == MANIFEST_V5 || url == MANIFEST_V4 || url == MANIFEST_V3

    /**
     * Checks the URL twice: first as a string, then the parsed host, port, user info, query and
     * fragment. Manifests may come only from the main host, while downloads may also use
     * allowedMirrorHosts.
     */
    private fun connection(url: String, rangeOffset: Long = 0): HttpsURLConnection {
        require(isManifestUrl(url) || downloadPattern.matches(url))
        val parsed = URL(url)
        val hostAllowed = if (isManifestUrl(url)) {
            parsed.host == "apps.vendor.example"
        } else {
            parsed.host == "apps.vendor.example" || parsed.host in OfficialReleaseMetadata.allowedMirrorHosts
        }
        require(parsed.protocol == "https" && hostAllowed && parsed.port == -1 && parsed.userInfo == null && parsed.query == null && parsed.ref == null)
        return (parsed.openConnection() as HttpsURLConnection).apply {
            // With redirects off, a 3xx reply reaches requireResponse or fetchEnvelopeBytes as a
            // non-200 code and fails, so a reply cannot lead the request off the allowed hosts.
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 15_000
            useCaches = false
            setRequestProperty("Cache-Control", "no-store")
            // Identity encoding keeps the received byte count equal to the raw file, which the
            // sizeBytes limit and the SHA-256 check depend on.
            setRequestProperty("Accept-Encoding", "identity")
            // For example, offset 1048576 sends "bytes=1048576-"; manifests and offset 0 send no
            // Range header.
            if (rangeOffset > 0L && !isManifestUrl(url)) {
                setRequestProperty("Range", "bytes=$rangeOffset-")
            }
            setRequestProperty(
                "Accept",
                if (isManifestUrl(url)) "application/json" else "application/vnd.android.package-archive"
            )
        }
    }

    /**
     * A 206 is accepted only when allowPartial is true; otherwise it must be 200, and either way a
     * compressed body is refused. The code is returned so the caller can tell whether the server
     * honored the range.
     */
    private fun requireResponse(conn: HttpsURLConnection, allowPartial: Boolean = false): Int {
        val code = conn.responseCode
        if (allowPartial && code == HttpsURLConnection.HTTP_PARTIAL) {
            val encoding = conn.contentEncoding
            require(encoding == null || encoding == "identity") { "Unexpected download encoding" }
            return code
        }
        require(code == HttpsURLConnection.HTTP_OK) { "Official download is temporarily unavailable" }
        val encoding = conn.contentEncoding
        require(encoding == null || encoding == "identity") { "Unexpected download encoding" }
        return code
    }

    /**
     * Mirror order: the "ru" mirror first for Russian locales or time zones, then "ir" for Persian
     * or Tehran, then "cdn", then "eu", then apkUrl. Example: locale fa, zone Asia/Tehran and all
     * four mirrors give [ir, cdn, eu, apkUrl]. The set drops a mirror equal to an earlier URL, and
     * other mirror keys are ignored.
     */
    internal fun orderedDownloadUrls(entry: OfficialReleaseEntry): List<String> {
        if (entry.mirrorUrls.isEmpty()) return listOf(entry.apkUrl)
        val tz = TimeZone.getDefault().id
        val locale = Locale.getDefault().language.lowercase(Locale.ROOT)
        val preferRu = locale == "ru" || listOf(
            "Europe/Moscow",
            "Europe/Kaliningrad",
            "Europe/Samara",
            "Asia/Yekaterinburg",
            "Asia/Omsk",
            "Asia/Krasnoyarsk",
            "Asia/Novosibirsk",
            "Asia/Irkutsk",
            "Asia/Vladivostok",
            "Europe/Volgograd"
        ).any { tz.startsWith(it) }
        val preferIr = locale == "fa" || tz == "Asia/Tehran" || tz == "Iran"
        val order = LinkedHashSet<String>()
        if (preferRu) entry.mirrorUrls["ru"]?.let(order::add)
        if (preferIr) entry.mirrorUrls["ir"]?.let(order::add)
        entry.mirrorUrls["cdn"]?.let(order::add)
        entry.mirrorUrls["eu"]?.let(order::add)
        order.add(entry.apkUrl)
        return order.toList()
    }

    /**
     * A 404 on the v5 or v4 manifest returns null so the caller moves on, but a 404 on v3 throws.
     * A declared length must be 1..MAX_ENVELOPE_BYTES, while an unknown length (-1) is bounded
     * while reading. The connection is closed in every case.
     */
    internal suspend fun fetchEnvelopeBytes(url: String, deadline: Long): ByteArray? {
        val conn = connection(url)
        return try {
            coroutineContext.ensureActive()
            val code = conn.responseCode
            when {
                code == 404 && (url == MANIFEST_V5 || url == MANIFEST_V4) -> null
                code != HttpsURLConnection.HTTP_OK -> throw IllegalArgumentException("Official download is temporarily unavailable")
                conn.contentEncoding != null && conn.contentEncoding != "identity" ->
                    throw IllegalArgumentException("Unexpected download encoding")
                conn.contentLengthLong != -1L && conn.contentLengthLong !in 1..OfficialReleaseMetadata.MAX_ENVELOPE_BYTES ->
                    throw IllegalArgumentException("Failed requirement.")
                else -> {
                    val output = ByteArrayOutputStream()
                    conn.inputStream.use { input ->
                        val buffer = ByteArray(4_096)
                        while (true) {
                            coroutineContext.ensureActive()
                            // The deadline is shared by all manifest attempts in one check(), so
                            // time spent on v5 shortens the budget for v4 and v3.
                            require(SystemClock.elapsedRealtime() <= deadline) { "Update check timed out" }
                            val read = input.read(buffer)
                            if (read < 0) break
                            // Checked before writing, so the buffer never grows past
                            // MAX_ENVELOPE_BYTES even with an unknown Content-Length.
                            require(output.size() + read <= OfficialReleaseMetadata.MAX_ENVELOPE_BYTES) { "Official metadata is too large" }
                            output.write(buffer, 0, read)
                        }
                    }
                    output.toByteArray()
                }
            }
        } finally { conn.disconnect() }
    }

    /**
     * Runs on the IO dispatcher. The TTL path returns the cache without touching the network, but
     * first re-syncs the pins, which may have been overwritten by catalog registrations since.
     */
    suspend fun check(context: Context, forceRefresh: Boolean = false): OfficialReleaseSnapshot = withContext(Dispatchers.IO) {
        synchronized(cacheLock) {
            val now = System.currentTimeMillis()
            val cache = cachedSnapshot
            if (!forceRefresh && cache != null && (now - lastFeedCheckClockMs) in 0..FEED_TTL_MS) {
                syncDynamicPinsFromFeed(cache)
                return@withContext cache
            }
        }

        // Twenty seconds for reading all manifests together; each connect or read can still block
        // up to its own 15 s timeout.
        val deadline = SystemClock.elapsedRealtime() + 20_000L
        var lastFailure: Exception? = null
        val fresh = try {
            // Stops at the first manifest that downloads and verifies. Each failure is stored, so
            // lastFailure ends as the last one seen, and a verify failure on v5 still lets v4 and
            // v3 be tried.
            listOf(MANIFEST_V5, MANIFEST_V4, MANIFEST_V3).firstNotNullOfOrNull { url ->
                try {
                    val bytes = fetchEnvelopeBytes(url, deadline)
                    if (bytes != null) {
                        val verified = OfficialReleaseMetadata.verify(bytes)
                        try {
                            // A feed older than the cached one is neither pinned nor persisted, so
                            // the rollback check below also holds after a restart.
                            if (cachedSnapshot.let { it == null || verified.sequence >= it.sequence }) {
                                syncDynamicPinsFromFeed(verified)
                                persistentFeedFile(context).writeBytes(bytes)
                            }
                        } catch (_: Exception) { /* ignore persistence failure */ }
                        verified
                    } else null
                } catch (e: Exception) {
                    lastFailure = e
                    null
                }
            } ?: error("Official release feed is unavailable")
        } catch (e: Exception) {
            // On failure a stale cache is returned, and the timestamp is refreshed so the next TTL
            // window does not hit the network again; without a cache, the last per-URL failure is
            // rethrown in preference to the generic error.
            synchronized(cacheLock) {
                val stale = cachedSnapshot
                if (stale != null) {
                    lastFeedCheckClockMs = System.currentTimeMillis()
                    return@withContext stale
                }
            }
            throw (lastFailure ?: e)
        }

        synchronized(cacheLock) {
            // Comparing under the lock means a concurrent loadDiskSnapshot or check() that stored
            // a higher sequence is kept, and fresh is dropped.
            val previous = cachedSnapshot
            // Never roll back to an older feed sequence.
            if (previous != null && fresh.sequence < previous.sequence) {
                lastFeedCheckClockMs = System.currentTimeMillis()
                return@withContext previous
            }
            cachedSnapshot = fresh
            lastFeedCheckClockMs = System.currentTimeMillis()
        }
        // Repeated after the lock so the pins match the snapshot that was just cached.
        syncDynamicPinsFromFeed(fresh)
        fresh
    }

    /**
     * The directory must be real, not a symlink, and sit directly under filesDir after
     * canonicalization; otherwise this throws instead of returning a path.
     */
    internal fun stagingDirectory(context: Context): File {
        val dir = File(context.applicationContext.filesDir, "syvero_apk_store")
        if (!dir.exists() && !dir.mkdirs()) {
            throw IllegalArgumentException("Cannot create persistent APK store")
        }
        require(dir.isDirectory && !Files.isSymbolicLink(dir.toPath()))
        require(dir.canonicalFile.parentFile == context.applicationContext.filesDir.canonicalFile)
        return dir
    }

    /** Permanent, per-version APK cache in app-internal storage. */
    fun completedFileFor(context: Context, entry: OfficialReleaseEntry): File {
        val dir = stagingDirectory(context)
        // For id "notes", version 7, the name is official-notes-<first 32 hex of sha256>-7.apk; an
        // id with uppercase letters, a version of 0 or a short hash fails the pattern check.
        val name = "official-${entry.id}-${entry.sha256.take(32)}-${entry.versionCode}.apk"
        require(stagedPattern.matches(name))
        return File(dir, name)
    }

    /**
     * Only existence, non-symlink and exact length are checked here; prepareResumable then passes
     * the file through requireStaged and requireArchive before using it.
     */
    fun hasVerifiedCompletedFile(context: Context, entry: OfficialReleaseEntry): File? =
        try {
            val file = completedFileFor(context, entry)
            file.takeIf {
                it.isFile &&
                    !Files.isSymbolicLink(it.toPath()) &&
                    it.length() == entry.sizeBytes
            }
        } catch (_: Exception) { null }

    fun resumeFileFor(context: Context, entry: OfficialReleaseEntry): File {
        val dir = stagingDirectory(context)
        // For id "notes", version 7, the name is official-resume-notes-7-<first 16 hex of
        // sha256>.part, so a new version or hash never resumes an older part.
        val name = "official-resume-${entry.id}-${entry.versionCode}-${entry.sha256.take(16)}.part"
        require(resumePattern.matches(name))
        return File(dir, name)
    }

    /** Bytes of a partial download already on disk (0 if none). */
    fun resumableBytesAvailable(context: Context, entry: OfficialReleaseEntry): Long =
        try {
            val file = resumeFileFor(context, entry)
            // Only a partial length counts: an empty part or one already at sizeBytes reports 0,
            // so the download restarts from zero and the non-append stream overwrites it.
            if (file.isFile && !Files.isSymbolicLink(file.toPath()) && file.length() in 1 until entry.sizeBytes) {
                file.length()
            } else 0L
        } catch (_: Exception) { 0L }

    /**
     * Removes both the partial and the completed file for this entry; failures are ignored.
     */
    fun discardResumeFile(context: Context, entry: OfficialReleaseEntry) {
        try {
            deleteOwnedFile(context, resumeFileFor(context, entry))
            deleteOwnedFile(context, completedFileFor(context, entry))
        } catch (_: Exception) {}
    }

    internal fun cleanupOldFiles(parent: File) {
        // The cutoff is 14 days, or 1,209,600,000 ms, before now.
        val cutoff = System.currentTimeMillis() - 14L * 24L * 60L * 60L * 1000L
        Files.newDirectoryStream(parent.toPath(), "official-*").use { stream ->
            var scanned = 0
            for (path in stream) {
                // At most 256 directory entries are examined per call, whether or not they match.
                if (++scanned > 256) break
                val file = path.toFile()
                if ((stagedPattern.matches(file.name) || pendingPattern.matches(file.name) || resumePattern.matches(file.name)) && !Files.isSymbolicLink(path) && file.isFile) {
                    val modified = file.lastModified()
                    // A lastModified of 0 (unknown) is never treated as old, so such files are
                    // kept.
                    if (modified in 1 until cutoff) file.delete()
                }
            }
        }
    }

    /**
     * Deletes only files whose absolute parent is the APK store or the cacheDir "updates" folder,
     * whose names match one of the three patterns, and whose parent is not a symlink; anything
     * else is silently left in place.
     */
    internal fun deleteOwnedFile(context: Context, file: File?) {
        if (file == null) return
        val parent = File(context.applicationContext.filesDir, "syvero_apk_store")
        val legacyParent = File(context.applicationContext.cacheDir, "updates")
        val candidateParent = file.absoluteFile.parentFile
        if (candidateParent != parent.absoluteFile && candidateParent != legacyParent.absoluteFile) return
        if (!stagedPattern.matches(file.name) && !pendingPattern.matches(file.name) && !resumePattern.matches(file.name)) return
        if (!Files.isSymbolicLink(candidateParent.toPath())) file.delete()
    }

    /**
     * The name must match the pattern and carry this entry's id prefix and version suffix before
     * size and hash are checked by UpdateStagingIntegrity.requireValid.
     */
    internal fun requireStaged(context: Context, prepared: PreparedOfficialInstall) {
        val parent = stagingDirectory(context)
        val entry = prepared.entry
        require(stagedPattern.matches(prepared.file.name) &&
            prepared.file.name.startsWith("official-${entry.id}-") &&
            prepared.file.name.endsWith("-${entry.versionCode}.apk")
        )
        UpdateStagingIntegrity.requireValid(
            prepared.file,
            parent,
            prepared.file.name,
            entry.sizeBytes,
            entry.sha256
        )
    }

    /**
     * Package name, version code and version name must equal the feed entry, and the signer must
     * pass isAuthorizedSignerMatch. Both the APK's and the entry's minSdk must fit this device.
     * The debuggable flag must match the feed, and core ids may never be debuggable.
     */
    internal fun requireArchive(context: Context, file: File, entry: OfficialReleaseEntry) {
        val info = context.packageManager.getPackageArchiveInfo(file.absolutePath, packageFlags())
            ?: error("Downloaded file is not an Android package")
        require(info.packageName == entry.packageName && version(info) == entry.versionCode && info.versionName == entry.versionName) {
            "Downloaded package identity changed"
        }
        require(isAuthorizedSignerMatch(entry.signerSha256, signerOf(info))) { "Downloaded APK signer rejected" }
        val application = info.applicationInfo ?: error("Downloaded APK has no application identity")
        require(application.minSdkVersion <= Build.VERSION.SDK_INT && entry.minSdk <= Build.VERSION.SDK_INT)
        val archivedDebuggable = (application.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        require(archivedDebuggable == entry.debuggable) { "APK debuggable flag does not match signed feed attestation" }
        // The feed cannot authorize a debug APK bearing a release-pinned package identity.
        require(!(OfficialReleaseMetadata.PACKAGES.containsKey(entry.id) && archivedDebuggable)) {
            "Debug APK cannot be installed for core pinned packages"
        }
    }

    /**
     * Reads in 32 KiB blocks and stops as soon as the total passes the expected size; a short file
     * fails afterwards, e.g. expected 1000 and read 999 gives "Incomplete file length (999 !=
     * 1000)".
     */
    internal fun computeFullFileSha256(file: File, expectedSize: Long): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(32 * 1024)
        var total = 0L
        file.inputStream().use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                if (total > expectedSize) throw IllegalArgumentException("File exceeded expected size")
                digest.update(buffer, 0, read)
            }
        }
        if (total != expectedSize) throw IllegalArgumentException("Incomplete file length ($total != $expectedSize)")
        return hex(digest.digest())
    }

    /**
     * One-shot wrapper: no resume, the pending file is removed on failure, and speed and mirror
     * flags are dropped from progress.
     */
    suspend fun prepare(
        context: Context,
        entry: OfficialReleaseEntry,
        onProgress: (Long, Long) -> Unit = { _, _ -> }
    ): PreparedOfficialInstall = prepareResumable(
        context,
        entry,
        allowResume = false,
        keepPartialOnCancel = { false },
        onProgress = { c, t, _, _ -> onProgress(c, t) }
    )

    suspend fun prepareResumable(
        context: Context,
        entry: OfficialReleaseEntry,
        allowResume: Boolean = true,
        keepPartialOnCancel: () -> Boolean = { true },
        onProgress: (downloaded: Long, total: Long, speedBps: Long, fromMirror: Boolean) -> Unit = { _, _, _, _ -> },
    ): PreparedOfficialInstall {
        // Holds the one file to delete on failure; it stays null for a resumable download until
        // the rename, unless a cached completed APK is reused.
        var deleteOnFailure: File? = null
        // Set only on success, so the catch never deletes a file that was returned to the caller.
        var completed = false
        try {
            return withContext(Dispatchers.IO) {
                // installing = true, so the debug side-by-side bypass does not apply here.
                requireStoreCaller(context, true)
                requireTarget(context, entry)
                // The snapshot in use now is stored in the result, so the install stays tied to
                // the feed the download was checked against.
                val snapshot = cachedSnapshot ?: error("Missing current signed release")
                val parent = stagingDirectory(context)
                cleanupOldFiles(parent)

                val existingDone = hasVerifiedCompletedFile(context, entry)
                if (existingDone != null) {
                    // A cached APK is reported as fully downloaded at speed 0 and still passes the
                    // full staging and archive checks; one that fails them is deleted.
                    deleteOnFailure = existingDone
                    onProgress(existingDone.length(), entry.sizeBytes, 0L, false)
                    val cached = PreparedOfficialInstall(existingDone, entry, snapshot)
                    requireStaged(context, cached)
                    requireArchive(context, existingDone, entry)
                    completed = true
                    return@withContext cached
                }

                val resumeFile = resumeFileFor(context, entry)
                // With resume off the offset is 0, so any part file is ignored and no Range header
                // is sent.
                val startOffset = if (allowResume) resumableBytesAvailable(context, entry) else 0L
                // Resumable downloads keep their part file; one-shot downloads use a pending file removed on failure.
                val target = if (allowResume) resumeFile else File(parent, "official-pending-${System.currentTimeMillis()}.part")
                if (!allowResume) deleteOnFailure = target

                // The caller owns the returned connection and closes it in the finally below.
                val (conn, code) = openBestDownloadConnection(entry, startOffset)
                try {
                    // A server may answer a range request with 200; then the file is opened
                    // without append and refilled from byte 0. With offset 5,000,000 and a 206,
                    // bytes are appended and the count starts at 5,000,000.
                    val resumedPartial = startOffset > 0L && code == HttpsURLConnection.HTTP_PARTIAL
                    var downloaded = if (resumedPartial) startOffset else 0L
                    val bytesBefore = downloaded
                    // Any URL other than apkUrl counts as a mirror in progress reports.
                    val fromMirror = conn.url.toString() != entry.apkUrl
                    val startedAt = SystemClock.elapsedRealtime()
                    FileOutputStream(target, resumedPartial).use { output ->
                        conn.inputStream.use { input ->
                            val buffer = ByteArray(32 * 1024)
                            while (true) {
                                ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                downloaded += read
                                // Stops as soon as the running total exceeds sizeBytes, so a
                                // longer body never fills the disk past the expected size.
                                require(downloaded <= entry.sizeBytes) { "File exceeded expected size" }
                                output.write(buffer, 0, read)
                                val elapsed = SystemClock.elapsedRealtime() - startedAt
                                // Only bytes of this session count: 2,000,000 new bytes in 4,000
                                // ms give 500,000 B/s; before the first millisecond has passed, 0
                                // is reported.
                                val speed = if (elapsed > 0L) (downloaded - bytesBefore) * 1_000L / elapsed else 0L
                                onProgress(downloaded, entry.sizeBytes, speed, fromMirror)
                            }
                        }
                    }
                } finally {
                    conn.disconnect()
                }

                // A hash mismatch deletes the target, resume part included, so the next attempt
                // starts from zero instead of resuming bad bytes.
                if (computeFullFileSha256(target, entry.sizeBytes) != entry.sha256) {
                    deleteOwnedFile(context, target)
                    throw IllegalArgumentException("Downloaded APK checksum mismatch")
                }
                val completedFile = completedFileFor(context, entry)
                // From here the completed file is the one to delete on failure; a resume part that
                // no longer exists is no longer tracked.
                require(target.renameTo(completedFile)) { "Cannot store downloaded APK" }
                deleteOnFailure = completedFile
                val staged = PreparedOfficialInstall(completedFile, entry, snapshot)
                requireStaged(context, staged)
                // Checked again because installed apps may have changed during the download.
                requireTarget(context, entry)
                requireArchive(context, completedFile, entry)
                completed = true
                staged
            }
        } catch (e: Throwable) {
            if (!completed) {
                withContext(NonCancellable + Dispatchers.IO) { deleteOwnedFile(context, deleteOnFailure) }
            }
            throw e
        }
    }
    /**
     * Tries the URLs in order and returns the first accepted reply with its code; rejected or
     * failed connections are closed. apkUrl is always in the list, so at least one attempt is
     * made.
     */
    internal fun openBestDownloadConnection(entry: OfficialReleaseEntry, existingOffset: Long): Pair<HttpsURLConnection, Int> {
        val urls = orderedDownloadUrls(entry)
        var lastError: Exception? = null
        for (url in urls) {
            var conn: HttpsURLConnection? = null
            try {
                conn = connection(url, rangeOffset = existingOffset)
                return conn to requireResponse(conn, allowPartial = existingOffset > 0)
            } catch (e: Exception) {
                lastError = e
                conn?.disconnect()
            }
        }
        throw lastError ?: error("Official download is temporarily unavailable")
    }

    /**
     * Revalidates everything before installing: the feed entry must still match the current one
     * apart from its notes, and target, staging and archive are checked again. The installer then
     * receives a FileProvider URI with read permission.
     */
    suspend fun launch(context: Context, prepared: PreparedOfficialInstall) {
        var completed = false
        try {
            withContext(Dispatchers.IO) {
                val entry = prepared.entry
                requireStoreCaller(context, true)
                // Null when the snapshot is missing or requireCurrent rejects it, so an outdated
                // feed blocks the install.
                val current = latestKnownEntry(entry.id) ?: error("Missing current signed release")
                requireSameRelease(entry, current)
                requireTarget(context, entry)
                requireStaged(context, prepared)
                requireArchive(context, prepared.file, entry)
                context.startActivity(
                    Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(
                            FileProvider.getUriForFile(context, "online.syvero.apps.fileprovider", prepared.file),
                            "application/vnd.android.package-archive"
                        )
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                    }
                )
                completed = true
            }
        } catch (e: Throwable) {
            // Any failure before the installer starts deletes the prepared APK, so the next
            // attempt has to download it again.
            if (!completed) {
                withContext(NonCancellable + Dispatchers.IO) { deleteOwnedFile(context, prepared.file) }
            }
            throw e
        }
    }
}
