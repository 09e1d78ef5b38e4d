/*
 * Starts the app under different saved preferences, intents, qualifiers and cache states, and
 * checks what it shows and what it writes back. job1 walks the catalog sources in turn by clearing
 * them: the served v2 file, then the disk cache, then the built-in products, with
 * Feeds.forgetCatalog dropping the in-memory copy between starts. The other tests cover deep
 * links, the updates extra and its notification, the one-time permission request, the language
 * pill's cycle and layout direction, and the theme following night mode until a choice is saved.
 */
package online.syvero.apps

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 1-4, 13 and 14: start, deep links, the updates extra, the notification prompt, language and theme. */
class StartAndNavigationTest : AppTest() {
    /**
     * An https VIEW link on the store's own host with the given query or fragment.
     */
    private fun link(tail: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://market.example/$tail"))

    @Test fun job1_startRestoresPreferencesThenReadsV2DiskCacheAndFallback() {
        // "mir" and "Ab" are not kept; after start only "jotter" remains in the saved set.
        prefs.edit().putString("language_mode", "ru").putString("theme_mode", "dark").putStringSet("saved", setOf("jotter", "mir", "Ab")).commit()
        val v2 = "apps.primary.example/catalog/v2/apps.json"
        serve(catalog(jotter, ledger).put("schema_version", 2).put("source", "syvero_android_app_directory"), v2) // v3 answers 404
        var app = start(until = "Ledger")
        see("ПРИЛОЖЕНИЯ ВАЗИН")
        assertEquals(DarkSyveroColors.textPrimary, colorOf("ПРИЛОЖЕНИЯ ВАЗИН"))
        // The only "Jotter (Notes)" text is its saved row.
        assertEquals(listOf("Jotter (Notes)"), texts().filter { it == "Jotter (Notes)" }) // its row, saved
        assertEquals(1, count("Сохранено"))
        assertEquals(setOf("jotter"), prefs.getStringSet("saved", null))

        // The in-memory catalog is dropped and the served file deleted, so the next start can only
        // read the disk cache.
        stop(app)
        Feeds.forgetCatalog()
        Files.delete(stub.root.resolve(v2))
        app = start(until = "Ledger") // from the disk cache
        stop(app)
        Feeds.forgetCatalog()
        // assertTrue also proves the first start wrote the cache file.
        assertTrue(File(ctx.filesDir, "syvero_catalog_cache/catalog_v3.json").delete())
        // With no network copy and no disk copy, the built-in products appear and Ledger does not.
        start(until = "ZeroClick") // the built-in products
        assertEquals(0, count("Ledger"))
    }

    @Test fun job2_deepLinkOpensDetailAtLaunchAndOnNewIntent() {
        serve()
        // The query form matches the name "Jotter".
        val app = start(link("?app=Jotter"), until = "Close")
        see("Notes")
        tap("Close")
        see("All apps")
        // The fragment form, delivered to the running activity.
        newIntent(app, link("#app=manor"))
        see("A manor story")
        tap("Close")
        // Refused ids, then another host and plain http; none of them opens a detail.
        for (bad in listOf("?app=mir", "?app=j", "?app=ledger_1")) newIntent(app, link(bad))
        for (other in listOf("https://other.example/?app=ledger", "http://market.example/?app=ledger")) newIntent(app, Intent(Intent.ACTION_VIEW, Uri.parse(other)))
        assertEquals(0, count("Close"))
        see("All apps")
    }

    @Test fun job3_updatesExtraOpensUpdatesTabAtLaunchAndFromNotification() {
        serve()
        val app = start(Intent(Intent.ACTION_MAIN).putExtra("open_updates_tab", true), until = "App updates")
        see("No apps from this store are installed")
        // The extra is removed from the activity's intent once it has been handled.
        assertFalse(app.get().intent.hasExtra("open_updates_tab"))
        tab("Home")
        see("Jotter (Notes)")
        SyveroDownloadNotification.notifyReadyToInstall(ctx, "jotter")
        val ready = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Jotter (Notes) is ready to install", ready.extras.getString(Notification.EXTRA_TITLE))
        // The notification's content intent, delivered as a new intent, opens the updates tab.
        newIntent(app, shadowOf(ready.contentIntent).savedIntent)
        see("App updates")
    }

    @Test fun job4_notificationPermissionIsAskedOnce() {
        serve()
        val first = start()
        // The first start asks for the notification permission and records the flag; the second
        // start asks for nothing.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(first.get()).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(prefs.getBoolean("asked_post_notif_v1", false))
        stop(first)
        assertNull(shadowOf(start().get()).lastRequestedPermission)
    }

    @Test fun job13_languagePillCyclesPersistsAndTurnsRightToLeft() {
        serve()
        var app = start()
        // In right-to-left layout the brand sits to the right of the pill, so its left edge is
        // greater.
        fun rtl(brand: String, pill: String) = nodes(hasText(brand), true)[0].fetchSemanticsNode()
            .boundsInRoot.left > nodes(hasText(pill))[0].fetchSemanticsNode().boundsInRoot.left
        var pill = "EN"
        // The pill shows the current language's code. Tapping it moves on in the order RU, AR, TR,
        // FA, EN, and each step is saved lowercase.
        for ((next, brand) in listOf("RU" to "ПРИЛОЖЕНИЯ ВАЗИН", "AR" to "تطبيقات وزين", "TR" to "SYVERO UYGULAMALARI", "FA" to "برنامه‌های وزین", "EN" to "SYVERO APPS")) {
            tap(pill)
            see(brand)
            pill = next
            assertEquals(next.lowercase(), prefs.getString("language_mode", null))
            assertEquals(next == "AR" || next == "FA", rtl(brand, pill))
            // A restart in Arabic must still lay out right to left.
            if (next == "AR") {
                stop(app)
                app = start(until = brand)
                assertTrue(rtl(brand, pill))
            }
        }
    }

    /**
     * +night makes the device dark; the saved Light choice overrides it, including after a
     * restart.
     */
    @Test @Config(qualifiers = "+night") fun job14_themeFollowsDeviceThenSavedChoice() {
        serve()
        val app = start()
        assertEquals(DarkSyveroColors.textPrimary, colorOf("SYVERO APPS"))
        tab("Settings")
        tap("Light")
        assertEquals(LightSyveroColors.textPrimary, colorOf("SYVERO APPS"))
        assertEquals("light", prefs.getString("theme_mode", null))
        stop(app)
        start()
        assertEquals(LightSyveroColors.textPrimary, colorOf("SYVERO APPS"))
    }
}
