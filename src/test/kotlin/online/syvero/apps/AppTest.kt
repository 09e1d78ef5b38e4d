package online.syvero.apps

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.core.content.FileProvider
import java.util.concurrent.atomic.AtomicBoolean
import online.syvero.apps.Feeds.catalogApp
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The app as Android starts it (MainActivity) over the stand-in servers; tests read and tap its screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
abstract class AppTest {
    @get:Rule(order = 0) val stub = StoreStub()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    val ctx = Feeds.ctx()
    val prefs get() = ctx.getSharedPreferences("vazinapps_preview_prefs", 0)
    private val started = mutableListOf<ActivityController<MainActivity>>()

    val shot = "https://apps.primary.example/assets/screens/manor-1.png"
    val store = catalogApp("store", "Syvero Apps", "updated_at" to "2026-09-01")
    val jotter = catalogApp("jotter", "Jotter (Notes)", "package_name" to "online.example.jotter", "signer_sha256" to Feeds.sha(Feeds.CERT),
        "first_party" to false, "publisher_en" to "Partner One", "website_url" to "https://partner-one.example/jotter",
        "updated_at" to "2026-11-20", "size_bytes" to 3_000_000)
    val ledger = catalogApp("ledger", "Ledger", "group" to "finance", "updated_at" to "2026-10-01", "size_bytes" to 1_000_000)
    val manor = catalogApp("manor", "Syvero Manor", "group" to "games", "kind" to "game", "package_name" to "online.syvero.manor",
        "tags" to JSONArray().put("داستانی"), "screenshots" to JSONArray().put(shot), "description_en" to "A manor story")
    val maze = catalogApp("maze", "Lantern Maze", "group" to "games", "kind" to "game", "tags" to JSONArray().put("معمایی"))

    fun catalog(vararg apps: JSONObject = arrayOf(store, jotter, ledger, manor, maze)) = Feeds.catalog(*apps)
        .put("categories", JSONArray(listOf("productivity", "finance", "games").map { JSONObject().put("id", it).put("fa", "دسته").put("en", it) }))

    fun serve(catalog: JSONObject = catalog(), path: String = "apps.primary.example/catalog/v3/apps.json") =
        stub.put(path, catalog.toString().toByteArray())

    /** A release feed verified with the test's own key, held where OfficialBetaUpdater keeps the verified feed. */
    fun releases(vararg entries: OfficialReleaseEntry) {
        OfficialBetaUpdater.cachedSnapshot = Feeds.snapshot(Feeds.entry("store", 10), *entries)
        OfficialBetaUpdater.lastFeedCheckClockMs = System.currentTimeMillis()
    }

    /** Other classes may leave a fresh catalog, a release feed or transfers in the app's singletons. */
    @Before @After fun forgetAppState() {
        Feeds.forgetCatalog()
        OfficialBetaUpdater.cachedSnapshot = null
        OfficialBetaUpdater.lastFeedCheckClockMs = 0
        SyveroDownloadEngine.clearInactiveCache(ctx)
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false) // a static Robolectric keeps between tests
        // Robolectric gives each test a new data dir, while FileProvider keeps the roots it read first.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * State written outside composition (onNewIntent, Dispatchers.Main) reaches Compose through its global snapshot
     * manager, started once per JVM, which under Robolectric stops delivering after the first test; deliver it here.
     */
    private val writes = AtomicBoolean().let { pending ->
        Snapshot.registerGlobalWriteObserver {
            if (pending.compareAndSet(false, true)) Handler(Looper.getMainLooper()).post { pending.set(false); Snapshot.sendApplyNotifications() }
        }
    }

    @After fun stopApp() {
        started.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        writes.dispose()
    }

    /** Starts MainActivity with [intent] and waits for [until]: by default the home tab's pack of the served catalog. */
    fun start(intent: Intent = Intent(Intent.ACTION_MAIN), until: String? = "Tools & Utilities"): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(ctx, MainActivity::class.java)).setup().also {
            started += it
            until?.let(::see)
        }

    fun stop(app: ActivityController<MainActivity>) = app.pause().stop().destroy()

    fun nodes(m: SemanticsMatcher, unmerged: Boolean = false) = compose.onAllNodes(m, unmerged)
    private fun matcher(text: String, sub: Boolean) = hasText(text, sub) or hasContentDescription(text, sub)
    fun count(text: String, sub: Boolean = false) = nodes(matcher(text, sub), true).fetchSemanticsNodes().size
    fun until(condition: () -> Boolean) = compose.waitUntil(20_000, condition)
    fun see(text: String, sub: Boolean = false) = until { count(text, sub) > 0 }
    fun gone(text: String, sub: Boolean = false) = until { count(text, sub) == 0 }
    fun tap(text: String, sub: Boolean = false) = nodes(matcher(text, sub)).onFirst().performClick().also { compose.waitForIdle() }
    fun tab(label: String) = nodes(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
        .onFirst().performClick().also { compose.waitForIdle() }
    fun newIntent(app: ActivityController<MainActivity>, intent: Intent) = app.newIntent(intent).also { compose.waitForIdle() }

    /** Every text on screen, in layout order. */
    fun texts(): List<String> = nodes(SemanticsMatcher("any") { true }, true).fetchSemanticsNodes()
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** The texts shown between two headings. */
    fun between(from: String, to: String) = texts().let { it.subList(it.indexOf(from) + 1, it.indexOf(to)) }

    /** The colour a text is drawn in. */
    fun colorOf(text: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        nodes(hasText(text), true).onFirst().fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts[0].layoutInput.style.color
    }
}
