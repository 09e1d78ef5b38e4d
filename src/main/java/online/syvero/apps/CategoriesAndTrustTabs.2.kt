package online.syvero.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Sort
import androidx.compose.material.icons.automirrored.rounded.ViewList
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Helpers that build the sort menu, the view toggle icon, the publisher bar and the
// category chip row of the apps directory tab.
private fun openSortMenu(showMenu: MutableState<Boolean>) {
    showMenu.value = true
}

@Composable
private fun sortIcon(lang: UiLang) {
    Icon(
        Icons.AutoMirrored.Rounded.Sort,
        contentDescription =
            tr(
                lang,
                "مرتب‌سازی",
                "Sort",
                "Сортировка",
            ),
    )
}

private fun closeSortMenu(showMenu: MutableState<Boolean>) {
    showMenu.value = false
}

@Composable
private fun ColumnScope.sortMenuItems(
    onSelect: (StoreSortOption) -> Unit,
    lang: UiLang,
    selected: StoreSortOption,
    showMenu: MutableState<Boolean>,
) {
    // One row per StoreSortOption entry, in declaration order, so a new entry shows up here with
    // no other change.
    StoreSortOption.entries.forEach { option ->
        DropdownMenuItem(
            text = { sortOptionLabel(option, lang, selected) },
            onClick = { selectSort(onSelect, option, showMenu) },
        )
    }
}

@Composable
private fun sortOptionLabel(
    option: StoreSortOption,
    lang: UiLang,
    selected: StoreSortOption,
) {
    // Only the option equal to the current selection is drawn bold.
    Text(
        text = option.label(lang),
        fontWeight = if (selected == option) FontWeight.Bold else FontWeight.Normal,
    )
}

private fun selectSort(
    onSelect: (StoreSortOption) -> Unit,
    option: StoreSortOption,
    showMenu: MutableState<Boolean>,
) {
    // The caller hears of the choice before the menu closes, and any click closes it, even one on
    // the option already selected.
    onSelect(option)
    showMenu.value = false
}

@Composable
private fun viewToggleIcon(
    isList: Boolean,
    lang: UiLang,
) {
    // The list icon shows while isList is true, the grid icon otherwise.
    Icon(
        imageVector = if (isList) Icons.AutoMirrored.Rounded.ViewList else Icons.Rounded.Apps,
        contentDescription =
            tr(
                lang,
                "تغییر چیدمان",
                "Switch view",
                "Сменить вид",
            ),
    )
}

@Composable
private fun publisherRow(
    lang: UiLang,
    publisher: String,
    colors: SyveroColors,
    onClear: () -> Unit,
) {
    // SpaceBetween puts the label and the Clear button at opposite edges; in a right-to-left
    // layout the sides swap.
    Row(
        Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // tr takes the Persian, English and Russian texts in that order; the publisher name goes
        // into each one as given.
        Text(
            tr(
                lang,
                "فیلتر ناشر: $publisher",
                "Publisher: $publisher",
                "Издатель: $publisher",
            ),
            color = colors.trustFg,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        TextButton(onClick = onClear) {
            clearLabel(lang, colors)
        }
    }
}

@Composable
private fun RowScope.clearLabel(lang: UiLang, colors: SyveroColors) {
    Text(
        tr(
            lang,
            "حذف فیلتر",
            "Clear",
            "Сбросить",
        ),
        color = colors.trustFg,
        fontSize = 12.sp,
    )
}

private fun LazyListScope.categoryRow(
    categories: List<StoreCategoryMeta>,
    selectedCategory: String,
    onSelect: (String) -> Unit,
    colors: SyveroColors,
    lang: UiLang,
    onCurrency: Map<StoreCategoryMeta, Boolean?>,
    categoryColorsMap: Map<StoreCategoryMeta, Pair<Color, Color>>,
) {
    // Leading "all" chip, followed by one chip per category
    item {
        // The "all" chip has no key and always comes first, ahead of the category chips.
        categoryItem(selectedCategory, onSelect, colors, lang)
    }
    // Each category chip is keyed by categoryKey so item state survives reordering; LazyList
    // rejects duplicate keys, so categoryKey must differ for every category in the list.
    items(
        count = categories.size,
        key = { categoryKey(categories[it]) },
    ) { index ->
        val category = categories[index]
        categoryChip(category, selectedCategory, colors, onSelect, onCurrency, lang, categoryColorsMap)
    }
}

@Composable
private fun LazyItemScope.categoryItem(
    selectedCategory: String,
    onSelect: (String) -> Unit,
    colors: SyveroColors,
    lang: UiLang,
) {
    // This chip counts as selected only when selectedCategory equals the same "all" string that
    // selectAll sends, so the two must stay identical.
    FilterChip(
        selected = selectedCategory == "all",
        onClick = { selectAll(onSelect) },
        label = { allCategoriesChipLabel(lang) },
        colors =
            FilterChipDefaults.filterChipColors(
                containerColor = colors.surface,
                labelColor = colors.textPrimary,
                selectedContainerColor = colors.ctaBg,
                selectedLabelColor = colors.ctaFg,
            ),
    )
}

private fun selectAll(onSelect: (String) -> Unit) {
    onSelect("all")
}
