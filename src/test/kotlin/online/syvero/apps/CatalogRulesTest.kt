/*
 * Checks the catalog rules through SyveroDirectoryV2 and SyveroCatalogDefaults without starting
 * the app. valid() builds one two-app document. The document is either parsed as is, to read
 * defaults and cleaned fields, or edited one field at a time to show that any single bad field
 * rejects the whole catalog. Separate tests cover the URL filters, how directory entries are
 * filled from built-in products, and the order in which category labels fall back.
 */
package online.syvero.apps

import androidx.compose.ui.graphics.Color
import online.syvero.apps.Feeds.catalogApp
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The catalog as the app reads it: parsing, its refusals, permitted URLs, products and category labels. */
@RunWith(RobolectricTestRunner::class)
class CatalogRulesTest {
    /**
     * 64 hex characters, the length of a SHA-256 digest. It serves as apk_sha256 and as the file
     * name in download_url, so the two agree.
     */
    private val sha = "ab".repeat(32)
    private val asset = "https://apps.primary.example/assets/"

    /**
     * store carries fields the parser must clamp or drop, such as min_sdk, a zero size, and http
     * and ../ screenshots. jotter carries fields it must null or clean: an invalid package name, a
     * non-hex signer, an icon URL with a query and untidy tags.
     */
    private fun valid() = Feeds.catalog(
        catalogApp("store", "Syvero Apps", "platforms" to JSONArray().put("android").put("web"),
            "download_available" to true, "package_name" to "online.syvero.apps", "apk_sha256" to sha,
            "download_url" to "https://apps.primary.example/downloads/store/$sha.apk", "version_code" to 12,
            "signer_sha256" to "CD".repeat(32), "min_sdk" to 40, "size_bytes" to 0,
            "screenshots" to JSONArray().put("${asset}s1.png").put("http://apps.primary.example/assets/s2.png").put("${asset}../s3.png")),
        catalogApp("jotter", "Jotter", "group" to "games", "first_party" to false, "package_name" to "not a package",
            "signer_sha256" to "xyz", "expected_signer_sha256" to "EF".repeat(32), "website_url" to "https://notes.partner-one.example/j",
            "icon_url" to "${asset}j.webp?v=2", "tags" to JSONArray().put(" t1 ").put("").put("x".repeat(41))),
        publication = true,
    )

    @Test fun catalogEntriesGetTheirDefaultsAndCleanedFields() {
        val d = SyveroDirectoryV2.parseCatalog(valid(), 3)
        val (store, jotter) = d.entries
        assertEquals(3, d.schemaVersion)
        assertEquals(listOf("productivity", "games"), d.categories.map { it.id })
        assertEquals("SY", store.symbol)
        // min_sdk 40 in the document comes back as 36, and size_bytes 0 as null.
        assertEquals(36, store.minSdk)
        assertNull(store.sizeBytes)
        assertTrue(store.featured)
        // Only the first screenshot survives: the second is http and the third climbs out of the
        // assets path.
        assertEquals(listOf("${asset}s1.png"), store.screenshotUrls)
        assertEquals("cd".repeat(32), store.expectedSignerSha256)
        assertEquals("Primary Publisher", store.publisherEn)
        assertEquals("published", store.atlasStatus)
        // The invalid package name becomes null, and the malformed signer_sha256 gives way to
        // expected_signer_sha256, lowercased like store's signer.
        assertNull(jotter.packageName)
        assertEquals("ef".repeat(32), jotter.expectedSignerSha256)
        assertEquals("Verified Publisher", jotter.publisherEn)
        assertFalse(jotter.publisherVerified || jotter.editorsChoice || jotter.featured)
        assertEquals("https://notes.partner-one.example/j", jotter.officialUrl)
        // The icon URL carries a query string, which the asset rule below refuses.
        assertNull(jotter.iconUrl)
        // Tags are trimmed, and both the empty tag and the 41-character tag are dropped.
        assertEquals(listOf("t1"), jotter.tags)
    }

    @Test fun catalogIsRefusedWholeForAnyBadPart() {
        fun JSONObject.app(i: Int) = getJSONArray("apps").getJSONObject(i)
        // Each case edits a fresh valid() copy, so only one rule fails at a time; assertThrows
        // accepts any Exception subtype.
        fun refused(minSchema: Int = 2, edit: JSONObject.() -> Unit) =
            assertThrows(Exception::class.java) { SyveroDirectoryV2.parseCatalog(valid().apply(edit), minSchema) }
        // A schema 2 document is read from the disk cache but refused from the v3 endpoint.
        assertEquals(2, SyveroDirectoryV2.parseCatalog(valid().put("schema_version", 2), 2).schemaVersion)
        // The same schema 2 document passed above with a minimum of 2 and fails with a minimum of
        // 3.
        refused(3) { put("schema_version", 2) }
        refused { put("source", "other") }
        refused { put("generated_at", "1999-01-01") }
        // A second app reusing an existing id refuses the catalog.
        refused { app(1).put("id", "store") }
        refused { app(1).put("id", "mir1vpn") }
        refused { app(1).put("group", "travel") }
        refused { app(1).put("platforms", JSONArray().put("ios")) }
        refused { put("publication_enabled", false) }
        refused { app(0).put("package_name", "online.other.store") }
        refused { app(0).put("download_url", "https://apps.vendor.example/downloads/store/$sha.apk") }
        refused { app(0).put("debuggable", true) }
    }

