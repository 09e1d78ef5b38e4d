package online.syvero.apps

import StoreServer
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Path
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Stands in for a device starting the app (the README's start command): serves stubs/data through
 * StoreServer, installs the Keystore stand-in, launches MainActivity the way the launcher, a
 * deep link (-Dstart.url=https://market.example/?app=ID) or a download notification
 * (-Dstart.updates=true) would, waits for the catalog, prints the texts on screen and saves
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp") // a phone-sized screen
class StoreStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        StoreServer.start(Path.of("stubs/data"), 443).use {
            AndroidKeyStoreStub.install()
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            val url = System.getProperty("start.url")
            val intent = (if (url != null) Intent(Intent.ACTION_VIEW, Uri.parse(url)) else Intent(Intent.ACTION_MAIN))
                .setClass(context, MainActivity::class.java)
            val updates = System.getProperty("start.updates") == "true"
            if (updates) intent.putExtra("open_updates_tab", true)
            ActivityScenario.launch<MainActivity>(intent).use { scenario ->
                val names = { SyveroDirectoryV2.peekMemory()?.entries?.flatMap { listOf(it.name, it.nameFa) }.orEmpty() }
                // The updates tab lists installed apps only, so there the catalog being loaded is enough.
                val shown = runCatching {
                    compose.waitUntil(30_000) { names().isNotEmpty() && (updates || names().any { compose.onAllNodes(hasText(it), true).fetchSemanticsNodes().isNotEmpty() }) }
                }.isSuccess
                repeat(10) { Thread.sleep(200); compose.waitForIdle() } // lets the image fetches land
                println("StoreStart: catalog of ${names().size / 2} apps from the stand-in " + if (!shown) "not shown" else if (updates) "loaded" else "shown")
                compose.onAllNodes(SemanticsMatcher("any") { true }, true).fetchSemanticsNodes()
                    .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
                    .forEach { println("  | $it") }
                scenario.onActivity { activity ->
                    val window = activity.window
                    val bmp = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
                    var result = -1
                    PixelCopy.request(window, bmp, { result = it }, Handler(Looper.getMainLooper()))
                    shadowOf(Looper.getMainLooper()).idle()
                    val png = File("target/start-screen.png")
                    png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("StoreStart: screenshot ${bmp.width}x${bmp.height} -> $png (PixelCopy result $result)")
                }
            }
        }
    }
}
