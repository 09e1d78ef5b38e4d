/*
 * Checks, by direct calls on small hand-built products, how store names are split and translated,
 * how shelves and the updates panel are ordered, and how sizes, percents, speeds, search text and
 * resume ranges are formatted or checked. The transfer comparator reads its states from a Compose
 * state holder, so the test wraps its map in one.
 */
package online.syvero.apps

import androidx.compose.runtime.mutableStateOf
import online.syvero.apps.Feeds.product
import online.syvero.apps.SyveroFormat.formatBytes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the store shows and in which order: names, shelves, updates panel, numbers and search. */
@RunWith(RobolectricTestRunner::class)
class StoreOrderRulesTest {
    /**
     * English names split at a trailing parenthesis and Persian ones at an em dash. A language
     * without its own name falls back to the English text.
     */
    @Test fun productNamesSplitIntoShortNameAndTagline() {
        val store = product("store", en = "Syvero Apps (Official)", fa = "وزین — رسمی").copy(publisherEn = "Syvero Online")
        assertEquals("Приложения Вазин", store.displayName(UiLang.RU))
        assertEquals("Syvero Apps (Official)", store.displayName(UiLang.TR))
        assertEquals("Syvero Apps", store.shortName(UiLang.EN))
        assertEquals("Official", store.tagline(UiLang.EN))
        assertEquals("وزین", store.shortName(UiLang.FA))
        assertEquals("رسمی", store.tagline(UiLang.FA))
        assertNull(store.tagline(UiLang.RU))
        assertEquals("وزین — رسمی", store.secondaryName(UiLang.AR))
        assertEquals("Вазин Онлайн", store.publisherName(UiLang.RU))
        // Only the em dash splits here, not the hyphen. Both halves are trimmed, but the display
        // name keeps the untrimmed text.
        val other = product("jotter", en = " A - B — C ").copy(category = "games")
        assertEquals(" A - B — C ", other.displayName(UiLang.RU))
        assertEquals("A - B", other.shortName(UiLang.EN))
        assertEquals("C", other.tagline(UiLang.EN))
        assertTrue(other.isGame)
        // Parentheses inside the name are kept. Empty trailing ones are dropped and leave no
        // tagline.
        assertEquals("Syvero (Notes) Pro", product("x", en = "Syvero (Notes) Pro").shortName(UiLang.EN))
        assertEquals("Name" to null, product("x", en = "Name ()").let { it.shortName(UiLang.EN) to it.tagline(UiLang.EN) })
    }

    /**
     * Traced: c and d have releases, so they come first; featured e and b follow, then a. Short
     * names order each group, so Aardvark precedes Alpha.
     */
    @Test fun shelvesPutOfficialThenFeaturedThenNameAndNewestFirst() {
        val ps = listOf(product("a", "Beta"), product("b", "Alpha", featured = true), product("c", "Zed"),
            product("d", "Yak", featured = true), product("e", "Aardvark (x)", featured = true))
        val releases = listOf("c", "d").associateWith { Feeds.entry(it) }
        assertEquals(listOf("d", "c", "e", "b", "a"),
            ps.sortedWith(ShortNameThenComparator(FeaturedFirstComparator(releases), UiLang.EN)).map { it.id })
        val dated = listOf(product("old", updatedAt = "2026-01-02"), product("none"), product("new", updatedAt = "2026-03-01"))
        assertEquals(listOf("new", "old", "none"), dated.sortedWith(UpdatedAtDescendingComparator()).map { it.id })
    }

