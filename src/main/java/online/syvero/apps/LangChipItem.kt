/*
 * Draws one language filter chip for a lazy list index. The pair at that index gives the
 * preference and its label, and the chip is selected when that preference equals the current one.
 * A click passes the preference to the callback.
 */
package online.syvero.apps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import kotlin.Pair

private class LangChipItem(
    private val items: List<Pair<AppLangPref, String>>,
    private val langPref: AppLangPref,
    private val onChangeLangPref: (AppLangPref) -> Unit,
    private val colors: SyveroColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (pref, label) = items[index]
        val selected = langPref == pref
        // Keyed on the callback and the ordinal, so the click lambda is reused across
        // recompositions until either one changes.
        val onClick = remember(onChangeLangPref, pref.ordinal) {
            { onChangeLangPref(pref) }
        }
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { FilterChipLabel(label = label, selected = selected) },
            colors = FilterChipDefaults.filterChipColors(
                containerColor = colors.surfaceSubtle,
                labelColor = colors.textPrimary,
                selectedContainerColor = colors.ctaBg,
                selectedLabelColor = colors.ctaFg,
            ),
        )
    }
}
