/*
 * Copies the already loaded language mode, theme key and cleaned saved set into the three Compose
 * state holders, in that order.
 */
package online.syvero.apps

import androidx.compose.runtime.MutableState

internal fun applyStoredPreferences(
    storedLangMode: String,
    storedTheme: String,
    cleaned: Set<String>,
    langPrefKey: MutableState<String>,
    themeKey: MutableState<String>,
    saved: MutableState<Set<String>>,
) {
    langPrefKey.value = storedLangMode
    themeKey.value = storedTheme
    saved.value = cleaned
}
