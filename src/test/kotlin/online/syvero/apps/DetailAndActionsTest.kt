/*
 * Drives the running app through AppTest to check the product detail, each card's primary action,
 * the download queue with its notification and the installed-apps scan. Each test first sets up a
 * release feed, files on disk or installed packages. It then serves a catalog, starts
 * MainActivity, and reads or taps texts on screen. Side effects such as started activities and
 * services are read from the Robolectric shadows of the application and package manager.
 */
package online.syvero.apps

import android.app.Application
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.time.Duration
import kotlinx.coroutines.sync.Semaphore
import online.syvero.apps.Feeds.catalogApp
import online.syvero.apps.Feeds.entry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 8, 9, 10 and 16: the product detail, the cards' primary action, downloads and the installed-apps snapshot. */
class DetailAndActionsTest : AppTest() {
    private val j = "Jotter (Notes)"
    /**
     * Records the activities and services the app starts, read later through nextStartedActivity
     * and nextStartedService.
     */
    private val shell = shadowOf(RuntimeEnvironment.getApplication() as Application)
    /**
     * Matches a label only inside a node with the product name among its ancestors, so the same
     * button text on other cards is not picked.
     */
    private fun card(name: String, label: String) = nodes(hasText(label) and hasAnyAncestor(hasText(name)))
    private fun tapCard(name: String, label: String) = card(name, label).onFirst().performClick().also { compose.waitForIdle() }

    @Test fun job8_productDetailShowsItsPartsAndCloses() {
        // The release is signed with Feeds.CERT, the certificate jotter is listed with, and
        // carries the release note the detail must show.
        releases(entry("jotter", signer = Feeds.sha(Feeds.CERT)).copy(releaseNotesFa = "یادداشت انتشار"))
        serve()
        val app = start()
        // Typing into the first text field narrows the list so jotter's card can be tapped by
        // name.
        nodes(hasSetTextAction()).onFirst().performTextReplacement("jotter")
        tap(j)
        see("Version: " + SyveroFormat.ltr("1.5"))
        // The whole screen in layout order, so a section that is moved, added or dropped fails
        // here.
        assertEquals(listOf(j, "$j فا", "Notes", "Partner One", "Install", "About", "Release", "Version: " + SyveroFormat.ltr("1.5"), "Size: 97 KB",
            "یادداشت انتشار", "Reviewed on Syvero Apps", "Automated certificate, manifest permission, and integrity checks prior to listing.",
            "Transparent Permissions", "Plain-language Android permission disclosures before installation.", "Permissions",
            "• Exact Android manifest permissions are automatically extracted and published alongside each signed release.", "Website"), texts())
        assertEquals(0, count("Verified publisher"))
        tap("Save")
        see("Saved")
        tap("Website")
        assertEquals("https://partner-one.example/jotter", shell.nextStartedActivity.dataString)
        tap("Close")
        see("Search apps")
        // With the app flagged debuggable, manor's detail shows the beta label, the beta install
        // button and the verified publisher badge.
        ctx.applicationInfo.flags = ctx.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        tab("Games")
        tap("Syvero Manor")
        see("Owner QA · actual installable beta")
        see("Install beta")
        see("Verified publisher")
        // Back closes the detail as Close does, leaving the games list.
        compose.runOnUiThread { app.get().onBackPressedDispatcher.onBackPressed() }
        see("Featured Android Games")
        assertEquals(0, count("Close"))
    }

    @Test fun job9_cardPrimaryActionOpensStartsConfirmsOrShowsDetail() {
        val ledger = entry("ledger")
        releases(ledger)
        // A completed file exactly the release's size counts as downloaded but unconfirmed, which
        // gives ledger's card Confirm install.
        OfficialBetaUpdater.completedFileFor(ctx, ledger).writeBytes(ByteArray(ledger.sizeBytes.toInt())) // downloaded, not yet confirmed
        Feeds.install("online.example.jotter", 3, Feeds.CERT)
        val pm = shadowOf(ctx.packageManager)
        // A registered launcher activity gives the installed jotter an Open action whose intent
        // targets it.
        val launcher = ComponentName("online.example.jotter", "online.example.jotter.Main")
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // Allows package installs, so Confirm install starts an intent of the package-archive
        // type.
        pm.setCanRequestPackageInstalls(true)
        // this.ledger is the catalog entry because the local ledger is the release entry; quill
        // has no release, so its action is View.
        serve(catalog(store, jotter, this.ledger, catalogApp("quill", "Quill")))
        start()
        tab("Apps")
        see("Awaiting install confirmation")
        see("Open")
        tapCard(j, "Open")
        assertEquals(launcher, shell.nextStartedActivity.component)
        tapCard("Ledger", "Confirm install")
        assertEquals("application/vnd.android.package-archive", shell.nextStartedActivity.type)
        tapCard("Syvero Apps", "Install") // stops at the store-signer gate
        see("Download failed — tap to retry")
        assertEquals(1, card("Syvero Apps", "Resume").fetchSemanticsNodes().size)
        tapCard("Quill", "View")
        see("Close")
    }

