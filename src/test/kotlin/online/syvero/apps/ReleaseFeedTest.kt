/*
 * Checks the signed release feed and the install steps built on it. The official path must refuse
 * a feed signed with the test key, and every install call must stop at the store-signer gate.
 * verifyForTests and verifyAndRememberForTests take the test public key, so the feed's other rules
 * can be exercised directly: signature, canonical Base64, lifetime, duplicate ids, remembered
 * sequences and signers. requireEntry, requireInstallTarget and orderedDownloadUrls check each
 * entry's identity, its endpoints and mirror order, and the installed signer.
 */
package online.syvero.apps

import android.provider.Settings
import java.io.File
import java.security.KeyPairGenerator
import java.time.Instant
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.internal.Ref
import online.syvero.apps.Feeds.entry
import online.syvero.apps.Feeds.payload
import online.syvero.apps.Feeds.refusal
import online.syvero.apps.Feeds.signed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 17 and 18 (official feed and install) and the feed's rules, behind the built-in key and the store signer. */
@RunWith(RobolectricTestRunner::class)
class ReleaseFeedTest {
    @get:Rule val stub = StoreStub()
    private val ctx = Feeds.ctx()
    /**
     * official is the signer a store entry may rotate to.
     */
    private val official = OfficialReleaseMetadata.OFFICIAL_SYVERO_SIGNER
    /**
     * Picks the first rotatable legacy signer other than the compatibility one; first throws if
     * there is none.
     */
    private val legacy = OfficialReleaseMetadata.ROTATABLE_LEGACY_SIGNERS.first { it != Feeds.COMPAT }

    @Test fun job17_officialFeedStopsAtTheBuiltInKey() {
        // The envelope is signed with the test key, not the built-in one, so the network check
        // refuses it by its signature.
        val env = signed(payload(5, entry("store", 10)))
        stub.put("apps.vendor.example/updates/v3/official.json", env) // v5 and v4 answer 404
        assertEquals("Official release signature rejected", refusal { OfficialBetaUpdater.check(ctx, true) })
        // The refused check leaves no cached feed. Writing the same envelope there by hand still
        // gives no disk snapshot.
        val saved = File(ctx.filesDir, "syvero_catalog_cache/official_feed_v5.json")
        assertFalse(saved.exists())
        saved.parentFile!!.mkdirs()
        saved.writeBytes(env)
        assertNull(OfficialBetaUpdater.loadDiskSnapshot(ctx))
        // Verifying against the test key accepts the same bytes, which gives a snapshot for the
        // install steps below.
        val snap = OfficialReleaseMetadata.verifyForTests(env, Feeds.publicKey, Instant.now())
        assertEquals(5L, snap.sequence)
        val prepared = PreparedOfficialInstall(saved, snap.entries[0], snap)
        // Each step past the feed refuses with STORE_GATE.
        for (call in listOf<suspend () -> Any?>(
            { checkOfficialSnapshot(ctx, true) },
            { prepareResumableInstall(ctx, snap.entries[0], { _, _, _, _ -> }, true, Ref.BooleanRef(), Ref.ObjectRef()) },
            { launchOfficialInstall(ctx, prepared, Ref.BooleanRef()) },
        )) assertEquals(STORE_GATE, refusal(call))
    }

