/*
 * Runs the updates and settings tabs against installed packages and a feed held through AppTest's
 * releases helper. The updates test builds three installed apps, a partial download file and a
 * release feed, then checks counts, order, buttons and the auto-update choice saved in
 * SyveroAutoUpdateManager's preferences. The settings test checks the last-check line, the network
 * mode, the unknown-sources shortcut, the feed rows, media clearing, the certificate audit count
 * and the language switch.
 */
package online.syvero.apps

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import java.io.File
import online.syvero.apps.Feeds.catalogApp
import online.syvero.apps.Feeds.entry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 11 and 12: the updates tab and the settings tab. */
class SettingsAndUpdatesTest : AppTest() {
    /**
     * Re-read on each access so every until sees the latest saved mode.
     */
    private val autoPrefs get() = ctx.getSharedPreferences(SyveroAutoUpdateManager.PREFS_NAME, 0)
    /**
     * True when exactly one node has the label and is selected.
     */
    private fun selected(label: String) = nodes(hasText(label) and isSelected()).fetchSemanticsNodes().size == 1

    @Test fun job11_updatesTabListsInstalledAppsUpdatesFirstAndUpdatesAll() {
        val j = "Jotter (Notes)"
        val cert = Feeds.sha(Feeds.CERT)
        // Signed by CERT's hash with 200,000 bytes, so the 60,000-byte resume file below is 30% of
        // it.
        val clash = entry("clash", size = 200_000, signer = cert)
        Feeds.install("online.example.memo", 1, Feeds.CERT)
        Feeds.install("online.example.jotter", 3, Feeds.CERT)
        Feeds.install("online.example.clash", 3, Feeds.OTHER_CERT) // installed from elsewhere: a cross-signer update
        OfficialBetaUpdater.resumeFileFor(ctx, clash).writeBytes(ByteArray(60_000))
        serve(catalog(store, catalogApp("memo", "Memo", "package_name" to "online.example.memo"), jotter,
            catalogApp("clash", "Clash", "package_name" to "online.example.clash", "signer_sha256" to cert)))
        start()
        tab("Updates")
        // Before the feed arrives, none of the three installed apps has an update.
        see("0 updates of 3 installed apps")
        assertEquals(listOf("Memo", j, "Clash"), texts().filter { it in setOf("Memo", j, "Clash") })
        releases(entry("jotter", signer = cert), clash) // the verified feed, held as the release check keeps it
        tap("Check now")
        // Jotter and Clash move from 3 to 5; Memo has no entry in the feed.
        see("2 updates of 3 installed apps")
        see("Paused · 30%")
        // The paused download comes first, then the ready update, and the app without an update
        // comes last.
        assertEquals(listOf("Clash", "Paused · 30%", j, "Memo"), texts().filter { it in setOf("Memo", j, "Clash", "Paused · 30%") })
        assertEquals(listOf("Resume", "Update", "Open"), texts().filter { it in setOf("Resume", "Update", "Open") })
        // Wi-Fi only is the mode before any choice.
        assertTrue(selected("Wi-Fi only"))
        tap("Off")
        // The mode is stored asynchronously, so the test waits for the key and then for the pill.
        until { autoPrefs.getString("auto_update_mode", null) == AutoUpdateMode.OFF.key }
        until { selected("Off") }
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        tap("Update all") // starts jotter's download, which stops at the store-signer gate
        see("Download failed — tap to retry")
    }

    @Test fun job12_settingsTabCardsDoTheirJobs() {
        releases()
        // A 2048-byte file in the media folder, shown below as "2 KB".
        val media = File(ctx.filesDir, "store_media_v4").apply { mkdirs() }.resolve("a.img").apply { writeBytes(ByteArray(2048)) }
        serve()
        start()
        tab("Settings")
        // sub makes the match a substring, because the time after the label varies.
        see("Last check: ", sub = true)
        gone("Last check: never", sub = true) // the start's release check was recorded
        tap("Any network")
        until { autoPrefs.getString("auto_update_mode", null) == AutoUpdateMode.ANY_NETWORK.key }
        tap("Allow installs")
        val shell = shadowOf(RuntimeEnvironment.getApplication() as Application)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shell.nextStartedActivity.action)
        see("Signed Releases")
        // The rows between the two labels, in order.
        assertEquals(listOf("RSA-3072 Signed Feed Telemetry", "Sequence", "1", "Signed Releases", "1"), between("Official release", "Expires UTC"))
        see("2 KB in logos, images and temp files")
        // Clearing deletes the media file and the count drops to 0 B.
        tap("Clear")
        see("0 B in logos, images and temp files")
        assertFalse(media.exists())
        see("Audits run on this device and nothing is sent to a server")
        see("⚠ Warning: 1 installed package(s) failed publisher signature verification!") // the host's own unsigned package
        // Installed with the other certificate, so the rerun audit counts one more failure.
        Feeds.install("online.syvero.manor", 2, Feeds.OTHER_CERT)
        tap("Run Certificate Audit Again")
        see("⚠ Warning: 2 installed package(s) failed publisher signature verification!")
        assertFalse(selected("Русский"))
        tap("Русский")
        see("Защита и настройки")
        assertTrue(selected("Русский"))
    }
}