    @Test fun job10_downloadsQueueBehindTwoRunningAndPauseFromCardAndNotification() {
        // 60,000 of 200,000 bytes already on disk show as Paused · 30%.
        val e = entry("jotter", size = 200_000, signer = Feeds.sha(Feeds.CERT))
        releases(e)
        OfficialBetaUpdater.resumeFileFor(ctx, e).writeBytes(ByteArray(60_000))
        serve()
        start()
        tab("Apps")
        see("Paused · 30%")
        // Two downloads hold the engine's two slots.
        val slots = SyveroDownloadEngine::class.java.getDeclaredField("downloadGate").apply { isAccessible = true }.get(null) as Semaphore
        // Taking both permits of the engine's static semaphore makes every new run wait, so Resume
        // shows Queued. The finally block returns them because the semaphore outlives this test.
        repeat(2) { assertTrue(slots.tryAcquire()) }
        try {
            tapCard(j, "Resume")
            see("Queued")
            tapCard(j, "Pause")
            see("Paused · 30%")
            tapCard(j, "Resume")
            see("Queued")
            // Pause and a restart before the paused run has unwound (held on the app's file lock): the new run keeps its row.
            val base = (ctx as ContextWrapper).baseContext
            synchronized(base.javaClass.getDeclaredField("mFilesDirLock").apply { isAccessible = true }.get(base)!!) {
                SyveroDownloadEngine.pause(e.id)
                Thread.sleep(300)
                SyveroDownloadEngine.startOrResumeOfficial(ctx, e)
            }
            Thread.sleep(300)
            assertEquals(AppTransferState.Queued, SyveroDownloadEngine.stateFor(e.id))
            // The service is built from the intent the engine started, then run once to post its
            // foreground summary of the single queued download.
            val service = Robolectric.buildService(SyveroDownloadService::class.java, shell.nextStartedService).create().startCommand(0, 1)
            val summary = shadowOf(service.get()).lastForegroundNotification
            assertEquals("Downloading 1 apps in background", summary.extras.getString("android.title"))
            assertEquals("Connecting & verifying… · 1 queued", summary.extras.getString("android.text"))
            assertEquals("Pause", summary.actions.single().title)
            // Sending the Pause action's saved intent back to the service pauses the download as a
            // notification tap would.
            service.withIntent(shadowOf(summary.actions.single().actionIntent).savedIntent).startCommand(0, 2)
            see("Paused · 30%")
            // After the pause and one second of main-looper time, the service has stopped itself.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
            service.destroy()
        } finally {
            repeat(2) { slots.release() }
        }
    }

    @Test fun job16_installedSnapshotShowsTrustedAndConflictingPackagesAndRescansOnResume() {
        Feeds.install("online.example.jotter", 3, Feeds.CERT)
        Feeds.install("online.syvero.manor", 2, Feeds.OTHER_CERT) // a pinned vendor package signed by someone else
        serve()
        val app = start()
        tab("Apps")
        // Waits because the scan ends after start; Open shows jotter, signed with its listed
        // certificate, counted as installed.
        until { card(j, "Open").fetchSemanticsNodes().size == 1 }
        tab("Games")
        // The conflicting manor gets View instead of Open.
        assertEquals(1, card("Syvero Manor", "View").fetchSemanticsNodes().size)
        tab("Updates")
        // Only jotter counts on the Updates tab; the conflicting manor is left out.
        see("0 updates of 1 installed apps")
        see(j)
        tab("Settings")
        see("⚠ Warning: 2 installed package(s) failed publisher signature verification!")
        // Deleting the package and then resuming the activity makes the app rescan, after which
        // the Updates tab has no rows.
        shadowOf(ctx.packageManager).deletePackage("online.example.jotter")
        app.pause().resume()
        tab("Updates")
        see("No apps from this store are installed")
    }
}
