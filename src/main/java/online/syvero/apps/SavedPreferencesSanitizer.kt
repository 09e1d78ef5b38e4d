/*
 * Reads language mode, theme and saved ids from private preferences and keeps only the saved ids
 * that match the pattern, excluding "mir". It writes the set back only when something was dropped,
 * then applies all three to Compose state on the main dispatcher.
 */
package online.syvero.apps

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sanitizeSavedPreferences(
    context: Context,
    langPrefKey: MutableState<String>,
    themeKey: MutableState<String>,
    saved: MutableState<Set<String>>,
) {
    val prefs = context.getSharedPreferences("vazinapps_preview_prefs", Context.MODE_PRIVATE)
    val storedLangMode = prefs.getString("language_mode", AppLangPref.SYSTEM.key) ?: AppLangPref.SYSTEM.key
    val storedTheme = prefs.getString("theme_mode", ThemeMode.SYSTEM.key) ?: ThemeMode.SYSTEM.key
    val loadedSaved = prefs.getStringSet("saved", emptySet()) ?: emptySet()
    // Allows lowercase letters, digits and hyphens, 2 to 80 characters: "my-app" passes, while
    // "My_App" and "a" are dropped.
    val savedPattern = Regex("^[a-z0-9-]{2,80}$")
    val cleaned = loadedSaved.filter { it != "mir" && it.matches(savedPattern) }.toSet()
    if (cleaned != loadedSaved) prefs.edit().putStringSet("saved", cleaned).apply()
    withContext(Dispatchers.Main) {
        applyStoredPreferences(storedLangMode, storedTheme, cleaned, langPrefKey, themeKey, saved)
    }
}
