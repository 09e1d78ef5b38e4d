/*
 * Stages bundled QA APKs and self-upgrade APKs in a cache folder, checks them, and hands them to
 * the system package installer. Owner mode, meaning a debuggable build, gates nearly every action.
 * Installed packages, staged archives and this app itself are checked by version code and by the
 * SHA-256 of their single signing certificate against QA_CERT. Callers run a prepare call first,
 * then the matching launch call, which checks the staged file again before the installer opens it.
 * The app table, QA_CERT and the staging folder are the only state shared between calls.
 */
package online.syvero.apps

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OwnerBetaPrograms {
    /**
     * The size is an exact byte count and the hash is an expected digest; both are passed to the
     * staging check along with the expected file name.
     */
    private data class App(val id: String, val asset: String, val packageName: String, val code: Long, val size: Long, val hash: String)
    /**
     * Returned by prepareBundled for launchBundledInstall; only the id is used to find the table
     * entry again, so expected values come from the table, not from the caller.
     */
    data class PreparedBundledInstall(val file: File, val id: String)
    /**
     * Ids must be unique, because app() uses single and throws when there are two matches.
     */
    private val apps = listOf(
        App("manor", "owner-beta/manor.apk", "online.syvero.manor", 9, 3874503, "db9d7a0f94f380b0650dfc5cceb230675605883cad0e3a2da1695468b25cfcb0"),
        App("accounting", "owner-beta/accounting.apk", "online.syvero.accounting", 1, 882025, "4c2340f4b014e5ee8ba2d7de300bd3290d471e6540c1fe84eaec5aa348d25969")
    )
    /**
     * Compared as a plain string with sha() output, so it must stay lowercase hex.
     */
    private const val QA_CERT = "527a05705332adcb7ef64703a3ec553a947903d80649ddc215c4a0f0f18e8e9e"
    /**
     * The most bytes accepted from a picked document, 200,000,000; the copy stops with an
     * exception once the running total goes past it.
     */
    private const val LIMIT = 200_000_000L
    /**
     * Throws for an unknown id; public callers check hasBetaAsset or ownerMode first, or let the
     * exception propagate.
     */
    private fun app(id: String) = apps.single { it.id == id }
    fun hasBetaAsset(id: String): Boolean = apps.any { it.id == id }
    fun bundledVersionCode(id: String): Long? = apps.firstOrNull { it.id == id }?.code
    // Owner mode is only available in debuggable builds.
    fun ownerMode(context: Context): Boolean = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    /**
     * sha() reads signingInfo on API 28 and later and signatures before that, so this flag choice
     * must follow the same version split.
     */
    private fun flags() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    private fun code(info: PackageInfo): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    // SHA-256 of the single APK signing certificate, as lowercase hex.
    private fun sha(info: PackageInfo): String {
        // The require throws IllegalArgumentException when signers are null or there are several;
        // callers that catch Exception treat that as a failed check.
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") info.signatures
        require(signers != null && signers.size == 1)
        val digest = MessageDigest.getInstance("SHA-256").digest(signers.single().toByteArray())
        return hex(digest)
    }

    /**
     * Masking with 255 turns a signed byte such as -1 into 255, giving "ff" rather than a negative
     * value; Locale.ROOT keeps ASCII digits.
     */
    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 255) }

    /**
     * "store" stands for this app itself and is accepted along with every table id.
     */
    fun recognizesPackage(id: String): Boolean = id == "store" || apps.any { it.id == id }
    fun verifiedPackageName(id: String): String? = if (id == "store") "online.syvero.apps" else apps.firstOrNull { it.id == id }?.packageName
    private fun verifiedInstalledInfo(context: Context, id: String): PackageInfo? {
        // The elvis operator belongs only to the else branch, so an unknown id returns null before
        // any package lookup.
        val packageName = if (id == "store") context.packageName else apps.firstOrNull { it.id == id }?.packageName ?: return null
        if (id != "store" && !ownerMode(context)) return null
        return try {
            // The return inside also exits verifiedInstalledInfo itself; the certificate check is
            // skipped only for "store".
            context.packageManager.getPackageInfo(packageName, flags()).also { if (id != "store" && sha(it) != QA_CERT) return null }
        } catch (_: Exception) {
            null
        }
    }

    fun hasSignatureConflict(context: Context, id: String): Boolean {
        if (!ownerMode(context) || !hasBetaAsset(id)) return false
        return try {
            // A different signer gives true, and so does any other failure, such as several
            // signers. Not being installed gives false, because the NameNotFoundException catch
            // comes before the general one.
            sha(context.packageManager.getPackageInfo(app(id).packageName, flags())) != QA_CERT
        } catch (_: PackageManager.NameNotFoundException) {
            false
        } catch (_: Exception) {
            true
        }
    }

    fun installedVersionName(context: Context, id: String): String? = verifiedInstalledInfo(context, id)?.versionName

    fun installedIcon(context: Context, id: String): Drawable? {
        val packageName = verifiedPackageName(id) ?: return null
        // The result is discarded; the call only stops the icon lookup for a package that fails
        // owner-mode or certificate checks.
        verifiedInstalledInfo(context, id) ?: return null
        return try {
            context.packageManager.getApplicationIcon(packageName)
        } catch (_: Exception) {
            null
        }
    }

    fun installedVersionCode(context: Context, id: String): Long? = verifiedInstalledInfo(context, id)?.let { code(it) }
    /**
     * Example: an installed code of 8 against a table code of 9 with a matching certificate gives
     * true; a package that is not installed throws and gives false.
     */
    fun betaUpdateAvailable(context: Context, id: String): Boolean {
        if (!ownerMode(context)) return false
        val app = apps.firstOrNull { it.id == id } ?: return false
        return try {
            val info = context.packageManager.getPackageInfo(app.packageName, flags())
            code(info) < app.code && sha(info) == QA_CERT
        } catch (_: Exception) {
            false
        }
    }

    fun canInstall(context: Context) = context.packageManager.canRequestPackageInstalls()
    fun requestInstallPermission(context: Context) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
        context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun installed(context: Context, id: String): Boolean = ownerMode(context) && hasBetaAsset(id) && verifiedInstalledInfo(context, id) != null
    fun launchInstalled(context: Context, id: String) {
        require(ownerMode(context) && hasBetaAsset(id))
        require(installed(context, id))
        // An app with no launcher entry makes error throw IllegalStateException.
        context.startActivity(context.packageManager.getLaunchIntentForPackage(app(id).packageName) ?: error("No launcher for the installed QA app"))
    }

    /**
     * The cache subfolder is made on demand; launchInstaller accepts only files whose parent is
     * this folder.
     */
    private fun stageDir(context: Context): File {
        val dir = File(context.cacheDir, "updates")
        require(dir.exists() || dir.mkdirs())
        require(dir.isDirectory)
        return dir
    }

    suspend fun prepareBundled(context: Context, id: String): PreparedBundledInstall = withContext(Dispatchers.IO) {
        // The staged name joins id and code, so code 9 gives "<id>-9.apk"; any old file with that
        // name is deleted first.
        require(ownerMode(context)); val app = app(id); val dir = stageDir(context); val file = File(dir, "${app.id}-${app.code}.apk")
        require(!file.exists() || file.delete())
        try {
            var copied = 0L
            file.outputStream().use { output ->
                context.assets.open(app.asset).use { input ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        copied += read
                        // Stops mid-copy once more bytes arrive than the table size, before
                        // writing them.
                        require(copied <= app.size)
                        output.write(buffer, 0, read)
                    }
                }
                // Syncs to storage before the size, hash and archive checks read the file back.
                output.fd.sync()
            }
            require(copied == app.size)
            UpdateStagingIntegrity.requireValid(file, dir, file.name, app.size, app.hash)
            val archive = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags()) ?: error("Unreadable QA package")
            require(archive.packageName == app.packageName && code(archive) == app.code)
            require(sha(archive) == QA_CERT)
            PreparedBundledInstall(file, app.id)
        } catch (error: Exception) {
            file.delete()
            throw error
        }
    }

    /**
     * The file waited in cache since prepare, so its name, size, hash, package, code and signer
     * are checked again before the installer is opened.
     */
    suspend fun launchBundledInstall(context: Context, approved: PreparedBundledInstall) {
        withContext(Dispatchers.IO) {
            require(ownerMode(context))
            val app = app(approved.id)
            UpdateStagingIntegrity.requireValid(approved.file, stageDir(context), "${app.id}-${app.code}.apk", app.size, app.hash)
            val staged = context.packageManager.getPackageArchiveInfo(approved.file.absolutePath, flags()) ?: error("Staged QA APK unreadable")
            require(staged.packageName == app.packageName && code(staged) == app.code && sha(staged) == QA_CERT)
            // No installed copy is allowed; an installed copy must have the same signer and a
            // lower code than the bundled one.
            val installed = try { context.packageManager.getPackageInfo(app.packageName, flags()) } catch (_: PackageManager.NameNotFoundException) { null }
            installed?.let {
                require(sha(it) == QA_CERT) { "Installed QA signer changed" }
                require(code(it) < app.code) { "No newer bundled QA version" }
            }
        }
        // The installer activity is started on the main dispatcher after the IO checks have
        // passed.
        withContext(Dispatchers.Main) { launchInstaller(context, approved.file) }
    }

    data class PreparedStoreUpgrade(val file: File, val size: Long, val hash: String, val code: Long, val cert: String)
    /**
     * Accepts only content URIs, and only when this app itself is signed with QA_CERT.
     */
    suspend fun prepareStoreUpgrade(context: Context, uri: Uri): PreparedStoreUpgrade = withContext(Dispatchers.IO) {
        require(ownerMode(context) && uri.scheme == "content")
        val current = context.packageManager.getPackageInfo(context.packageName, flags())
        val cert = sha(current)
        require(cert == QA_CERT)
        val dir = stageDir(context)
        val staged = File(dir, "store-import-pending.apk")
        require(!staged.exists() || staged.delete())
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            var size = 0L
            staged.outputStream().use { output ->
                context.contentResolver.openInputStream(uri)?.use { input ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The digest is updated with exactly the bytes written, so the final hash
                        // covers the staged file's content.
                        size += read; require(size <= LIMIT); output.write(buffer, 0, read); digest.update(buffer, 0, read)
                    }
                } ?: error("Cannot read selected document")
                output.fd.sync()
            }
            // Files under 100,000 bytes are rejected.
            require(size >= 100_000)
            val info = context.packageManager.getPackageArchiveInfo(staged.absolutePath, flags()) ?: error("Selected file is not an APK")
            val archiveCode = code(info)
            // The archive must share this app's package name and signer and have a strictly higher
            // code; for example, current code 12 and archive 13 passes, but 12 fails.
            require(info.packageName == context.packageName && archiveCode > code(current) && sha(info) == cert)
            val file = File(dir, "store-$archiveCode.apk")
            // The verified file is renamed to store-<code>.apk, the name launchStoreUpgrade
            // expects.
            require(!file.exists() || file.delete()); require(staged.renameTo(file))
            val hash = hex(digest.digest())
            UpdateStagingIntegrity.requireValid(file, dir, file.name, size, hash)
            PreparedStoreUpgrade(file, size, hash, archiveCode, cert)
        } catch (error: Exception) {
            staged.delete(); throw error
        }
    }

    suspend fun launchStoreUpgrade(context: Context, approved: PreparedStoreUpgrade) {
        withContext(Dispatchers.IO) {
            require(ownerMode(context) && approved.cert == QA_CERT)
            // Expects the name built from approved.code, so a record whose code does not match its
            // file fails here.
            val dir = stageDir(context); UpdateStagingIntegrity.requireValid(approved.file, dir, "store-${approved.code}.apk", approved.size, approved.hash)
            val current = context.packageManager.getPackageInfo(context.packageName, flags())
            // Checked again because the installed app may have changed since prepare.
            require(code(current) < approved.code && sha(current) == approved.cert)
            val info = context.packageManager.getPackageArchiveInfo(approved.file.absolutePath, flags()) ?: error("Staged APK unreadable")
            require(info.packageName == context.packageName && code(info) == approved.code && sha(info) == approved.cert)
        }
        withContext(Dispatchers.Main) { launchInstaller(context, approved.file) }
    }

    private fun launchInstaller(context: Context, file: File) {
        require(ownerMode(context) && canInstall(context))
        // Canonical paths resolve ".." and links, so only a regular file directly inside the
        // staging folder passes.
        require(file.isFile && file.parentFile?.canonicalFile == stageDir(context).canonicalFile)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updatefiles", file)
        // The read grant lets the installer open the content URI.
        context.startActivity(Intent(Intent.ACTION_VIEW).apply { setDataAndType(uri, "application/vnd.android.package-archive"); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION) })
    }
}