    /**
     * Every product URL case must come back unchanged or as null.
     */
    @Test fun onlyPermittedHostsAndAssetPathsPass() {
        for (ok in listOf("https://primary.example/a", "https://shop.partner-two.example/x"))
            assertEquals(ok, SyveroDirectoryV2.permittedProductUrl(ok))
        // xprimary.example is refused even though it ends with the permitted host's name.
        // assertNull takes bad as its failure message, so a failing case names its URL.
        for (bad in listOf("https://xprimary.example/", "http://primary.example/", "https://u@primary.example/", null))
            assertNull(bad, SyveroDirectoryV2.permittedProductUrl(bad))
        assertEquals("${asset}a.jpg", SyveroDirectoryV2.permittedAssetImageUrl("${asset}a.jpg"))
        // Refused in turn for an explicit port, a path outside the assets path, a .gif, a query
        // string, a ../ segment and another host.
        for (bad in listOf("https://apps.primary.example:8443/assets/a.png", "https://apps.primary.example/img/a.png",
            "${asset}a.gif", "${asset}a.png?v=1", "${asset}../a.png", "https://apps.vendor.example/assets/a.png"))
            assertNull(bad, SyveroDirectoryV2.permittedAssetImageUrl(bad))
    }

    /**
     * The built-in fallbackProducts supply fields a directory entry lacks, and for store they
     * override some it has.
     */
    @Test fun directoryEntriesBecomeProductsWithBuiltInGaps() {
        fun entry(id: String) = SyveroDirectoryEntry(id = id, name = "N $id", nameFa = "ن", descriptionFa = "", descriptionEn = "",
            group = "games", platforms = listOf("android"), kind = "application", symbol = "S", officialUrl = null, atlasStatus = "published")
        val directory = SyveroDirectory(2, "2026-11-30", emptyList(),
            listOf(entry("store").copy(nameFa = "وزین اپس"), entry("jotter"), entry("manor").copy(packageName = "online.x", tags = listOf("t"))))
        val (store, jotter, manor) = SyveroCatalogDefaults.fromDirectory(directory)
        val builtIn = SyveroCatalogDefaults.fallbackProducts.first { it.id == "store" }
        // The built-in Persian name replaces the one the entry gave.
        assertEquals("برنامه‌های وزین", store.nameFa)
        // store stays in productivity though its group is games; the schema 3 case at the end
        // shows the group winning there.
        assertEquals("productivity", store.category)
        assertEquals("online.syvero.apps", store.packageName)
        assertEquals(Feeds.COMPAT, store.expectedSignerSha256)
        assertTrue(store.featured)
        assertFalse(store.editorsChoice)
        assertEquals(builtIn.tags, store.tags)
        assertEquals(builtIn.colorStart, store.colorStart)
        assertEquals("games", jotter.category)
        assertEquals(Color(0xFF514088), jotter.colorStart)
        // manor keeps its own package name and tags.
        assertEquals("online.x", manor.packageName)
        assertEquals(listOf("t"), manor.tags)
        assertEquals("games", SyveroCatalogDefaults.fromDirectory(directory.copy(schemaVersion = 3))[0].category)
    }

    @Test fun categoryLabelsFallBackInOrder() {
        val groups = mapOf("custom" to ("سفارشی" to "Custom"))
        fun label(id: String, lang: UiLang) = SyveroCatalogDefaults.categoryLabel(id, groups, lang)
        // Built-in ids resolve without the groups map, in any language.
        assertEquals("همه", label("all", UiLang.FA))
        assertEquals("Communication", label("connection", UiLang.EN))
        assertEquals("Games & Entertainment", label("games", UiLang.EN))
        assertEquals("Игры и развлечения", label("games", UiLang.RU))
        // A custom group gives its first string for Persian and its second for every other
        // language, Arabic included.
        assertEquals("سفارشی", label("custom", UiLang.FA))
        assertEquals("Custom", label("custom", UiLang.AR))
        // An id known nowhere comes back unchanged.
        assertEquals("zzz", label("zzz", UiLang.TR))
        // The fa overload finds finance's built-in label, which the groups map does not hold.
        assertEquals("بانک، مالی و پرداخت", SyveroCatalogDefaults.categoryLabel("finance", groups, fa = true))
    }
}
