/*
 * Checks for and downloads a private beta build of the running app, and only an owner-mode,
 * debuggable install signed by one pinned certificate may use it. check fetches a size-capped JSON
 * manifest over HTTPS with Basic auth. It matches the manifest's fixed fields against the
 * installed package and the pinned signer, then passes the resulting Latest to
 * OwnerBetaMetadataGuard before returning it. download takes that Latest and calls check again to
 * confirm the release has not changed. It then streams the APK into a cache file while hashing it,
 * verifies size, SHA-256, package, version and signer, and renames the file to a versioned name.
 * Both entry points run on Dispatchers.IO and repeat the owner checks on every call.
 */
package online.syvero.apps

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object OwnerBetaRemoteUpdater {

    /**
     * Lowercase hex SHA-256 of the single signing certificate that the installed app, the manifest
     * and the downloaded APK must all report. It is compared as a plain string against hex()
     * output, so it must stay lowercase.
     */
    private const val EXPECTED_CERT = "527a05705332adcb7ef64703a3ec553a947903d80649ddc215c4a0f0f18e8e9e"

    /**
     * The manifest's apk_url field must equal APK_URL exactly, and connection() accepts only these
     * two URLs.
     */
    private const val MANIFEST = "https://updates.example/owner-beta/manifest.json"

    private const val APK_URL = "https://updates.example/owner-beta/latest.apk"

    /**
     * 16 * 1024 = 16384 bytes. The limit is applied both to the Content-Length header and to the
     * bytes actually read.
     */
    private const val MAX_MANIFEST = 16 * 1024

    /**
     * Upper size bound in bytes; the matching lower bound of 100_000 is written inline at each
     * size check.
     */
    private const val MAX_APK = 35_000_000L

    /**
     * Holds a validated manifest entry. requireManifestUnchanged compares the first five fields;
     * notes and publishedAt are cut to 400 and 40 characters and are not compared.
     */
    data class Latest(
        val versionCode: Long,
        val versionName: String,
        val sizeBytes: Long,
        val sha256: String,
        val signerSha256: String,
        val notes: String,
        val publishedAt: String,
    )

    /**
     * Each failed condition throws IllegalArgumentException through require. The signer lookup
     * comes last, so a build that is not in owner mode or not debuggable fails before the package
     * manager is queried.
     */
    private fun requireOwner(context: Context) {
        require(OwnerBetaPrograms.ownerMode(context)) { "Not an owner QA build" }

        // Only debuggable owner builds may use the private beta channel.
        require(
            context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0,
        )

        val signer = currentSigner(context)

        require(signer == EXPECTED_CERT) {
            "Unapproved owner QA signer"
        }
    }

    /**
     * The same flags are used for the installed package and for the downloaded archive, so
     * signer() reads both in the same way. On API 28 and above they fill signingInfo; older
     * releases fill the legacy signatures array.
     */
    private fun flags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }

    /**
     * On API 28 and above this returns the full long version code; older releases only offer the
     * 32-bit versionCode, which is widened here.
     */
    private fun version(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }

    private fun installed(context: Context): PackageInfo =
        context.packageManager.getPackageInfo(
            context.packageName,
            flags(),
        )

    /**
     * Exactly one signer is required, so an APK with no signers or several signers fails instead
     * of having one picked. The certificate bytes are hashed with SHA-256 and rendered by hex() as
     * 64 lowercase characters.
     */
    private fun signer(info: PackageInfo): String {
        val certs =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                info.signatures
            }

        require(certs != null && certs.size == 1) {
            "Invalid APK signature identity"
        }

        return MessageDigest
            .getInstance("SHA-256")
            .digest(certs.single().toByteArray())
            .hex()
    }

    private fun currentSigner(context: Context): String =
        signer(installed(context))

    fun currentVersion(context: Context): Long =
        version(installed(context))

    /**
     * Each byte is masked with 0xff so negative bytes print as two digits; for example, -1 becomes
     * "ff" rather than a sign-extended value. Locale.ROOT keeps the digits ASCII.
     */
    private fun ByteArray.hex(): String =
        joinToString("") {
            "%02x".format(
                Locale.ROOT,
                it.toInt() and 0xff,
            )
        }

    /**
     * The username pattern excludes ':', so the user:password pair splits only one way. Banning CR
     * and LF keeps the header value on a single line, and NO_WRAP stops Base64 from inserting line
     * breaks of its own.
     */
    private fun basicAuth(
        username: String,
        password: String,
    ): String {
        require(Regex("^[A-Za-z0-9._-]{1,64}$").matches(username))
        require(password.isNotEmpty() && password.length <= 256)

        require(
            !password.contains('\n') &&
                !password.contains('\r'),
        )

        val bytes =
            "$username:$password".toByteArray()

        return "Basic " +
            Base64.encodeToString(
                bytes,
                Base64.NO_WRAP,
            )
    }

    /**
     * Only the two constant URLs are accepted, and the parsed scheme and host are checked again.
     * With redirects off, a 3xx response reaches the caller as a non-200 code and is rejected, so
     * the credentials are not sent on to another location.
     */
    private fun connection(
        url: String,
        auth: String,
    ): HttpsURLConnection {
        require(
            url == MANIFEST ||
                url == APK_URL,
        ) {
            "Unapproved beta endpoint"
        }

        val target = URL(url)

        require(
            target.protocol == "https" &&
                target.host == "updates.example",
        )

        return (target.openConnection() as HttpsURLConnection).apply {
            instanceFollowRedirects = false

            connectTimeout = 15_000

            readTimeout = 30_000

            useCaches = false

            setRequestProperty(
                "Authorization",
                auth,
            )

            setRequestProperty(
                "Cache-Control",
                "no-store",
            )

            setRequestProperty(
                "Accept",
                if (url == MANIFEST) {
                    "application/json"
                } else {
                    "application/vnd.android.package-archive"
                },
            )
        }
    }

    /**
     * Every failed require throws IllegalArgumentException, and the JSON getters throw
     * JSONException when a key is missing or has the wrong type. In every case the connection is
     * closed in the finally block.
     */
    suspend fun check(
        context: Context,
        username: String,
        password: String,
    ): Latest = withContext(Dispatchers.IO) {
        requireOwner(context)

        val auth =
            basicAuth(username, password)

        val connection =
            connection(MANIFEST, auth)

        try {
            require(connection.responseCode == HttpURLConnection.HTTP_OK) {
                "Private beta access denied or unavailable"
            }

            // A value of -1 means the length is unknown, for example with a chunked response; the
            // read loop's cap is then the only limit.
            require(
                connection.contentLengthLong <= MAX_MANIFEST ||
                    connection.contentLengthLong == -1L,
            )

            val out =
                ByteArrayOutputStream()

            connection.inputStream.use { input ->
                val buffer =
                    ByteArray(2048)

                while (true) {
                    val read =
                        input.read(buffer)

                    if (read < 0) break

                    // The check runs before the write, so out never holds more than MAX_MANIFEST
                    // bytes. For example, with 16000 bytes already buffered, a 2048-byte read
                    // makes 18048, which is over 16384 and throws.
                    require(
                        out.size() + read <=
                            MAX_MANIFEST,
                    ) {
                        "Manifest oversized"
                    }

                    out.write(
                        buffer,
                        0,
                        read,
                    )
                }
            }

            val json =
                JSONObject(
                    out.toString("UTF-8"),
                )

            require(
                json.getInt("schema_version") == 1,
            )

            require(
                json.getString("channel") ==
                    "owner-beta",
            )

            // The manifest must declare itself non-public and a debug build.
            require(
                !json.getBoolean("public") &&
                    json.getBoolean("debug_build"),
            )

            require(
                json.getString(
                    "available_to",
                ) == "authenticated_owner_only",
            )

            require(
                json.getString("package_name") ==
                    context.packageName,
            )

            require(
                json.getString("apk_url") ==
                    APK_URL,
            )

            val size =
                json.getLong("size_bytes")

            val versionCode =
                json.getLong("version_code")

            val sha =
                json.getString("sha256")

            val manifestSigner =
                json.getString("signer_sha256")

            val versionName =
                json.getString("version_name")

            // The size must be between 100_000 and MAX_APK inclusive, so 99_999 fails and
            // 35_000_000 passes.
            require(
                versionCode > 0 &&
                    size in 100_000..MAX_APK,
            )

            require(
                sha.matches(Regex("^[0-9a-f]{64}$")),
            )

            // The manifest signer must equal both the pinned constant and the installed app's
            // signer, which is recomputed from the package manager here.
            require(
                manifestSigner == EXPECTED_CERT &&
                    manifestSigner ==
                    currentSigner(context),
            )

            require(
                versionName.length in 2..80,
            )

            // The optional fields default to empty strings. If the guard call inside also throws,
            // check throws and returns nothing.
            Latest(
                versionCode = versionCode,
                versionName = versionName,
                sizeBytes = size,
                sha256 = sha,
                signerSha256 = manifestSigner,
                notes = json.optString(
                    "release_notes_fa",
                    "",
                ).take(400),
                publishedAt = json.optString(
                    "updated_at_utc",
                    "",
                ).take(40),
            ).also { latest ->
                OwnerBetaMetadataGuard.verifyAndRemember(
                    context = context,
                    candidate = latest,
                )
            }
        } finally {
            connection.disconnect()
        }
    }

    internal fun requireManifestUnchanged(
        selected: Latest,
        current: Latest,
    ) {
        // Release notes and publishedAt are left out, so only a change to the installable identity
        // blocks the download.
        require(
            selected.versionCode ==
                current.versionCode &&
                selected.versionName ==
                current.versionName &&
                selected.sizeBytes ==
                current.sizeBytes &&
                selected.sha256 ==
                current.sha256 &&
                selected.signerSha256 ==
                current.signerSha256,
        ) {
            "Private beta release changed; refresh before downloading"
        }
    }

    /**
     * The steps run in a fixed order: owner checks, local sanity checks on latest, a fresh
     * manifest comparison, a streamed download with hashing, checks on the archive, and finally
     * the rename. Any failure throws, and the temporary file is deleted in finally.
     */
    suspend fun download(
        context: Context,
        latest: Latest,
        username: String,
        password: String,
    ): OwnerBetaPrograms.PreparedStoreUpgrade =
        withContext(Dispatchers.IO) {
            requireOwner(context)

            val installedInfo =
                installed(context)

            // The comparison is strictly greater, so a release with the same version code as the
            // installed app is rejected.
            require(
                latest.versionCode >
                    version(installedInfo),
            ) {
                "No newer beta version"
            }

            // This reuses the PackageInfo fetched above instead of querying the package manager a
            // second time.
            require(
                latest.signerSha256 ==
                    EXPECTED_CERT &&
                    signer(installedInfo) ==
                    EXPECTED_CERT,
            )

            require(
                latest.sha256.matches(
                    Regex("^[0-9a-f]{64}$"),
                ),
            )

            require(
                latest.sizeBytes in
                    100_000..MAX_APK,
            )

            // Re-read the manifest so the download matches the release the user selected.
            val current =
                check(
                    context,
                    username,
                    password,
                )

            // If the manifest has changed since latest was obtained, this throws before any APK
            // bytes are requested.
            requireManifestUnchanged(
                selected = latest,
                current = current,
            )

            val auth =
                basicAuth(username, password)

            val dir =
                File(
                    context.cacheDir,
                    "updates",
                )

            require(
                dir.exists() ||
                    dir.mkdirs(),
            )

            require(dir.isDirectory)

            // The temporary file has a fixed name, and any leftover from an earlier run is removed
            // before writing.
            val tmp =
                File(
                    dir,
                    "store-network-pending.apk",
                )

            require(
                !tmp.exists() ||
                    tmp.delete(),
            )

            val connection =
                connection(APK_URL, auth)

            try {
                require(
                    connection.responseCode ==
                        HttpURLConnection.HTTP_OK,
                ) {
                    "Private APK access denied"
                }

                // Content-Length must equal the expected size unless the server leaves it unknown
                // (-1).
                require(
                    connection.contentLengthLong ==
                        latest.sizeBytes ||
                        connection.contentLengthLong ==
                        -1L,
                ) {
                    "APK size metadata changed"
                }

                var total = 0L

                val digest =
                    MessageDigest.getInstance(
                        "SHA-256",
                    )

                FileOutputStream(tmp).use { out ->
                    connection.inputStream.use { input ->
                        val buffer =
                            ByteArray(
                                16384,
                            )

                        while (true) {
                            val read =
                                input.read(buffer)

                            if (read < 0) break

                            total += read

                            // The check runs before the write, so the file never grows past
                            // sizeBytes. For example, with sizeBytes 200_000 and 196_608 bytes
                            // read so far, another 16384-byte read gives 212_992 and throws.
                            if (
                                total > latest.sizeBytes ||
                                total > MAX_APK
                            ) {
                                throw IllegalArgumentException(
                                    "Unexpected APK " +
                                        "download size",
                                )
                            }

                            out.write(
                                buffer,
                                0,
                                read,
                            )

                            digest.update(
                                buffer,
                                0,
                                read,
                            )
                        }
                    }

                    // The file is flushed to storage before the package manager parses it and
                    // before it is renamed.
                    out.fd.sync()
                }

                // This catches a download that ended early, which the read loop on its own lets
                // through.
                require(
                    total == latest.sizeBytes,
                )

                require(
                    digest.digest()
                        .hex() ==
                        latest.sha256,
                ) {
                    "APK hash mismatch"
                }

                // A null result means the file could not be parsed as an APK.
                val archive =
                    context
                        .packageManager
                        .getPackageArchiveInfo(
                            tmp.absolutePath,
                            flags(),
                        ) ?: throw IllegalStateException(
                        "Downloaded file is not an APK",
                    )

                require(
                    archive.packageName ==
                        context.packageName,
                )

                require(
                    version(archive) ==
                        latest.versionCode,
                )

                require(
                    signer(archive) ==
                        EXPECTED_CERT,
                )

                // The file name comes from the version code, for example store-42.apk for version
                // 42. An existing file with that name is replaced.
                val name =
                    "store-${latest.versionCode}.apk"

                val target =
                    File(dir, name)

                require(
                    !target.exists() ||
                        target.delete(),
                )

                require(tmp.renameTo(target)) {
                    "Cannot stage private update"
                }

                // This runs on the renamed file, with the expected size and hash, before the file
                // is handed back to the caller.
                UpdateStagingIntegrity
                    .requireValid(
                        target,
                        dir,
                        name,
                        latest.sizeBytes,
                        latest.sha256,
                    )

                OwnerBetaPrograms.PreparedStoreUpgrade(
                    file = target,
                    size = latest.sizeBytes,
                    hash = latest.sha256,
                    code =
                        latest.versionCode,
                    cert =
                        EXPECTED_CERT,
                )
            } finally {
                // After a successful rename the temporary path no longer exists, so this delete
                // does nothing. After a failure it removes the partial download.
                tmp.delete()

                connection.disconnect()
            }
        }
}
