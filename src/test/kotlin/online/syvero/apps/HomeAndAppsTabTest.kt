/*
 * Drives the running home, apps and games screens through Compose semantics with helpers inherited
 * from AppTest (serve, start, tab, tap, see, between, nodes, until). Each test serves a catalog,
 * starts the app and then checks the order of visible texts, often between two header labels, as
 * filters, sorts, searches and chips change. The last test follows remote images from the HTTPS
 * stub into the memory and disk caches.
 */
package online.syvero.apps

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

/** Jobs 5, 6, 7 and 15: the home, apps and games tabs and the remote images they show. */
class HomeAndAppsTabTest : AppTest() {
    private val s = "Syvero Apps"
    private val j = "Jotter (Notes)"
    private val l = "Ledger"
    /**
     * Keeps only the given names in screen order, duplicates included, so three Ledger rows give
     * listOf(l, l, l).
     */
    private fun shown(vararg names: String) = texts().filter { it in names }
    /**
     * Replaces the text of the first editable node, then waits for idle so the filtered list is
     * composed before the next assertion.
     */
    private fun search(query: String) = nodes(hasSetTextAction()).onFirst().performTextReplacement(query).also { compose.waitForIdle() }

    @Test fun job5_homeTabShelvesPacksSubTabsAndSearch() {
        serve()
        start()
        // The "View" buttons are dropped so only the names on the shelf remain. The shelf shows
        // Jotter's short name.
        assertEquals(listOf(s, "Jotter", l), between("Top picks", "Recently updated").filter { it != "View" })
        assertEquals(listOf("Jotter", l, s), between("Recently updated", "All apps").filter { it != "View" })
        tap("Banking & Finance")
        // With the pack chosen, Ledger is the only one of these names left, and it is shown three
        // times.
        assertEquals(listOf(l, l, l), shown(s, "Jotter", j, l))
        tap("Banking & Finance")
        see(j)
        tap("Top games")
        see("A manor story") // the game showcase
        // The exact texts between the two headers, in order, with the manor card listed twice.
        assertEquals(listOf("Syvero Manor", "Games & Entertainment", "View", "Syvero Manor", "A manor story", "View"), between("Top games", "Lantern Maze"))
        assertEquals(0, count("All apps"))
        tap("Top apps")
        tap("Games & Entertainment")
        see("Featured Android Games")
        tab("Home")
        search("partner one")
        // "Top picks" is included to check that the shelf header is hidden while results show. The
        // query matches Jotter through its publisher, the same "Partner One" used in job6.
        assertEquals(listOf(j), shown(s, j, l, "Syvero Manor", "Top picks"))
        // A Persian-script query finds Syvero Manor but not Lantern Maze.
        search("داستانی")
        assertEquals(listOf("Syvero Manor"), shown(s, j, l, "Syvero Manor", "Lantern Maze"))
        search("zzz")
        see("No results")
    }

    @Test fun job6_appsTabFiltersSortsViewsAndSaves() {
        // Installed before start so the Installed sort and the Open button find a package.
        Feeds.install("online.example.jotter", 3, Feeds.CERT)
        serve()
        start()
        tab("Apps")
        see("Open") // Jotter, once the installed apps are read
        see("3 apps · Featured")
        assertEquals(listOf(s, l, j), shown(s, j, l))
        // Each sort is paired with the order it must produce. Installed puts Jotter, the installed
        // app, first.
        for ((sort, order) in listOf("A–Z" to listOf(j, l, s), "Smallest" to listOf(l, j, s), "Installed" to listOf(j, s, l))) {
            tap("Sort")
            tap(sort)
            see("3 apps · $sort")
            assertEquals(order, shown(s, j, l))
        }
        tap("Banking & Finance")
        assertEquals(listOf(l), shown(s, j, l))
        tap("AI & Assistants")
        see("No apps found")
        // Show all clears the category but keeps the chosen sort, which is still Installed.
        tap("Show all")
        see("3 apps · Installed")
        tap("Partner One (1)")
        see("Publisher filter: Partner One")
        assertEquals(listOf(j), shown(s, j, l))
        tap("Clear")
        assertEquals(0, count("Publisher filter: Partner One"))
        tap("Grid view")
        see("List view")
        // The grid shows the short name "Jotter".
        assertEquals(listOf("Jotter", s, l), shown(s, "Jotter", j, l))
        tap("List view")
        nodes(hasContentDescription("Save") and hasAnyAncestor(hasText(l))).onFirst().performClick()
        see("Saved")
        // The save is written asynchronously, so the test waits for the set to hold the lowercase
        // id "ledger".
        until { prefs.getStringSet("saved", null) == setOf("ledger") }
        tap(l)
        see("Close")
    }

    @Test fun job7_gamesTabChipsAndCards() {
        serve()
        start()
        tab("Games")
        see("Featured Android Games")
        assertEquals(listOf("Syvero Manor", "Lantern Maze"), shown("Syvero Manor", "Lantern Maze"))
        assertEquals(1, nodes(hasContentDescription("Save") and hasAnyAncestor(hasText("Lantern Maze"))).fetchSemanticsNodes().size)
        // Lantern Maze's card has the only Save toggle on the tab.
        assertEquals(1, count("Save")) // the spotlight card of a game with screenshots has no save toggle
        // Adventure matches neither game, so an empty list is expected.
        for ((chip, games) in listOf("Puzzle" to listOf("Lantern Maze"), "Story" to listOf("Syvero Manor"), "Adventure" to emptyList())) {
            tap(chip)
            assertEquals(games, shown("Syvero Manor", "Lantern Maze"))
        }
        tap("All Games")
        tap("Syvero Manor")
        see("A manor story")
        see("Close")
    }

    @Test fun job15_remoteImagesComeFromHttpsThenMemoryAndDisk() {
        val icon = "https://apps.primary.example/assets/icons/jotter.png"
        // Both URLs are served the same PNG bytes taken from the stub's data folder.
        for (url in listOf(shot, icon)) stub.put(url.removePrefix("https://"), Files.readAllBytes(Path.of("stubs/data/apps.primary.example/assets/screens/manor-1.png")))
        serve(catalog(store, jotter.put("icon_url", icon), ledger, manor, maze))
        start()
        tab("Games")
        until { nodes(hasContentDescription("Syvero Manor"), true).fetchSemanticsNodes().isNotEmpty() } // the screenshot
        // The screenshot is held in memory under size 720 and the icon under 160.
        assertNotNull(SyveroImageCache.peekMemory(shot, 720))
        until { SyveroImageCache.peekMemory(icon, 160) != null }
        // Two files on disk, one for each URL.
        assertEquals(2, File(ctx.filesDir, "store_media_v4").list()!!.size)
        // The served file is removed so the next load cannot come from the network.
        Files.delete(stub.root.resolve(shot.removePrefix("https://")))
        assertNotNull(runBlocking { SyveroImageCache.load(ctx, shot, 300) }) // another size, from the disk copy
    }
}