    /**
     * The default release entry is newer than 3 but not newer than 5, so version 3 shows an update
     * and 5 does not.
     */
    @Test fun updatesPanelKindsOrderAndProgress() {
        fun app(id: String, official: Long?, effective: Long?, release: OfficialReleaseEntry? = Feeds.entry(id),
                conflict: Boolean = false, otherSigner: Boolean = false) =
            MarketDeviceApp(id, product(id), official, effective, "1", release, conflict, otherSigner)
        val direct = app("direct", 3, 3)
        assertTrue(direct.installed && direct.hasDirectUpdate && !direct.hasCrossSignerUpdate)
        val conflict = app("conflict", 3, 3, conflict = true)
        assertFalse(conflict.installed || conflict.hasAnyUpdate)
        // Without an official version, only an app marked as signed by another key gets an update,
        // and that update counts as cross-signer.
        assertTrue(app("cross", null, 3, otherSigner = true).let { it.hasCrossSignerUpdate && !it.hasDirectUpdate })
        assertFalse(app("same", null, 3).hasAnyUpdate)
        assertFalse(app("current", 5, 5).hasAnyUpdate)
        assertFalse(app("newer-sdk", 3, 3, Feeds.entry("newer-sdk").copy(minSdk = 99)).hasAnyUpdate)
        assertFalse(app("unlisted", 3, 3, null).hasAnyUpdate)

        val states = mapOf("paused" to AppTransferState.Paused(1, 2), "queued" to AppTransferState.Queued,
            "dl" to AppTransferState.Downloading(1, 2, 0, false), "wait" to AppTransferState.AwaitingConfirmation,
            "check" to AppTransferState.Verifying, "rest" to AppTransferState.Failed("", ""))
        // Expected order: awaiting confirmation, downloading, verifying, queued, paused, then
        // store with no state, and the failed one last even though it comes first in the input.
        val ids = listOf("rest", "store", "paused", "queued", "dl", "wait", "check")
        assertEquals(listOf("wait", "dl", "check", "queued", "paused", "store", "rest"),
            ids.map { app(it, 1, 1) }.sortedWith(SyveroUpdatesPanelTransferStateComparator(mutableStateOf(states))).map { it.id })

        // 512 of 2048 gives 0.25. Bytes past the total give 1, and a total of -1 or 0 gives 0.
        assertEquals(0.25f, AppTransferState.Downloading(512, 2048, 0, false).fraction)
        assertEquals(1f, AppTransferState.Downloading(3000, 2048, 0, true).fraction)
        assertEquals(0f, AppTransferState.Downloading(10, -1, 0, false).fraction)
        assertEquals(0f, AppTransferState.Paused(1024, 0).fraction)
        assertEquals(0.5f, AppTransferState.Paused(1024, 2048).fraction)
    }

    /**
     * Sizes step by 1024 and round down: 2047 B is 1 KB, and 15,990,000 B (about 15.25 MB) shows
     * no decimal. 5.5 MB keeps one decimal, GB keep two, and negatives show as zero.
     */
    @Test fun numbersAreFormattedInTheUsersDigits() {
        assertEquals("0 B", formatBytes(0, false))
        assertEquals("۰ بایت", formatBytes(-5, true))
        assertEquals("1023 B", formatBytes(1023, false))
        assertEquals("1 KB", formatBytes(2047, false))
        assertEquals("5.5 MB", formatBytes(5_767_168, false))
        assertEquals("۵٫۵ مگابایت", formatBytes(5_767_168, true))
        assertEquals("15 MB", formatBytes(15_990_000, false))
        assertEquals("1.50 GB", formatBytes(1_610_612_736, false))
        // Percent rounds down and caps at 100, and a zero speed gives an empty string.
        assertEquals("99%", SyveroFormat.formatPercent(0.999f, false))
        assertEquals("۱۰۰%", SyveroFormat.formatPercent(1.5f, true))
        assertEquals("", SyveroFormat.formatSpeed(0, false))
        assertEquals("2 KB/s", SyveroFormat.formatSpeed(2048, false))
        assertEquals("۲ کیلوبایت/ثانیه", SyveroFormat.formatSpeed(2048, true))
        assertEquals("۱۲۳۴", SyveroFormat.formatLong(1234, true))
        assertEquals("", SyveroFormat.ltr(""))
        assertEquals("\u2066v1.2\u2069", SyveroFormat.ltr("v1.2"))
    }

    /**
     * Normalizing drops the vowel mark, maps Arabic letter forms to Persian ones, turns the
     * zero-width non-joiner into a space and collapses spaces.
     */
    @Test fun searchFoldsScriptsAndResumeNeedsTheExactRange() {
        assertEquals("علی رضا کتاب", SyveroFormat.normalizeSearch("  عَلي\u200Cرضا   كتاب "))
        // A blank query matches anything. Otherwise each word must match some field, ignoring case
        // and word order.
        assertTrue(SyveroFormat.matchesQuery("  ", "anything"))
        assertTrue(SyveroFormat.matchesQuery("KITAB ali", "Ali", null, "Kitab"))
        assertTrue(SyveroFormat.matchesQuery("كتاب", "کتاب"))
        assertFalse(SyveroFormat.matchesQuery("ali zz", "Ali"))

        // A range is accepted only if it starts at the requested offset, ends at total minus one
        // and names the expected total. The case of the unit and any leading space do not matter.
        assertEquals(ContentRangeSpec(500, 1999, 2000), SyveroFormat.parseVerifiedContentRange(" BYTES 500-1999/2000", 500, 2000))
        for (bad in listOf("bytes 400-1999/2000", "bytes 500-1998/2000", "bytes 500-1999/3000", "bytes 500-1999/*",
            "bytes 500-99999999999999999999/2000", null))
            assertNull(bad, SyveroFormat.parseVerifiedContentRange(bad, 500, 2000))
        // An offset equal to the total leaves nothing to fetch and is refused.
        assertNull(SyveroFormat.parseVerifiedContentRange("bytes 2000-1999/2000", 2000, 2000))
    }
}