    @Test fun job18_officialInstallStopsAtTheStoreSigner() {
        val snap = Feeds.snapshot(entry("store", 10), entry("jotter"))
        val jotter = snap.entries[1]
        // The APK file is never created; every call below is still expected to give STORE_GATE.
        val prepared = PreparedOfficialInstall(File(ctx.filesDir, "syvero_apk_store/x.apk"), jotter, snap)
        for (call in listOf<suspend () -> Any?>(
            { OfficialBetaUpdater.prepare(ctx, jotter) },
            { OfficialBetaUpdater.prepareResumable(ctx, jotter) },
            { OfficialBetaUpdater.launch(ctx, prepared) },
            { SyveroSessionInstaller.installVerifiedOfficial(ctx, prepared) },
        )) assertEquals(STORE_GATE, refusal(call))

        val intent = SyveroSessionInstaller.buildDirectApkInstallIntent(ctx, File(ctx.cacheDir, "updates/jotter-5.apk"))
        // The URI uses the updatefiles authority and keeps the updates/ path under the cache
        // directory.
        assertEquals("content://online.syvero.apps.updatefiles/updates/jotter-5.apk", intent.data.toString())
        val pm = shadowOf(ctx.packageManager)
        val started = shadowOf(RuntimeEnvironment.getApplication())
        // Without install permission the call returns false and opens the unknown-sources
        // settings.
        pm.setCanRequestPackageInstalls(false)
        assertFalse(SyveroSessionInstaller.launchInstallOrUnknownSourcesSettings(ctx, intent))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.nextStartedActivity.action)
        // With permission it returns true and starts the install intent it was given.
        pm.setCanRequestPackageInstalls(true)
        assertTrue(SyveroSessionInstaller.launchInstallOrUnknownSourcesSettings(ctx, intent))
        assertEquals(intent.data, started.nextStartedActivity.data)
    }

    @Test fun feedAcceptsOnlyCanonicalSignedCurrentPayloads() {
        val store = entry("store", 10)
        val good = payload(5, store)
        fun refused(env: ByteArray, key: String = Feeds.publicKey) =
            refusal { OfficialReleaseMetadata.verifyForTests(env, key, Instant.now()) }
        val snap = OfficialReleaseMetadata.verifyForTests(signed(good), Feeds.publicKey, Instant.now())
        assertEquals(5L, snap.sequence)
        assertEquals(Feeds.sha(good), snap.payloadSha256)
        assertEquals(listOf(store), snap.entries)
        // The payload carries sequence 5 but the signature covers sequence 6, so the bytes and
        // signature disagree.
        assertEquals("Official release signature rejected", refused(Feeds.envelope(Feeds.b64(good), Feeds.sign(payload(6, store)))))
        val small = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
        // The signature matches its key, yet the 1024-bit key fails a bare require.
        assertEquals("Failed requirement.", refused(Feeds.envelope(Feeds.b64(good), Feeds.sign(good, small.private)), Feeds.b64(small.public.encoded)))
        // The same bytes and a valid signature, but Base64 with a padding bit set.
        assertEquals("Non-canonical envelope encoding", refused(Feeds.envelope(nonCanonical(good), Feeds.sign(good))))
        val now = Instant.now()
        // Issued 40 days ago with the default 30-day lifetime, so it has expired.
        assertEquals("Release metadata expired", refused(signed(payload(5, store, issued = now.minusSeconds(40L * 86_400)))))
        // Issued ten minutes ahead of now.
        assertEquals("Release issued in future", refused(signed(payload(5, store, issued = now.plusSeconds(600)))))
        // A 91-day lifetime is refused; the default 30 days is accepted.
        assertEquals("Release metadata lifetime exceeds policy", refused(signed(payload(5, store, days = 91))))
        // The duplicate is refused even though the second jotter has another version code.
        assertEquals("Duplicate official product ID: jotter", refused(signed(payload(5, store, entry("jotter"), entry("jotter", 6)))))
        // A payload without the store entry fails a bare require.
        assertEquals("Failed requirement.", refused(signed(payload(5, entry("jotter")))))
        // A well-formed hash that is not an approved signer.
        assertEquals("Unapproved APK signer", refused(signed(payload(5, entry("store", 10, "ab".repeat(32))))))
    }

    @Test fun rememberedFeedBlocksRollbackReplacementAndSignerSwaps() {
        val issued = Instant.now().minusSeconds(3600)
        // Every payload shares one issued time, so the same sequence and apps sign identical
        // bytes. That is why re-remembering the first payload is accepted, while the history lives
        // in the named preferences.
        fun remember(seq: Long, vararg apps: OfficialReleaseEntry, prefs: String = "official_update_test_history") =
            OfficialReleaseMetadata.verifyAndRememberForTests(ctx, signed(payload(seq, *apps, issued = issued)), Feeds.publicKey, Instant.now(), prefs)
        fun refused(seq: Long, vararg apps: OfficialReleaseEntry) = refusal { remember(seq, *apps) }
        val store = entry("store", 10)
        // The production history name is refused, so tests cannot write into it.
        assertEquals("Failed requirement.", refusal { remember(5, store, prefs = "official_release_highwater_v1") })
        remember(5, store, entry("jotter", 4))
        assertEquals(5L, remember(5, store, entry("jotter", 4)).sequence)
        // Sequence 5 again but with different content.
        assertEquals("Signed sequence was replaced", refused(5, store))
        assertEquals("Release sequence rollback rejected", refused(4, store, entry("jotter", 4)))
        // The remembered store code is 10, so 9 is a rollback even at a newer sequence.
        assertEquals("App version rollback rejected", refused(6, entry("store", 9)))
        // Same code 10, but the salt changes the APK hash.
        assertEquals("Same-version APK replacement rejected", refused(6, entry("store", 10, salt = "b")))
        // The compatibility signer may rotate to the official one; a listed app may change at a newer sequence.
        val rotated = remember(6, entry("store", 11, official), entry("jotter", 3, "ab".repeat(32)))
        assertEquals(official, rotated.entries[0].signerSha256)
        // After rotating to official, going back to the default compatibility signer counts as a
        // swap.
        assertEquals("Silent signer key swap rejected for store", refused(7, entry("store", 12)))
    }

    @Test fun entriesArePinnedToTheirIdentityEndpointsAndInstalledSigner() {
        val jotter = entry("jotter")
        val store = entry("store")
        val mirror = jotter.apkUrl.replace("apps.vendor", "ru-dl.apps.vendor")
        fun refused(e: OfficialReleaseEntry) = refusal { OfficialReleaseMetadata.requireEntry(e) }
        // A ru mirror on its regional download host is accepted.
        OfficialReleaseMetadata.requireEntry(jotter.copy(mirrorUrls = mapOf("ru" to mirror)))
        assertEquals("Invalid or excluded product ID", refused(jotter.copy(id = "mir")))
        assertEquals("Unapproved package identity", refused(store.copy(packageName = "online.other.store")))
        assertEquals("Unapproved APK signer", refused(store.copy(signerSha256 = "ab".repeat(32))))
        assertEquals("Debug APK is not an official release", refused(store.copy(debuggable = true)))
        assertEquals("Dynamic product cannot claim a reserved vendor package name", refused(jotter.copy(packageName = "online.syvero.manor")))
        // The APK must stay on the vendor host; the primary host is refused.
        assertEquals("Unapproved immutable APK endpoint", refused(jotter.copy(apkUrl = jotter.apkUrl.replace("vendor", "primary"))))
        assertEquals("Unapproved mirror region: us", refused(jotter.copy(mirrorUrls = mapOf("us" to mirror))))
        // A query string makes the mirror URL unapproved.
        assertEquals("Unapproved mirror APK endpoint", refused(jotter.copy(mirrorUrls = mapOf("ru" to "$mirror?x=1"))))

        // code and signer describe the installed app, and null means it is not installed.
        fun target(e: OfficialReleaseEntry, code: Long?, signer: String?) = refusal { OfficialBetaUpdater.requireInstallTarget(e, code, signer) }
        OfficialBetaUpdater.requireInstallTarget(jotter, null, null)
        // Upgrading from store 9 signed by the legacy key to 10 signed by the official key is
        // allowed.
        OfficialBetaUpdater.requireInstallTarget(entry("store", 10, official), 9, legacy)
        assertEquals("Store upgrade requires an installed store", target(store, null, null))
        assertEquals("Incomplete installed identity", target(jotter, 3, null))
        assertEquals("Installed application uses a different signer", target(jotter, 3, "ab".repeat(32)))
        // The same legacy installed signer does not admit an entry under the compatibility signer.
        assertEquals("Installed application uses a different signer", target(store, 3, legacy))
        // The installed code equals the entry's code, 5.
        assertEquals("No newer official version", target(jotter, 5, Feeds.COMPAT))
    }

    @Test fun mirrorsAreTriedByRegionBeforeThePrimary() {
        val base = entry("jotter")
        // Three regional mirrors plus a cdn entry, each on its own host.
        val mirrors = listOf("ru", "ir", "eu").associateWith { base.apkUrl.replace("apps.vendor", "$it-dl.apps.vendor") } +
            ("cdn" to base.apkUrl.replace("apps.vendor", "cdn.apps.vendor"))
        // Time zone and locale are JVM-wide, so they are saved here and restored in finally.
        val zone = TimeZone.getDefault()
        val locale = Locale.getDefault()
        fun order(tz: String, lang: String): List<String> {
            TimeZone.setDefault(TimeZone.getTimeZone(tz))
            Locale.setDefault(Locale(lang))
            // Each URL is mapped back to its mirror key; the entry's own URL becomes "primary".
            return OfficialBetaUpdater.orderedDownloadUrls(base.copy(mirrorUrls = mirrors))
                .map { url -> mirrors.entries.firstOrNull { it.value == url }?.key ?: "primary" }
        }
        try {
            assertEquals(listOf(base.apkUrl), OfficialBetaUpdater.orderedDownloadUrls(base))
            // The Moscow zone puts ru first and drops ir; the fa language puts ir first and drops
            // ru; otherwise only cdn, eu and primary remain.
            assertEquals(listOf("ru", "cdn", "eu", "primary"), order("Europe/Moscow", "en"))
            assertEquals(listOf("ir", "cdn", "eu", "primary"), order("UTC", "fa"))
            assertEquals(listOf("cdn", "eu", "primary"), order("UTC", "en"))
        } finally {
            TimeZone.setDefault(zone)
            Locale.setDefault(locale)
        }
    }

    /** The same bytes in Base64 with a padding bit set, which a lenient decoder still reads. */
    private fun nonCanonical(p: ByteArray): String {
        // When the size is a multiple of 3 there is no padding, so a space is appended to make an
        // '=' appear; without one, indexOf would give -1.
        val s = Feeds.b64(if (p.size % 3 == 0) p + ' '.code.toByte() else p)
        // The last data character before the padding, whose low bits a canonical encoder leaves
        // zero.
        val i = s.indexOf('=') - 1
        val abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
        // Moving one place along the alphabet sets the lowest of those bits. For example, index 16
        // becomes 17, which stays in range because a canonical index there is even, and a lenient
        // decoder drops the bit.
        return s.replaceRange(i, i + 1, abc[abc.indexOf(s[i]) + 1].toString())
    }

    companion object {
        /** The store-signer gate's refusal under Robolectric, whose package manager holds no signer for the store. */
        const val STORE_GATE = "Missing installed signer"
    }
}
