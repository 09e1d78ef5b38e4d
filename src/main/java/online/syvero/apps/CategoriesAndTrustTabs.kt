/*
 * Renders three store tabs as Compose content: an apps directory that drops games, narrows
 * products by category and publisher, sorts them and lays them out as a grid or a list; a games
 * hub that narrows games by a keyword chip; and a trust and settings tab with language, theme,
 * certificate audit, signed feed, cache and privacy cards. The caller supplies products, release
 * and transfer maps, the current choices and callbacks. Colors, UI language and the installed-apps
 * snapshot come from composition locals. The directory's category, publisher, sort and view
 * choices and the settings choices go back to the caller through callbacks, so the screen changes
 * only when the caller passes the new values back in. Local state covers only UI details such as
 * the open sort menu, the chosen game keyword and the measured cache size, and smaller helpers
 * supply chips, labels, lazy list items and adapters that pass a product or its id on to a
 * handler.
 */
package online.syvero.apps

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Sort
import androidx.compose.material.icons.automirrored.rounded.ViewList
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.Analytics
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.BrightnessAuto
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.DashboardCustomize
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material.icons.rounded.Sort
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material.icons.rounded.ViewStream
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The only state held here is the sort menu flag. Category, publisher filter, sort option and grid
 * flag all arrive as parameters, and taps only invoke the matching callbacks. The shown list is
 * derived in two remembered steps: games are removed first, then the category, publisher and sort
 * are applied. That one visible list drives the header count, the empty state and the grid or list
 * body, so all three always agree.
 */
