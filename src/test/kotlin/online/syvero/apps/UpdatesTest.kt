/*
 * Drives the update paths against files served through the StoreStub rule: auto-update discovery,
 * the update registry, the owner QA channel, staged-APK integrity and the download engine's row
 * states. Most checks compare the exact message that Feeds.refusal returns, so each test moves an
 * input past one gate at a time and reads which gate stops it. Shared objects such as
 * OfficialBetaUpdater's cached snapshot, the engine's per-id states and the loaded catalog are set
 * inside a test and reset before it ends or in forgetCatalog, because later tests read the same
 * objects.
 */
package online.syvero.apps

import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.Settings
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import online.syvero.apps.AppTransferState.Failed
import online.syvero.apps.AppTransferState.Paused
import online.syvero.apps.Feeds.entry
import online.syvero.apps.Feeds.refusal
import online.syvero.apps.SyveroDownloadEngine as Engine
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Jobs 19-21 (auto-update, update registry, owner QA) and the update rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    /**
     * Serves test bytes by host and path. stub.root is the folder behind it, and the registry test
     * deletes a file from it directly.
     */
    @get:Rule val stub = StoreStub()
    private val ctx = Feeds.ctx()
    /**
     * A fixed 100,000-byte body in which byte i is i*7 truncated. The registry's jotter row takes
     * its digest and size from this array.
     */
    private val apk = ByteArray(100_000) { (it * 7).toByte() }
    private val registryPath = "apps.example/updates/v2/index.json"

    /**
     * Clears the catalog that serveCatalog loads, so it does not carry into the next test.
     */
    @After fun forgetCatalog() = Feeds.forgetCatalog()

    /**
     * Publishes the shared catalog and rereads it with forceRefresh. The name and package edits in
     * the registry test show that registry reads are checked against it.
     */
    private fun serveCatalog() {
        stub.put("apps.primary.example/catalog/v3/apps.json", Feeds.sharedCatalog())
        SyveroDirectoryV2.read(ctx, forceRefresh = true)
    }

    /**
     * Builds a registry that passes every check: store and clash have no release, while jotter is
     * at version 5 with an upper-case APK digest, a repeated-AB signer and the 100,000-byte size.
     * The edit runs last, so a test can break one field.
     */
    private fun registry(edit: JSONObject.() -> Unit = {}) = JSONObject()
        .put("schema_version", 2).put("source", "syvero_apps_update_registry").put("generated_at", "2026-11-30")
        .put("auto_install_enabled", false).put("publication_enabled", true)
        .put("entries", JSONArray()
            .put(JSONObject().put("id", "store").put("name", "Syvero Apps").put("release_available", false).put("package_name", "online.syvero.apps"))
            .put(JSONObject().put("id", "jotter").put("name", "Jotter").put("release_available", true)
                .put("package_name", "online.example.jotter").put("version_code", 5).put("version_name", "1.5")
                .put("apk_url", "https://apps.example/releases/apk/jotter/jotter-5.apk").put("apk_sha256", Feeds.sha(apk).uppercase())
                .put("signer_sha256", "AB".repeat(32)).put("size_bytes", 100_000))
            .put(JSONObject().put("id", "clash").put("name", "Clash").put("release_available", false)))
        .apply(edit).toString().toByteArray()

    /**
     * Marks the test app debuggable, which the owner QA paths require and production staging
     * refuses.
     */
    private fun ownerBuild() {
        ctx.applicationInfo.flags = ctx.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    }

    @Test fun job19_autoUpdateFindsOnlyTrustedOlderInstalls() = runBlocking<Unit> {
        // WIFI_ONLY is the mode before any has been set, and setMode persists for the next
        // initialize.
        assertEquals(AutoUpdateMode.WIFI_ONLY, SyveroAutoUpdateManager.initialize(ctx))
        SyveroAutoUpdateManager.setMode(ctx, AutoUpdateMode.OFF)
        assertEquals(AutoUpdateMode.OFF, SyveroAutoUpdateManager.initialize(ctx))
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        // A network with internet but without NOT_METERED counts as metered, and adding that
        // capability flips the result.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertFalse(SyveroAutoUpdateManager.isCurrentlyUnmetered(ctx))
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertTrue(SyveroAutoUpdateManager.isCurrentlyUnmetered(ctx))

        // The catalog pins jotter and clash to CERT; the feed stops at the built-in key, so no check time is kept.
        stub.put("apps.primary.example/catalog/v3/apps.json", Feeds.sharedCatalog())
        stub.put("apps.vendor.example/updates/v3/official.json", Feeds.signed(Feeds.payload(5, entry("store", 10))))
        assertNull(SyveroAutoUpdateManager.runDiscoveryAndMaybeAutoUpdate(ctx, forceRefresh = true))
        assertEquals(0L, SyveroAutoUpdateManager.status.value.lastCheckedEpochMs)
        // A failed check still clears checkingNow.
        assertFalse(SyveroAutoUpdateManager.status.value.checkingNow)
        Feeds.install("online.example.jotter", 3, Feeds.CERT)
        Feeds.install("online.example.clash", 3, Feeds.OTHER_CERT)
        val snap = Feeds.snapshot(entry("store", 10), entry("jotter"), entry("clash"), entry("absent"))
        // Only jotter qualifies: clash is installed under a certificate other than its pin, absent
        // is not installed, and store is not returned.
        assertEquals(listOf("jotter"), SyveroAutoUpdateManager.findEligibleUpdates(ctx, snap).map { it.id })

        // With background downloads allowed, the mode decides: Off starts nothing, Wi-Fi only on this unmetered network starts jotter.
        OfficialBetaUpdater.cachedSnapshot = Feeds.snapshot(entry("store", 10), entry("jotter", signer = Feeds.sha(Feeds.CERT)))
        OfficialBetaUpdater.lastFeedCheckClockMs = System.currentTimeMillis()
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        SyveroAutoUpdateManager.runDiscoveryAndMaybeAutoUpdate(ctx, allowBackgroundDownload = true)
        // OFF leaves jotter idle even with background downloads allowed.
        assertEquals(AppTransferState.Idle, Engine.stateFor("jotter"))
        SyveroAutoUpdateManager.setMode(ctx, AutoUpdateMode.WIFI_ONLY)
        SyveroAutoUpdateManager.runDiscoveryAndMaybeAutoUpdate(ctx, allowBackgroundDownload = true)
        assertNotEquals(AppTransferState.Idle, Engine.stateFor("jotter"))
        while (Engine.hasActiveTransfers()) Thread.sleep(20) // it ends at the store-signer gate
        // Cancelling jotter and dropping the cached snapshot and the install permission keeps this
        // state out of later tests.
        Engine.cancel(ctx, OfficialBetaUpdater.cachedSnapshot!!.entries[1])
        OfficialBetaUpdater.cachedSnapshot = null
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)
    }

    @Test fun job20_updateRegistryStopsAtTheInstalledSigner() = runBlocking<Unit> {
        serveCatalog()
        stub.put(registryPath, registry())
        val snap = SyveroUpdateManager.readUpdateRegistry()
        // Entries keep the registry's order, and both hex digests come back lower-case.
        assertEquals(listOf("store", "jotter", "clash"), snap.entries.map { it.id })
        val jotter = snap.entries[1]
        assertEquals("ab".repeat(32), jotter.signerSha256)
        assertEquals(Feeds.sha(apk), jotter.apkSha256)
        Feeds.install("online.example.jotter", 3, Feeds.CERT)
        // jotter is installed with CERT, but the registry names another signer, so preparing the
        // upgrade is refused.
        assertEquals("Signer mismatch", refusal { SyveroUpdateManager.prepareVerifiedUpgrade(ctx, jotter) })
        // With a staged file in place, launching the installer rechecks the installed signer and
        // refuses for the same reason.
        val staged = File(ctx.cacheDir, "updates/jotter-5.apk").apply { parentFile!!.mkdirs(); writeBytes(apk) }
        assertEquals("Installed signer changed since verification",
            refusal { SyveroUpdateManager.launchUserConfirmedInstaller(ctx, staged, jotter) })
        SyveroUpdateManager.openUnknownSourcesSettings(ctx)
        val settings = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:online.syvero.apps", settings.dataString)
    }

    @Test fun job21_ownerQaStopsAtTheQaSignerAndPinnedAssets() = runBlocking<Unit> {
        val latest = OwnerBetaRemoteUpdater.Latest(5, "1.5", 100_000, "ab".repeat(32), "cd".repeat(32), "", Instant.now().toString())
        // In a non-debuggable build, each owner entry point refuses with its own message.
        assertEquals("Not an owner QA build", refusal { OwnerBetaRemoteUpdater.check(ctx, "qa", "pw") })
        assertEquals("Only owner QA stores beta auth", refusal { OwnerBetaCredentialVault.hasSaved(ctx) })
        assertEquals("QA only", refusal { OwnerBetaMetadataGuard.verifyAndRemember(ctx, latest) })
        ownerBuild()
        // Once the build is debuggable, check and download stop at the APK signature identity, and
        // prepareStoreUpgrade fails a plain require.
        assertEquals("Invalid APK signature identity", refusal { OwnerBetaRemoteUpdater.check(ctx, "qa", "pw") })
        assertEquals("Invalid APK signature identity", refusal { OwnerBetaRemoteUpdater.download(ctx, latest, "qa", "pw") })
        assertEquals("Failed requirement.", refusal { OwnerBetaPrograms.prepareStoreUpgrade(ctx, Uri.parse("content://docs/store.apk")) })
        // prepareBundled is refused and leaves neither a staged APK nor an install behind.
        refusal { OwnerBetaPrograms.prepareBundled(ctx, "manor") }
        assertFalse(File(ctx.cacheDir, "updates/manor-9.apk").exists())
        assertFalse(OwnerBetaPrograms.installed(ctx, "manor"))

        // The keystore provider must be installed before saving. Credentials then round-trip
        // exactly, and forget removes them.
        AndroidKeyStoreStub.install()
        val credentials = OwnerBetaCredentialVault.Credentials("qa.owner", "s3cret pass")
        OwnerBetaCredentialVault.save(ctx, credentials)
        assertTrue(OwnerBetaCredentialVault.hasSaved(ctx))
        assertEquals(credentials, OwnerBetaCredentialVault.load(ctx))
        OwnerBetaCredentialVault.forget(ctx)
        assertFalse(OwnerBetaCredentialVault.hasSaved(ctx))
        assertNull(OwnerBetaCredentialVault.load(ctx))
    }

    @Test fun registryRefusesMismatchedOrUnsafeEntries() {
        serveCatalog()
        // row reads one entry. refused publishes the edited registry and returns the message from
        // reading it.
        fun JSONObject.row(i: Int) = getJSONArray("entries").getJSONObject(i)
        fun refused(edit: JSONObject.() -> Unit): String? {
            stub.put(registryPath, registry(edit))
            return refusal { SyveroUpdateManager.readUpdateRegistry() }
        }
        // Each edit breaks one rule and fails a plain require: dropping clash, renaming it or
        // giving it a package, publication off, auto-install on, a COMPAT signer for jotter, an
        // APK path under another app's folder, or a size one byte short.
        for (edit in listOf<JSONObject.() -> Unit>(
            { getJSONArray("entries").remove(2) },
            { row(2).put("name", "Other") },
            { row(2).put("package_name", "online.example.clash") },
            { put("publication_enabled", false) },
            { put("auto_install_enabled", true) },
            { row(1).put("signer_sha256", Feeds.COMPAT) },
            { row(1).put("apk_url", "https://apps.example/releases/apk/store/jotter-5.apk") },
            { row(1).put("size_bytes", 99_999) },
        )) assertEquals("Failed requirement.", refused(edit))
        // Roughly 70,000 bytes of padding trips the registry size limit.
        assertEquals("Oversized registry", refused { put("pad", "x".repeat(70_000)) })
        Files.delete(stub.root.resolve(registryPath))
        assertEquals("Update registry unavailable", refusal { SyveroUpdateManager.readUpdateRegistry() })
    }

    @Test fun stagedApkMustMatchItsApprovalExactly() {
        val debugBuild = "Production updates forbidden in a debuggable build"
        // The call passes with 0 and FLAG_DEBUGGABLE (2), while both 2 with 2 and 0 with 0 are
        // refused.
        UpdateStagingIntegrity.requireNonDebuggable(0, ApplicationInfo.FLAG_DEBUGGABLE)
        assertEquals(debugBuild, refusal { UpdateStagingIntegrity.requireNonDebuggable(2, 2) })
        assertEquals(debugBuild, refusal { UpdateStagingIntegrity.requireNonDebuggable(0, 0) })
        val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        val file = File(dir, "jotter-5.apk").apply { writeBytes(apk) }
        val hash = Feeds.sha(apk)
        // The defaults describe the valid staged file, so each call changes one argument and reads
        // which check fails.
        fun refused(f: File = file, name: String = file.name, length: Long = 100_000, sha: String = hash, approved: File = dir) =
            refusal { UpdateStagingIntegrity.requireValid(f, approved, name, length, sha) }
        UpdateStagingIntegrity.requireValid(file, dir, file.name, 100_000, hash)
        // The given name must be the file's own name.
        assertEquals("Invalid staged APK identity", refused(name = "jotter-05.apk"))
        // A length one short and an upper-case digest fail as unapproved, while 100,001 and a
        // different lower-case digest fail as changed.
        assertEquals("Unapproved staged APK size", refused(length = 99_999))
        assertEquals("Unapproved staged APK digest", refused(sha = hash.uppercase()))
        // A missing file and a symbolic link to the real APK are both refused.
        assertEquals("Missing or linked staged APK", refused(f = File(dir, "jotter-6.apk"), name = "jotter-6.apk"))
        val link = Files.createSymbolicLink(dir.toPath().resolve("link-5.apk"), file.toPath()).toFile()
        assertEquals("Missing or linked staged APK", refused(f = link, name = link.name))
        // The file must sit inside the approved folder.
        assertEquals("Staged APK is outside the approved path", refused(approved = ctx.filesDir))
        assertEquals("Staged APK length changed", refused(length = 100_001))
        assertEquals("Staged APK SHA-256 changed", refused(sha = "0".repeat(64)))
    }

    @Test fun ownerBetaGuardBlocksRollbackReplacementAndStaleMetadata() {
        ownerBuild()
        val now = Instant.now()
        fun latest(code: Long, hash: String = "ab", at: Instant = now) =
            OwnerBetaRemoteUpdater.Latest(code, "1.$code", 100_000, hash.repeat(32), "cd".repeat(32), "", at.toString())
        fun refused(l: OwnerBetaRemoteUpdater.Latest) = refusal { OwnerBetaMetadataGuard.verifyAndRemember(ctx, l, now) }
        // Remembering the same metadata twice is accepted.
        OwnerBetaMetadataGuard.verifyAndRemember(ctx, latest(5), now)
        OwnerBetaMetadataGuard.verifyAndRemember(ctx, latest(5), now)
        // Against the remembered version 5, a different hash at 5 counts as a replacement and
        // version 4 as a rollback.
        assertEquals("Same-version APK replacement blocked", refused(latest(5, "ef")))
        assertEquals("Private release rollback blocked", refused(latest(4)))
        // A timestamp 31 days old, one 10 minutes ahead, or an empty one is refused, each with its
        // own message.
        assertEquals("Private release metadata expired", refused(latest(7, at = now.minus(Duration.ofDays(31)))))
        assertEquals("Private release timestamp is in the future", refused(latest(7, at = now.plusSeconds(600))))
        assertEquals("Private release timestamp missing or invalid", refused(latest(7).copy(publishedAt = "")))
        // Removing the stored sha256 from the high-water preferences makes the remembered history
        // unreadable.
        ctx.getSharedPreferences("owner_beta_manifest_highwater_v1", 0).edit().remove("sha256").commit()
        assertEquals("Private release history corrupt", refused(latest(7)))
    }

    @Test fun downloadRowsFollowDiskGateAndInstallOutcomes() {
        // A 200,000-byte entry whose resume file already holds 60,000 bytes.
        val e = entry("spool", size = 200_000)
        val id = e.id
        val snap = Feeds.snapshot(entry("store", 10), e)
        OfficialBetaUpdater.resumeFileFor(ctx, e).writeBytes(ByteArray(60_000))
        // Syncing turns the bytes on disk into a Paused row.
        Engine.syncPersistedDiskStates(ctx, snap, setOf("store"))
        assertEquals(Paused(60_000, 200_000), Engine.stateFor(id))
        // Resuming stops at the store-signer gate; the saved bytes stay for a retry.
        Engine.startOrResumeOfficial(ctx, e)
        // Waits up to 200 × 50 ms = 10 s for the row to fail.
        repeat(200) { if (Engine.stateFor(id) !is Failed) Thread.sleep(50) }
        val failed = Engine.stateFor(id) as Failed
        // 60,000 B is about 58.6 KB and is shown rounded down as 58 KB. The bytes stay resumable.
        assertEquals("Interrupted; 58 KB saved", failed.messageEn)
        assertEquals(60_000L, failed.resumableBytes)

        // A failed install moves the row from awaiting confirmation to Failed and raises
        // installRevision by one.
        val revision = Engine.installRevision.value
        Engine.onAwaitingUserConfirmation(id)
        assertEquals(AppTransferState.AwaitingConfirmation, Engine.stateFor(id))
        Engine.onInstallFinished(id, succeeded = false, aborted = false, versionName = "1.5")
        assertEquals("Installation did not complete", (Engine.stateFor(id) as Failed).messageEn)
        assertEquals(revision + 1, Engine.installRevision.value)
        // Pruning with the id installed clears the failed row, but a Paused row restored by
        // syncing again survives pruning.
        Engine.pruneCompletedInstalled(ctx, setOf(id))
        assertEquals(AppTransferState.Idle, Engine.stateFor(id))
        Engine.syncPersistedDiskStates(ctx, snap, emptySet())
        Engine.pruneCompletedInstalled(ctx, setOf(id))
        assertTrue(Engine.stateFor(id) is Paused)
        // Cancel resets the row and deletes the resume bytes.
        Engine.cancel(ctx, e)
        assertEquals(AppTransferState.Idle, Engine.stateFor(id))
        assertEquals(0L, OfficialBetaUpdater.resumableBytesAvailable(ctx, e))

        // A 5-byte leftover in the updates folder counts toward the cache size. Clearing removes
        // that one file and leaves zero.
        File(ctx.cacheDir, "updates").mkdirs()
        File(ctx.cacheDir, "updates/old-1.apk").writeBytes(ByteArray(5))
        assertEquals(5L, Engine.cacheSizeBytes(ctx))
        assertEquals(1, Engine.clearInactiveCache(ctx))
        assertEquals(0L, Engine.cacheSizeBytes(ctx))
    }
}
