/*
 * Turns incoming intents into two pieces of Compose state: an app id taken from an https link, and
 * a request to open the updates tab. Both are passed to SyveroStoreRoot, which clears each one
 * through its consume callback. Intents are read at creation and again in onNewIntent, so a link
 * that arrives while the activity is alive updates the same state. Start and stop are reported to
 * SyveroAppVisibility. On Android 13 and later, notification permission is asked for at most once,
 * tracked by a preferences flag.
 */
package online.syvero.apps

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    /**
     * Because this is held in mutableStateOf, setting it from onNewIntent recomposes the root with
     * the new id.
     */
    private val deepLinkAppIdState = mutableStateOf<String?>(null)
    private val openUpdatesTabState = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIncomingIntent(intent)
        maybeRequestNotificationPermissionOnce()
        setContent {
            SyveroStoreRoot(
                initialOpenAppId = deepLinkAppIdState.value,
                onConsumeInitialOpenAppId = { deepLinkAppIdState.value = null },
                initialTabUpdatesRequested = openUpdatesTabState.value,
                onConsumeUpdatesTabRequest = { openUpdatesTabState.value = false },
            )
        }
    }

    override fun onStart() {
        super.onStart()
        SyveroAppVisibility.onActivityStarted()
    }

    override fun onStop() {
        SyveroAppVisibility.onActivityStopped()
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newest intent instead of the one that
        // created the activity.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(intent: Intent?) {
        val openUpdates = intent?.getBooleanExtra("open_updates_tab", false) == true
        if (openUpdates) {
            openUpdatesTabState.value = true
            // Removing the extra means that rereading this same intent object does not raise the
            // tab request again.
            intent?.removeExtra("open_updates_tab")
        }
        val parsed = parseDeepLinkAppId(intent)
        // A null parse leaves any earlier unconsumed id in place rather than clearing it.
        if (parsed != null) {
            deepLinkAppIdState.value = parsed
        }
    }

    private fun maybeRequestNotificationPermissionOnce() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val prefs = getSharedPreferences("vazinapps_preview_prefs", MODE_PRIVATE)
        val asked = prefs.getBoolean("asked_post_notif_v1", false)
        if (asked) return
        // The flag is written before the permission check, so the prompt is never attempted again,
        // whether permission was already granted or is refused.
        prefs.edit().putBoolean("asked_post_notif_v1", true).apply()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        // runCatching swallows any exception thrown by the request.
        runCatching {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                9101,
            )
        }
    }

    private fun parseDeepLinkAppId(intent: Intent?): String? {
        val data = intent?.data ?: return null
        if (data.scheme != "https") return null
        if (data.host != "market.example") return null
        // The query parameter wins over the fragment. For example, a fragment of "app=Foo "
        // becomes "foo". A missing value becomes an empty string, which fails the pattern below.
        val appId = (data.getQueryParameter("app") ?: (data.fragment?.removePrefix("app=")))
            ?.trim()
            ?.lowercase()
            .orEmpty()
        // Accepts only 2 to 80 characters, each a lowercase letter, a digit or a hyphen.
        if (!appId.matches(Regex("^[a-z0-9-]{2,80}$"))) return null
        if (appId == "mir") return null
        return appId
    }
}