@Composable
fun AppsDirectoryTabContent(
    context: Context,
    fa: Boolean,
    products: List<StoreProduct>,
    groups: Map<String, Pair<String, String>>,
    selectedCategory: String,
    publisherFilter: String?,
    sortOption: StoreSortOption,
    gridView: Boolean,
    savedIds: Set<String>,
    releasesById: Map<String, OfficialReleaseEntry>,
    transferStates: Map<String, AppTransferState>,
    refreshKey: Int,
    onSelectCategory: (String) -> Unit,
    onSelectPublisher: (String) -> Unit,
    onClearPublisherFilter: () -> Unit,
    onChangeSort: (StoreSortOption) -> Unit,
    onToggleGridView: () -> Unit,
    onOpenProduct: (StoreProduct) -> Unit,
    onToggleSave: (String) -> Unit,
    onCardAction: (StoreProduct) -> Unit
) {
    val colors = LocalSyveroColors.current
    val uiLang = LocalUiLang.current
    // The installed snapshot is needed by two sorts: the smallest-size sort reads its
    // ownerDebugMode flag and the installed-first sort reads its per-product entry. It is also a
    // key of the visible list below, so both sorts run again whenever the snapshot changes, for
    // example after an install finishes.
    val installedSnapshot = LocalInstalledSnapshot.current
    // Games are removed once per products list. This same list feeds the publisher chips further
    // down, so those chips and their counts reflect every non-game product, whatever category is
    // currently selected.
    val filtered = remember(products) { products.filter { !it.isGame } }
    // Keyed on every input of the filter and the sort, including uiLang, because the alphabetical
    // order and the publisher match both use names in the display language. A publisher filter
    // matches the Persian name, the English name or the current-language name, so a value that
    // equals the Persian or English name still matches after the UI language changes.
    val visible = remember(filtered, selectedCategory, publisherFilter, sortOption, releasesById, installedSnapshot, uiLang) {
        // The "social" category also lists products filed under "connection".
        val base = filtered.filter {
            (selectedCategory == "all" || it.category == selectedCategory || (selectedCategory == "social" && it.category == "connection")) &&
                (publisherFilter == null || it.publisherFa == publisherFilter || it.publisherEn == publisherFilter || it.publisherName(uiLang) == publisherFilter)
        }
        // Each branch returns a new sorted list. None of the sorts breaks ties explicitly, and all
        // of them are stable, so products with equal keys keep their order from the filtered list.
        when (sortOption) {
            // The score adds 10 for a product with an entry in releasesById, 4 for featured and 2
            // for editor's choice. An official release alone therefore outranks everything else: a
            // plain product with a release scores 10, while a featured editor's pick without one
            // scores only 6. A product with all three scores 16.
            StoreSortOption.FEATURED -> base.sortedByDescending { product ->
                (if (releasesById.containsKey(product.id)) 10 else 0) + (if (product.featured) 4 else 0) + (if (product.editorsChoice) 2 else 0)
            }
            // Orders by the display name in the current language, using the names' natural
            // ordering and not a locale-aware collator.
            StoreSortOption.ALPHABETICAL -> base.sortedBy { it.displayName(uiLang) }
            // When resolveProductSizeBytes returns null the product gets Long.MAX_VALUE, so it
            // sinks to the end. For example, sizes of 5 MB, unknown and 2 MB come out as 2 MB, 5
            // MB, unknown. The matching release entry is passed along and may be null when
            // releasesById has no entry for the product.
            StoreSortOption.SMALLEST_SIZE -> base.sortedBy { product ->
                resolveProductSizeBytes(
                    installedSnapshot.ownerDebugMode,
                    product,
                    releasesById[product.id]
                ) ?: Long.MAX_VALUE
            }
            // Installed products score 1 and all others 0, so installed ones come first. A product
            // with no snapshot entry, or whose entry is not installed, counts as 0.
            StoreSortOption.INSTALLED_FIRST -> base.sortedByDescending { product ->
                if (installedSnapshot.entry(product.id)?.isInstalled == true) 1 else 0
            }
        }
    }
    // Built once while this tab stays composed, because remember has no keys. Category ids that
    // are missing from this map fall back to the generic Category icon when the chips are drawn.
    val categoryIcons = remember {
        mapOf(
            "productivity" to Icons.Rounded.DashboardCustomize,
            "finance" to Icons.Rounded.AccountBalance,
            "social" to Icons.Rounded.Forum,
            "ai" to Icons.Rounded.AutoAwesome,
            "learning" to Icons.Rounded.School,
            "business" to Icons.Rounded.Analytics,
            "media" to Icons.Rounded.PlayCircle,
            "shopping" to Icons.Rounded.ShoppingBag,
            "travel" to Icons.Rounded.Map,
            "security" to Icons.Rounded.Shield,
            "lifestyle" to Icons.Rounded.Favorite
        )
    }

    Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
        // Declared inside the Column, so it lasts as long as this tab stays composed. Tapping the
        // sort button only opens the menu. Picking an option reports it and closes the menu in the
        // same click.
        var menuOpen by remember { mutableStateOf(false) }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets the title block take all remaining width, so the sort and view
            // buttons stay at the end of the header row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    tr(
                        uiLang,
                        "کاتالوگ برنامه‌ها",
                        "Apps Directory",
                        "Каталог приложений",
                        "دليل التطبيقات",
                        "Uygulama Kataloğu"
                    ),
                    color = colors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                // Only the Persian count goes through SyveroFormat.formatInt. The other languages
                // show the raw integer.
                Text(
                    tr(
                        uiLang,
                        "${SyveroFormat.formatInt(visible.size, true)} برنامه · ${sortOption.label(uiLang)}",
                        "${visible.size} apps · ${sortOption.label(uiLang)}",
                        "${visible.size} прил. · ${sortOption.label(uiLang)}"
                    ),
                    color = colors.textSecondary,
                    fontSize = 11.5.sp
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The Box anchors the DropdownMenu to the sort button, so the menu opens next to
                // that button.
                Box(contentAlignment = Alignment.TopStart) {
                    FilledTonalIconButton(
                        onClick = { menuOpen = true },
                        colors = IconButtonDefaults.filledTonalIconButtonColors(
                            containerColor = colors.secondaryBtnBg,
                            contentColor = colors.secondaryBtnFg
                        )
                    ) {
                        // The same sort icon is shown in every state; only the menu itself shows
                        // which option is current.
                        Icon(Icons.Rounded.Sort, contentDescription = tr(uiLang, "مرتب‌سازی", "Sort", "Сортировка", "ترتيب", "Sırala"))
                    }
                    // Dismissing the menu, for example by tapping outside it, only closes it; the
                    // sort option stays unchanged.
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // Lists the StoreSortOption entries in declaration order. The check icon
                        // marks the option equal to sortOption, and the leading slot of every
                        // other item stays empty.
                        StoreSortOption.entries.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option.label(uiLang)) },
                                onClick = {
                                    onChangeSort(option)
                                    menuOpen = false
                                },
                                leadingIcon = {
                                    if (option == sortOption) {
                                        Icon(
                                            imageVector = Icons.Rounded.Check,
                                            contentDescription = null,
                                            modifier = Modifier.size(16.dp)
                                        )
                                    }
                                }
                            )
                        }
                    }
                }
                // This button only calls onToggleGridView. The icon and its description name the
                // layout a tap would switch to: in grid view it shows the stream icon labelled as
                // list view, and in list view it shows the grid icon.
                FilledTonalIconButton(
                    onClick = onToggleGridView,
                    colors = IconButtonDefaults.filledTonalIconButtonColors(
                        containerColor = colors.secondaryBtnBg,
                        contentColor = colors.secondaryBtnFg
                    )
                ) {
                    Icon(
                        if (gridView) Icons.Rounded.ViewStream else Icons.Rounded.GridView,
                        contentDescription = if (gridView) {
                            tr(
                                uiLang,
                                "نمای درختی",
                                "List view",
                                "Вид списка",
                                "عرض القائمة",
                                "Liste görünümü"
                            )
                        } else {
                            tr(
                                uiLang,
                                "نمای شبکه",
                                "Grid view",
                                "Вид сетки",
                                "عرض الشبكة",
                                "Izgara görünümü"
                            )
                        }
                    )
                }
            }
        }

        // The banner is shown only while a publisher filter is set, and it prints the raw filter
        // string. Clear does not change anything here; it hands the request to the caller through
        // onClearPublisherFilter.
        if (publisherFilter != null) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = colors.trustBg
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.Verified, contentDescription = null, tint = colors.trustFg, modifier = Modifier.size(14.dp))
                        Text(
                            tr(
                                uiLang,
                                "فیلتر تولیدکننده: $publisherFilter",
                                "Publisher filter: $publisherFilter",
                                "Фильтр издателя: $publisherFilter",
                                "مرشح الناشر: $publisherFilter",
                                "Yayıncı filtresi: $publisherFilter"
                            ),
                            color = colors.trustFg,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    TextButton(onClick = onClearPublisherFilter) { Text(tr(uiLang, "حذف", "Clear", "Сбросить", "مسح", "Temizle"), color = colors.trustFg, fontSize = 10.5.sp) }
                }
            }
        }

        // Remembered without keys, so allCategories is read once while this tab stays composed.
        // The games category is removed because games have their own hub.
        val categories = remember {
            SyveroCatalogDefaults.allCategories.filter { it.id != "games" }
        }
        // Counts products per publisher name in the current language and orders them by count,
        // highest first, then by name. For example, counts A=5, C=5 and B=2 give A, C, B. Because
        // the counts come from the non-game list, they ignore the selected category and the
        // publisher filter.
        val publishers = remember(filtered, uiLang) {
            filtered.groupBy { it.publisherName(uiLang) }
                .entries
                .sortedWith(compareByDescending<Map.Entry<String, List<StoreProduct>>> { it.value.size }.thenBy { it.key })
                .map { it.key to it.value.size }
        }

        // A category chip only reports its id on tap. The active chip uses the secondary button
        // fill and a call-to-action border; the others use the surface fill and the normal border.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(categories) { category ->
                val active = selectedCategory == category.id
                Surface(
                    onClick = { onSelectCategory(category.id) },
                    shape = RoundedCornerShape(10.dp),
                    color = if (active) colors.secondaryBtnBg else colors.surface,
                    border = BorderStroke(1.dp, if (active) colors.ctaBg else colors.border)
                ) {
                    // Looked up with the caller's groups map, and also used as the icon's content
                    // description.
                    val label = SyveroCatalogDefaults.categoryLabel(category.id, groups, uiLang)
                    Row(
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // A category id that is missing from categoryIcons gets the generic
                        // Category icon.
                        Icon(
                            imageVector = categoryIcons[category.id] ?: Icons.Rounded.Category,
                            contentDescription = label,
                            tint = colors.textPrimary,
                            modifier = Modifier.size(12.dp)
                        )
                        Text(
                            label,
                            color = colors.textPrimary,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        // The publisher row appears only when there are at least two publisher names. A chip is
        // highlighted when its name equals the filter exactly. Tapping the highlighted chip
        // reports the same name again and does not clear the filter; clearing goes through the
        // banner.
        if (publishers.size > 1) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                items(publishers) { entry ->
                    Surface(
                        onClick = { onSelectPublisher(entry.first) },
                        shape = RoundedCornerShape(10.dp),
                        color = if (publisherFilter == entry.first) colors.secondaryBtnBg else colors.surface,
                        border = BorderStroke(1.dp, colors.border)
                    ) {
                        // Shows the name followed by its count in brackets, for example a name and
                        // 5 as "Name (5)". Persian-style number formatting is chosen through
                        // uiLang.isFa.
                        Text(
                            "${entry.first} (${SyveroFormat.formatInt(entry.second, uiLang.isFa)})",
                            modifier = Modifier.padding(horizontal = 9.dp, vertical = 6.dp),
                            color = colors.textSecondary,
                            fontSize = 9.5.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        // When nothing matches, Show all resets only the category to "all". A publisher filter, if
        // one is set, stays in place.
        if (visible.isEmpty()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = colors.surface,
                border = BorderStroke(1.dp, colors.border)
            ) {
                Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        tr(uiLang, "برنامه‌ای یافت نشد", "No apps found", "Приложения не найдены", "لم يتم العثور على تطبيقات", "Uygulama bulunamadı"),
                        color = colors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        tr(
                            uiLang,
                            "فیلتر یا مرتب‌سازی را تغییر دهید.",
                            "Try another filter or sort.",
                            "Попробуйте другой фильтр или сортировку.",
                            "جرّب مرشحاً أو ترتيباً آخر.",
                            "Farklı filtre veya sıralama deneyin."
                        ),
                        color = colors.textSecondary,
                        fontSize = 11.sp
                    )
                    TextButton(onClick = { onSelectCategory("all") }) {
                        Text(
                            tr(uiLang, "نمایش همه", "Show all", "Показать все", "إظهار الكل", "Tümünü göster"),
                            color = colors.trustFg,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        } else if (gridView) {
            // chunked(3) splits the list into rows of three, with a shorter last row: 7 products
            // give rows of 3, 3 and 1.
            visible.chunked(3).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each tile gets weight 1f, so the tiles in a row share its width evenly. A
                    // product with no entry in transferStates is shown as Idle.
                    row.forEach { product ->
                        MarketAppGridTile(
                            context = context,
                            product = product,
                            fa = uiLang.isFa,
                            release = releasesById[product.id],
                            transferState = transferStates[product.id] ?: AppTransferState.Idle,
                            refreshKey = refreshKey,
                            modifier = Modifier.weight(1f),
                            onOpen = { onOpenProduct(product) },
                            onPrimaryAction = { onCardAction(product) }
                        )
                    }
                    // Pads a short last row with weighted spacers, so its tiles keep one third of
                    // the width instead of stretching. For the single-tile row of the 7-product
                    // example, two spacers are added.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        } else {
            // The list layout passes a saved flag and a category label, which grid tiles do not
            // take. Missing transfer states default to Idle here too.
            visible.forEach { product ->
                MarketAppRowCard(
                    context = context,
                    product = product,
                    fa = uiLang.isFa,
                    categoryLabel = SyveroCatalogDefaults.categoryLabel(product.category, groups, uiLang),
                    saved = savedIds.contains(product.id),
                    release = releasesById[product.id],
                    transferState = transferStates[product.id] ?: AppTransferState.Idle,
                    refreshKey = refreshKey,
                    onOpen = { onOpenProduct(product) },
                    onToggleSave = { onToggleSave(product.id) },
                    onPrimaryAction = { onCardAction(product) }
                )
            }
        }
    }
}

// Helpers that build the sort menu, the view toggle icon, the publisher bar and the
// category chip row of the apps directory tab.
private fun openSortMenu(showMenu: MutableState<Boolean>) {
    // Opening only writes true to the shared flag; whatever reads that flag decides whether a menu
    // is shown.
    showMenu.value = true
}

/**
 * Uses the auto-mirrored Sort icon, which Compose flips when the layout direction is
 * right-to-left.
 */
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

/**
 * Declared on ColumnScope so it can be called inside a DropdownMenu content block, which is a
 * ColumnScope. Every entry is listed; the selected option is marked with bold text rather than a
 * check icon, and each click goes through selectSort.
 */
@Composable
private fun ColumnScope.sortMenuItems(
    onSelect: (StoreSortOption) -> Unit,
    lang: UiLang,
    selected: StoreSortOption,
    showMenu: MutableState<Boolean>,
) {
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
    // Only the font weight tells the selected option apart from the others.
    Text(
        text = option.label(lang),
        fontWeight = if (selected == option) FontWeight.Bold else FontWeight.Normal,
    )
}

/**
 * Reports the option first and then hides the menu. Both happen in the same click, so the menu
 * closes even if the caller ignores the choice.
 */
private fun selectSort(
    onSelect: (StoreSortOption) -> Unit,
    option: StoreSortOption,
    showMenu: MutableState<Boolean>,
) {
    onSelect(option)
    showMenu.value = false
}

/**
 * isList true shows the list icon; otherwise the apps grid icon is shown. The content description
 * is the same in both states.
 */
@Composable
private fun viewToggleIcon(
    isList: Boolean,
    lang: UiLang,
) {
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

/**
 * A compact publisher banner: the filter name sits at the start and the clear button at the end,
 * both in the trust foreground color. Clearing is left entirely to onClear.
 */
@Composable
private fun publisherRow(
    lang: UiLang,
    publisher: String,
    colors: SyveroColors,
    onClear: () -> Unit,
) {
    Row(
        Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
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

/**
 * Emits the all-categories chip as an unkeyed first item, then one chip per category keyed through
 * categoryKey. Category ids must therefore be unique, because LazyList rejects duplicate keys at
 * runtime. Labels are looked up with an empty groups map, so none of the caller's group names
 * apply in this row.
 */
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
        categoryItem(selectedCategory, onSelect, colors, lang)
    }
    items(
        count = categories.size,
        key = { categoryKey(categories[it]) },
    ) { index ->
        val category = categories[index]
        // A chip is selected when its id equals selectedCategory; tapping reports that id.
        CategoryChip(selectedCategory == category.id, SyveroCatalogDefaults.categoryLabel(category.id, emptyMap(), lang), colors) { onSelect(category.id) }
    }
}

/**
 * Selected only when selectedCategory is "all". A tap reports "all" through selectAll. The
 * selected state uses the call-to-action container and label colors, and the unselected state uses
 * the surface and primary text colors.
 */
@Composable
private fun LazyItemScope.categoryItem(
    selectedCategory: String,
    onSelect: (String) -> Unit,
    colors: SyveroColors,
    lang: UiLang,
) {
    FilterChip(
        selected = selectedCategory == "all",
        onClick = { selectAll(onSelect) },
        label = { AllCategoriesLabel(lang) },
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

// Building blocks of the apps directory tab: the "all categories" label, the company
// chips row with its lazy items, the empty-category footer and the product callbacks.

@Composable
private fun AllCategoriesLabel(lang: UiLang) {
    Text(
        tr(lang, "همهٔ دسته‌ها", "All Categories", "Все категории", "جميع الفئات", "Tüm Kategoriler"),
        fontSize = 12.sp,
    )
}

// Stable key for a category chip in the categories row.
private fun categoryKey(category: StoreCategoryMeta): Any = category.id

/**
 * Emits items in a fixed order: an unkeyed header, an unkeyed All chip that reports null, and one
 * chip per company keyed "pub_" plus its name. A null selection means no company filter, so the
 * All chip is selected exactly when selected is null. Company names become keys, so they must be
 * unique within the list.
 */
private fun LazyListScope.companyItems(
    companies: List<Pair<String, Int>>,
    lang: UiLang,
    colors: SyveroColors,
    selected: String?,
    onSelect: (String?) -> Unit,
) {
    item {
        CompaniesHeader(lang, colors)
    }
    item {
        CategoryChip(
            selected = selected == null,
            label = tr(lang, "همه", "All", "Все", "الكل", "Tümü"),
            colors = colors,
            onClick = remember(onSelect) { { onSelect(null) } },
        )
    }
    items(companies, key = { c -> "pub_${c.first}" }) { company ->
        CategoryChip(
            selected = selected == company.first,
            label = company.first,
            colors = colors,
            onClick = { onSelect(company.first) },
        )
    }
}

@Composable
private fun LazyItemScope.CompaniesHeader(lang: UiLang, colors: SyveroColors) {
    Text(
        tr(lang, "شرکت‌ها:", "Companies:", "Компании:", "الشركات:", "Şirketler:"),
        color = colors.textSecondary,
        fontSize = 11.5.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * A selected chip is filled and bordered with ctaBg and shows bold ctaFg text. An unselected chip
 * uses the surface fill, the border color and medium-weight primary text.
 */
@Composable
private fun LazyItemScope.CategoryChip(
    selected: Boolean,
    label: String,
    colors: SyveroColors,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(8.dp),
        color = if (selected) colors.ctaBg else colors.surface,
        border = BorderStroke(1.dp, if (selected) colors.ctaBg else colors.border),
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
            color = if (selected) colors.ctaFg else colors.textPrimary,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

/**
 * A centered footer whose button always reports "all". The click lambda is remembered per
 * onViewAll.
 */
@Composable
private fun FilterFooter(
    lang: UiLang,
    colors: SyveroColors,
    onViewAll: (String) -> Unit,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            tr(
                lang,
                "این دسته‌بندی آمادهٔ پذیرش برنامه‌های جدید است.",
                "This category is ready for new verified app submissions.",
                "Эта категория готова для новых проверенных приложений.",
            ),
            color = colors.textSecondary,
            fontSize = 13.sp,
        )
        OutlinedButton(
            onClick = remember(onViewAll) { { onViewAll("all") } },
            shape = RoundedCornerShape(10.dp),
        ) {
            Text(tr(lang, "مشاهدهٔ همهٔ برنامه‌ها", "View all apps", "Все приложения"), fontSize = 12.sp)
        }
    }
}

// Passes a tapped product on to the given handler.
private fun forwardProduct(onProduct: (StoreProduct) -> Unit): (StoreProduct) -> Unit =
    { product -> onProduct(product) }

// Passes the id of a tapped product on to the given handler.
private fun forwardProductId(onProductId: (String) -> Unit): (StoreProduct) -> Unit =
    { product -> onProductId(product.id) }

/**
 * Unlike the directory, this tab keeps its own keyword filter instead of taking one from the
 * caller. Products, releases, transfer states and callbacks arrive the same way. Games that have
 * screenshots are shown as media spotlight cards, and the rest as row cards with a save toggle.
 */
@Composable
fun GamesHubTabContent(
    context: Context,
    fa: Boolean,
    products: List<StoreProduct>,
    groups: Map<String, Pair<String, String>>,
    savedIds: Set<String>,
    releasesById: Map<String, OfficialReleaseEntry>,
    transferStates: Map<String, AppTransferState>,
    refreshKey: Int,
    onOpenProduct: (StoreProduct) -> Unit,
    onToggleSave: (String) -> Unit,
    onCardAction: (StoreProduct) -> Unit
) {
    val colors = LocalSyveroColors.current
    val lang = LocalUiLang.current
    // Plain remember, not saveable state, so the chosen keyword resets to "all" whenever this tab
    // leaves composition.
    val selected = remember { mutableStateOf("all") }
    val gamesOnly = remember(products) { products.filter { it.isGame } }
    // Rebuilt on every recomposition. The first element of each pair is the keyword used for
    // matching, and the second is the chip label in the current language.
    val categories = listOf(
        "all" to tr(lang, "همهٔ بازی‌ها", "All Games", "Все игры"),
        "داستانی" to tr(lang, "داستانی", "Story", "Сюжетные"),
        "معمایی" to tr(lang, "معمایی و فکری", "Puzzle", "Головоломки"),
        "ماجراجویی" to tr(lang, "ماجراجویی", "Adventure", "Приключения")
    )
    val current = selected.value
    val filtered = remember(gamesOnly, current) {
        // A game matches when any of its tags contains the keyword as a substring, or when its
        // Persian description does. A tag only needs to include the keyword, not equal it. "all"
        // skips the filter and shows every game.
        if (current == "all") gamesOnly else gamesOnly.filter { it.tags.any { tag -> tag.contains(current) } || it.descriptionFa.contains(current) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The gradient colors are fixed rather than taken from the palette, so the banner looks
        // the same in light and dark themes.
        Box(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Brush.linearGradient(listOf(Color(0xFF2B162C), Color(0xFF6B2D48)))).padding(18.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Surface(color = Color.White.copy(alpha = 0.14f), shape = RoundedCornerShape(50)) {
                    Text(
                        text = "🎮 " + tr(lang, "ویترین بازی‌های اندروید", "FastAPK game storefront", "Витрина игр Android"),
                        color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp)
                    )
                }
                Text(tr(lang, "ویترین بازی‌های برگزیده", "Featured Android Games", "Избранные игры для Android"), color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
                Text(tr(lang, "بازی‌های سه‌بعدی، داستانی و فکری با نصب مستقیم و بدون تبلیغات مزاحم.", "3D action, story & puzzle games with direct verified downloads.", "3D-экшен, сюжетные и логические игры с прямой установкой."), color = Color(0xFFE6D5DC), fontSize = 12.sp, lineHeight = 18.5.sp)
            }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A tap writes the keyword into local state. That changes current, and so recomputes
            // filtered on the next composition.
            items(categories) { (value, label) ->
                FilterChip(
                    selected = current == value,
                    onClick = { selected.value = value },
                    label = { Text(label) }
                )
            }
        }
        // Cards are composed eagerly with forEach, so every matching game is built at once rather
        // than lazily as the user scrolls.
        filtered.forEach { product ->
            if (product.screenshotUrls.isNotEmpty()) {
                // Spotlight cards take no saved flag and no save callback, so save toggling is
                // offered only for games without screenshots.
                StoreMediaSpotlightCard(
                    context = context,
                    product = product,
                    fa = lang.isFa,
                    categoryLabel = SyveroCatalogDefaults.categoryLabel(product.category, groups, lang),
                    release = releasesById[product.id],
                    transferState = transferStates[product.id] ?: AppTransferState.Idle,
                    refreshKey = refreshKey,
                    onOpen = { onOpenProduct(product) },
                    onPrimaryAction = { onCardAction(product) }
                )
            } else {
                MarketAppRowCard(
                    context = context,
                    product = product,
                    fa = lang.isFa,
                    categoryLabel = SyveroCatalogDefaults.categoryLabel(product.category, groups, lang),
                    saved = product.id in savedIds,
                    release = releasesById[product.id],
                    transferState = transferStates[product.id] ?: AppTransferState.Idle,
                    refreshKey = refreshKey,
                    onOpen = { onOpenProduct(product) },
                    onToggleSave = { onToggleSave(product.id) },
                    onPrimaryAction = { onCardAction(product) }
                )
            }
        }
    }
}

/**
 * Returns the string currently held by the state.
 */
fun gamesHubStateValue(state: MutableState<String>): String = state.value

@Composable
fun gamesEntertainmentLabel(lang: UiLang) {
    // The amber text color is fixed and does not follow the palette.
    Text(
        tr(lang, "دنیای بازی و سرگرمی", "Games & Entertainment", "Игры и развлечения"),
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
        color = Color(0xFFFCD34D),
        fontSize = 10.5.sp,
        fontWeight = FontWeight.ExtraBold
    )
}

/**
 * Emits one tile per product by position, with no keys. The shared state holds the selected
 * product id: a tile is selected when its id equals the state. Tapping stores the tile's id, which
 * also deselects the previously selected tile.
 */
fun LazyListScope.gamesHubRowItems(
    list: List<StoreProduct>,
    colors: SyveroColors,
    state: MutableState<String>
) {
    items(
        count = list.size
    ) { i ->
        val item = list[i]
        SameSizeStoreProductTile(
            item = item,
            colors = colors,
            isSelected = item.id == state.value,
            onClick = { state.value = item.id }
        )
    }
}

/**
 * This adapter and the next three hand the product to the handler unchanged; onStoreProductId
 * passes only the product's id.
 */
fun onStoreProductClick(function: (StoreProduct) -> Unit, product: StoreProduct) {
    function(product)
}

fun onStoreProductSelect(function: (StoreProduct) -> Unit, product: StoreProduct) {
    function(product)
}

fun onStoreProductOpen(function: (StoreProduct) -> Unit, product: StoreProduct) {
    function(product)
}

fun onStoreProductId(function: (String) -> Unit, product: StoreProduct) {
    function(product.id)
}

fun onStoreProductTap(function: (StoreProduct) -> Unit, product: StoreProduct) {
    function(product)
}

// Trust and Settings tab: title, auto-update card, language and theme settings,
// trust center, official release, app cache and privacy cards.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TrustAndSettingsTab(
    context: Context,
    langPref: AppLangPref,
    themeMode: ThemeMode,
    snapshot: OfficialReleaseSnapshot?,
    onRescanAudit: () -> Unit,
    onChangeTheme: (ThemeMode) -> Unit,
    onChangeLangPref: (AppLangPref) -> Unit,
) {
    val colors = LocalSyveroColors.current
    val lang = LocalUiLang.current
    // Kept as a flag because SignedFeedTelemetryColumn takes a boolean rather than the full language.
    val fa = lang.isFa
    val installedSnapshot = LocalInstalledSnapshot.current
    val scope = rememberCoroutineScope()
    // Starts at 0, so the cache card shows zero bytes until the first measurement finishes.
    var cacheBytes by remember { mutableLongStateOf(0L) }
    // A request counter. The effect below is keyed on it, and the Trust Center rescan is what
    // increments it.
    var cacheRefresh by remember { mutableIntStateOf(0) }
    // Re-measures the cache size whenever a refresh is requested.
    LaunchedEffect(cacheRefresh) {
        // Runs on first composition and again each time cacheRefresh changes; a new key cancels a
        // measurement that is still running. The state is written after withContext returns, on
        // the effect's own dispatcher.
        cacheBytes = withContext(Dispatchers.IO) { measureCacheBytes(context) }
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(15.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            tr(lang, "سپر اعتماد و تنظیمات", "Trust Shield & Settings", "Защита и настройки"),
            color = colors.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        // Passes the install-packages permission flag from the installed snapshot to the
        // auto-update card.
        AutoUpdateControlCard(
            context = context,
            canInstallPackages = installedSnapshot.canInstallPackages,
        )
        // Language and theme, each as a full multi-line list.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = colors.surface,
            border = BorderStroke(1.dp, colors.border),
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    tr(lang, "زبان", "Language", "Язык"),
                    color = colors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    tr(lang, "زبان برنامه", "App language", "Язык приложения"),
                    color = colors.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                androidx.compose.foundation.layout.FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // One chip per AppLangPref entry, selected when it equals langPref. A tap only
                    // reports the option; the highlight moves once the caller passes the new
                    // preference back in.
                    AppLangPref.entries.forEach { option ->
                        SettingsChip(option.label(lang), langPref == option) { onChangeLangPref(option) }
                    }
                }
                Text(
                    tr(lang, "ظاهر", "Appearance", "Тема"),
                    color = colors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    tr(lang, "حالت تم / ظاهر برنامه", "Theme / appearance", "Тема / вид приложения"),
                    color = colors.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                androidx.compose.foundation.layout.FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The theme chips work the same way as the language chips: selection comes
                    // from themeMode, and a tap only calls onChangeTheme.
                    ThemeMode.entries.forEach { m ->
                        SettingsChip(m.label(lang), themeMode == m) { onChangeTheme(m) }
                    }
                }
            }
        }
        // Trust Center for the installed apps; a rescan also re-measures the cache.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = colors.surface,
            border = BorderStroke(1.dp, colors.border),
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                    Icon(Icons.Default.Security, contentDescription = null, tint = colors.trustFg, modifier = Modifier.size(19.dp))
                    Column(Modifier.weight(1f)) {
                        Text(tr(lang, "مرکز اعتماد", "Trust Center", "Центр доверия"), color = colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                        Text(tr(lang, "ممیزی اعتماد انتشار بدون ارسال اطلاعات به سرور", "Release trust audit without server upload", "Аудит доверия релизов без отправки на сервер"), color = colors.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // auditRuns is remembered here and handed to the card, which increments it on each
                // re-audit. The rescan handler increments cacheRefresh before calling
                // onRescanAudit, so the cache size is measured again along with every audit.
                AntiPhishingCertScannerCard(
                    context = context,
                    snapshot = installedSnapshot,
                    colors = colors,
                    lang = lang,
                    auditRuns = remember { mutableIntStateOf(0) },
                    onRescan = {
                        cacheRefresh += 1
                        onRescanAudit()
                    },
                )
            }
        }
        // Official release details.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = colors.surface,
            border = BorderStroke(1.dp, colors.border),
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    tr(lang, "انتشار رسمی", "Official release", "Официальный релиз"),
                    color = colors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The snapshot may be null; the column then shows its not-yet-fetched line instead
                // of the feed rows.
                SignedFeedTelemetryColumn(
                    lang = lang,
                    colors = colors,
                    snapshot = snapshot,
                    fa = fa,
                )
            }
        }
        // Cache usage with a clear button.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = colors.surface,
            border = BorderStroke(1.dp, colors.border),
        ) {
            Row(
                modifier = Modifier.padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        tr(lang, "حافظهٔ برنامه", "App cache", "Кеш приложения"),
                        color = colors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Shows whatever the most recent measurement or clear stored, formatted
                    // through fmtBytes.
                    Text(
                        tr(
                            lang,
                            "${cacheBytes.fmtBytes()} در لوگوها، تصاویر و فایل‌های موقت",
                            "${cacheBytes.fmtBytes()} in logos, images and temp files",
                            "${cacheBytes.fmtBytes()} в логотипах, изображениях и временных файлах",
                        ),
                        color = colors.textSecondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Clears the cache and measures it again on the IO dispatcher, then switches to
                // Main to write the state. Measuring after clearing shows what remains instead of
                // assuming zero. The coroutine belongs to rememberCoroutineScope, so it is
                // cancelled if this tab leaves composition. Whichever write comes last, this one
                // or the effect's, sets the shown size.
                TextButton(onClick = {
                    scope.launch(Dispatchers.IO) {
                        clearCacheDir(context)
                        val bytes = measureCacheBytes(context)
                        withContext(Dispatchers.Main) { cacheBytes = bytes }
                    }
                }) {
                    Text(
                        tr(lang, "پاک‌سازی", "Clear", "Очистить"),
                        color = colors.trustFg,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        // Privacy note.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = colors.surface,
            border = BorderStroke(1.dp, colors.border),
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    tr(lang, "حریم خصوصی", "Privacy", "Конфиденциальность"),
                    color = colors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    tr(
                        lang,
                        "ممیزی‌ها روی همین دستگاه انجام می‌شوند و اطلاعاتی به سرور ارسال نمی‌شود",
                        "Audits run on this device and nothing is sent to a server",
                        "Аудит выполняется на устройстве, данные не отправляются на сервер",
                    ),
                    color = colors.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

// Language and theme section of the trust and settings tab: a row of language chips
// and a row of theme chips.
@Composable
internal fun languageAndThemeContent(
  lang: UiLang,
  colors: SyveroColors,
  langPref: AppLangPref,
  onLangPref: (AppLangPref) -> Unit,
  themeMode: ThemeMode,
  onThemeMode: (ThemeMode) -> Unit,
) {
  Column(
    modifier = Modifier.padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Text(
      tr(
        lang,
        fa = "زبان برنامه و پوسته",
        en = "Language & Theme",
        ru = "Язык и тема оформления",
      ),
      color = colors.textPrimary,
      fontSize = 15.5.sp,
      fontWeight = FontWeight.Bold,
    )
    // Three languages have their own text here. Named arguments pick which language each string is
    // for, so their order does not matter.
    Text(
      tr(
        lang,
        fa = "در حالت «سیستم»، نام و زبان برنامه خودکار با زبان گوشی (فارسی / انگلیسی / روسی / عربی / ترکی) تطبیق می‌یابد.",
        en = "In 'System' mode, language automatically follows your device OS locale (FA / EN / RU / AR / TR).",
        trk = "«Sistem» modunda dil otomatik olarak telefonunuzun dilini izler (TR / EN / FA / RU / AR).",
        ar = "في وضع «النظام»، تتبع لغة التطبيق لغة جهازك تلقائياً (AR / FA / EN / RU / TR).",
        ru = "В режиме «Система» язык автоматически подстраивается под язык телефона (RU / EN / FA / AR / TR).",
      ),
      color = colors.textSecondary,
      fontSize = 11.5.sp,
      lineHeight = 17.sp,
    )
    // Pairs each preference with its chip label. Only the System label is translated; every other
    // entry uses a fixed native name that does not change with the UI language.
    val langs = listOf(
      AppLangPref.SYSTEM to tr(lang, fa = "سیستم", en = "System", trk = "Sistem", ar = "النظام", ru = "Система"),
      AppLangPref.FA to "فارسی",
      AppLangPref.EN to "English",
      AppLangPref.RU to "Русский",
      AppLangPref.AR to "العربية",
      AppLangPref.TR to "Türkçe",
    )
    LazyRow(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      // Keyed by each preference's key, which must be unique within the list. A chip is selected
      // when its preference equals langPref, and a tap only reports it.
      items(langs, key = { it.first.key }) { (pref, label) ->
        FilterChip(
          selected = langPref == pref,
          onClick = { onLangPref(pref) },
          label = { Text(label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) },
          colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = colors.ctaBg,
            selectedLabelColor = colors.ctaFg,
          ),
        )
      }
    }
    HorizontalDivider(color = colors.border)
    // Each Triple holds the theme mode, its label in the current language and its leading icon.
    val modes = listOf(
      Triple(ThemeMode.SYSTEM, tr(lang, fa = "سیستم", en = "System", ru = "Система"), Icons.Rounded.BrightnessAuto),
      Triple(ThemeMode.LIGHT, tr(lang, fa = "روشن", en = "Light", ru = "Светлая"), Icons.Rounded.LightMode),
      Triple(ThemeMode.DARK, tr(lang, fa = "تیره", en = "Dark", ru = "Тёмная"), Icons.Rounded.DarkMode),
    )
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // Each chip takes weight 1f, so the three split the row width evenly. maxLines 1 stops a
      // long label from wrapping inside its narrow chip. When selected, the leading icon uses the
      // same ctaFg color as the label.
      modes.forEach { (mode, label, icon) ->
        FilterChip(
          selected = themeMode == mode,
          onClick = { onThemeMode(mode) },
          label = {
            Text(
              label,
              fontSize = 11.5.sp,
              fontWeight = FontWeight.SemiBold,
              maxLines = 1,
            )
          },
          leadingIcon = { filterChipIcon(icon) },
          colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = colors.ctaBg,
            selectedLabelColor = colors.ctaFg,
            selectedLeadingIconColor = colors.ctaFg,
          ),
          modifier = Modifier.weight(1f),
        )
      }
    }
  }
}

@Composable
internal fun filterChipIcon(vector: ImageVector) {
  Icon(vector, contentDescription = null, modifier = Modifier.size(15.dp))
}

/**
 * The default modifier sets a 15 dp size. Passing any modifier replaces the default, so callers
 * must add a size themselves, as the audit button does with 17 dp.
 */
@Composable
fun TrustIcon(
    vector: ImageVector,
    modifier: Modifier = Modifier.size(15.dp),
) {
    Icon(vector, contentDescription = null, modifier = modifier)
}

/**
 * Switches between a pass state and a warning state based only on conflictCount. A count of 0
 * selects the trust palette and the verified message; any other value selects the danger palette
 * and the warning. The button runs the caller's rescan, increments auditRuns and shows a short
 * toast.
 */
@Composable
internal fun AntiPhishingCertScannerCard(
    snapshot: InstalledAppsSnapshot,
    colors: SyveroColors,
    lang: UiLang,
    onRescan: () -> Unit,
    context: Context,
    auditRuns: MutableIntState,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Rounded.Security, null,
                tint = when {
                    // In the pass state, dark themes use the palette's lime and light themes use a
                    // fixed dark green. The warning icon uses dangerFg in both themes.
                    snapshot.conflictCount == 0 -> if (colors.isDark) colors.lime else Color(0xFF285D19)
                    else -> colors.dangerFg
                }
            )
            Text(
                tr(
                    lang,
                    "اسکنر ضد فیشینگ گواهی برنامه‌ها",
                    "Anti-Phishing Certificate Scanner",
                    "Антифишинговый сканер сертификатов",
                ),
                fontSize = 15.5.sp,
                fontWeight = FontWeight.Bold,
                color = colors.textPrimary
            )
        }
        // The background, the message and the text color all use the same zero-conflict test, so
        // the box changes state as a single unit.
        val boxBg = if (snapshot.conflictCount == 0) colors.trustBg else colors.dangerBg
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = boxBg) {
            val msg = if (snapshot.conflictCount == 0) {
                // Only the Persian text runs the numbers through SyveroFormat.formatInt; the
                // English and Russian texts insert the raw Ints. The Russian text reads as
                // "verified of scanned".
                tr(
                    lang,
                    "✓ ${SyveroFormat.formatInt(snapshot.verifiedInstalledCount, true)} برنامهٔ نصب‌شده با امضای رسمی مطابقت کامل دارند (${SyveroFormat.formatInt(snapshot.scannedCount, true)} شناسه بررسی شد · ۰ تعارض).",
                    "✓ ${snapshot.verifiedInstalledCount} installed app(s) match pinned publisher certificates (${snapshot.scannedCount} checked · 0 conflicts).",
                    "✓ Проверено приложений: ${snapshot.verifiedInstalledCount} из ${snapshot.scannedCount} · конфликтов подписи: 0.",
                )
            } else {
                tr(
                    lang,
                    "⚠ هشدار: ${SyveroFormat.formatInt(snapshot.conflictCount, true)} برنامه دارای امضای مغایر با ناشر رسمی شناسایی شد!",
                    "⚠ Warning: ${snapshot.conflictCount} installed package(s) failed publisher signature verification!",
                    "⚠ Внимание: обнаружено несовпадение подписи (${snapshot.conflictCount})!",
                )
            }
            Text(
                msg,
                modifier = Modifier.padding(12.dp),
                fontSize = 12.sp,
                lineHeight = 19.sp,
                color = if (snapshot.conflictCount == 0) colors.trustFg else colors.dangerFg,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // The lambda is rebuilt only when onRescan, context or lang change, so otherwise the button
        // keeps the same onClick across recompositions. auditRuns is read when the button is
        // tapped, not when the lambda is built.
        val onReAudit = remember(onRescan, context, lang) {
            {
                // Runs the caller's rescan before counting the run and showing the toast. The
                // toast text is fixed and does not report the scan result.
                onRescan()
                auditRuns.intValue = auditRuns.intValue + 1
                Toast.makeText(
                    context,
                    tr(
                        lang,
                        "گواهی امضای برنامه‌های نصب‌شده بازبینی شد",
                        "Re-verified installed app certificates",
                        "Сертификаты проверены повторно",
                    ),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
        OutlinedButton(
            onClick = onReAudit,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp)
        ) {
            // Passes its own 17 dp size, because giving any modifier to TrustIcon replaces its 15
            // dp default.
            TrustIcon(Icons.Rounded.VerifiedUser, Modifier.size(17.dp))
            Spacer(Modifier.width(7.dp))
            Text(
                tr(lang, "اجرای دوبارهٔ اسکن اصالت", "Run Certificate Audit Again", "Повторить проверку подлинности"),
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// Signed feed telemetry column and staging cache row of the trust and settings tab.
// Used here, declared elsewhere:
//   @Composable private fun FeedStatRow(label: String, value: String)
//   suspend fun clearStagingCache(context: Context, lang: UiLang, state: MutableLongState)
@Composable
private fun SignedFeedTelemetryColumn(
    lang: UiLang,
    colors: SyveroColors,
    snapshot: OfficialReleaseSnapshot?,
    fa: Boolean,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            tr(lang, "تله‌متری فید امضاشدهٔ RSA-3072", "RSA-3072 Signed Feed Telemetry", "Телеметрия подписанной ленты RSA-3072"),
            color = colors.textPrimary, fontSize = 15.5.sp, fontWeight = FontWeight.Bold,
        )
        // Without a snapshot, only the placeholder line is shown. Otherwise four rows follow. The
        // first three come from the snapshot: the sequence through formatLong, the number of
        // entries, and expiresAt passed through SyveroFormat.ltr. The capacity row is fixed text
        // and does not depend on the snapshot.
        if (snapshot != null) {
            FeedStatRow(
                tr(lang, "شمارهٔ توالی ضدبازپخش", "Sequence", "Номер последовательности"),
                SyveroFormat.formatLong(snapshot.sequence, fa),
            )
            FeedStatRow(
                tr(lang, "برنامه‌های امضاشده در فید", "Signed Releases", "Подписанных релизов"),
                SyveroFormat.formatInt(snapshot.entries.size, fa),
            )
            FeedStatRow(
                tr(lang, "انقضای اعتبار فید", "Expires UTC", "Срок действия UTC"),
                SyveroFormat.ltr(snapshot.expiresAt),
            )
            FeedStatRow(
                tr(lang, "ظرفیت معماری کاتالوگ", "Catalog Engine Capacity", "Ёмкость каталога"),
                tr(lang, "پشتیبانی پویا تا ۱۰٬۰۰۰+ اپ", "Dynamic 10,000+ apps", "До 10 000+ приложений"),
            )
        } else {
            Text(
                tr(lang, "فید رسمی هنوز خوانده نشده است.", "Signed feed not yet fetched.", "Лента ещё не загружена."),
                color = colors.textSecondary, fontSize = 12.sp,
            )
        }
    }
}

/**
 * Shows the staging size held in state next to a clear button that is enabled only while that size
 * is above 0. The Persian text formats the bytes with the Persian flag set, and the other texts
 * pass false.
 */
@Composable
private fun DownloadStagingRow(
    scope: CoroutineScope,
    context: Context,
    lang: UiLang,
    colors: SyveroColors,
    state: MutableLongState,
) {
    Row(
        Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                tr(lang, "حافظهٔ موقت دانلودها", "Download Staging Cache", "Кэш загрузок"),
                color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            )
            Text(
                tr(
                    lang,
                    "فایل‌های ناتمام/موقت: " + SyveroFormat.formatBytes(state.longValue, true),
                    "Partial/staged files: " + SyveroFormat.formatBytes(state.longValue, false),
                    "Временные файлы: " + SyveroFormat.formatBytes(state.longValue, false),
                ),
                color = colors.textSecondary, fontSize = 12.sp,
            )
        }
        // Remembered per scope, context and lang. state is not a key because the lambda captures
        // the same state object and passes it to clearStagingCache on every tap. The coroutine
        // runs on the scope's own dispatcher.
        val onClick: () -> Unit = remember(scope, context, lang) { { scope.launch { clearStagingCache(context, lang, state) } } }
        OutlinedButton(onClick = onClick, enabled = state.longValue > 0L, shape = RoundedCornerShape(12.dp)) {
            Text(tr(lang, "پاک کردن", "Clear", "Очистить"))
        }
    }
}

@Composable
private fun RowScope.cleanButtonLabel(lang: UiLang) {
    Text(
        text = tr(lang, "پاک‌سازی", "Clean", "Очистить"),
        fontSize = 12.sp,
    )
}

/**
 * Static privacy and typography text, with no state and no callbacks. Its last line passes a fixed
 * string through SyveroFormat.ltr.
 */
@Composable
private fun trustAndSettingsContent(
    lang: UiLang,
    colors: SyveroColors,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            tr(
                lang,
                "حریم خصوصی و مجوز فونت",
                "Privacy & Typography",
                "Приватность и лицензии",
            ),
            color = colors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = tr(
                lang,
                "برنامه‌های وزین بدون تبلیغات مزاحم و بدون مجوز QUERY_ALL_PACKAGES ساخته شده است. داده‌های بوکمارک و تنظیمات صرفاً روی دستگاه شما ذخیره می‌شوند.",
                "Syvero Apps contains zero ad trackers and no QUERY_ALL_PACKAGES permission. Saved apps and preferences remain private on your device.",
                "Приложения Вазин работают без рекламных трекеров и без разрешения QUERY_ALL_PACKAGES. Все настройки хранятся только на вашем устройстве.",
            ),
            color = colors.textSecondary,
            fontSize = 12.sp,
            lineHeight = 19.sp,
        )
        Text(
            text = SyveroFormat.ltr("Vazirmatn UI v33.003 · SIL OFL 1.1 · apps.example"),
            color = colors.textSecondary,
            fontSize = 11.sp,
        )
    }
}

@Composable
private fun FeedStatRow(label: String, value: String) {
    // Colors come from LocalSyveroColors, not a parameter, so each row follows the nearest provided
    // palette.
    val colors = LocalSyveroColors.current
    // The label sits at the start and the value at the end. Row follows the layout direction, so
    // the two sides swap in right-to-left layouts.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, color = colors.textSecondary, fontSize = 12.sp)
        Text(
            text = value,
            color = colors.textPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// Setters behind the delegated state properties of the tabs.
private fun setGamesHubValue(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Writes through longValue, which avoids boxing the Long.
 */
private fun setTrustLongValue(state: MutableLongState, value: Long) {
    state.longValue = value
}

/**
 * Writes through intValue, which avoids boxing the Int.
 */
private fun setTrustIntValue(state: MutableIntState, value: Int) {
    state.intValue = value
}
