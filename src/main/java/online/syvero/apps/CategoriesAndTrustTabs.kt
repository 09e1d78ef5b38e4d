package online.syvero.apps

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.Analytics
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DashboardCustomize
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material.icons.rounded.Sort
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material.icons.rounded.ViewStream
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless directory tab: every selection, sort, filter and save change goes out through the
 * callbacks, and the caller passes the new values back in. Games never appear here, even under
 * "all".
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
    val installedSnapshot = LocalInstalledSnapshot.current
    // Remembered on products alone, so the game filter runs again only when the product list
    // changes.
    val filtered = remember(products) { products.filter { !it.isGame } }
    // The keys must include everything the filter and the sort below read. The installed snapshot
    // and the release map feed the size and installed orders, and uiLang feeds name-based matching
    // and sorting.
    val visible = remember(filtered, selectedCategory, publisherFilter, sortOption, releasesById, installedSnapshot, uiLang) {
        // The "social" category also lists products filed under "connection".
        val base = filtered.filter {
            (selectedCategory == "all" || it.category == selectedCategory || (selectedCategory == "social" && it.category == "connection")) &&
                (publisherFilter == null || it.publisherFa == publisherFilter || it.publisherEn == publisherFilter || it.publisherName(uiLang) == publisherFilter)
        }
        when (sortOption) {
            // Having a release (10) outweighs featured plus editors' choice together (4 + 2 = 6),
            // so any product with a release ranks above any without one. Release plus editors'
            // choice scores 12 and beats featured plus editors' choice at 6. The maximum score is
            // 16. The sort is stable, so equal scores keep their list order.
            StoreSortOption.FEATURED -> base.sortedByDescending { product ->
                (if (releasesById.containsKey(product.id)) 10 else 0) + (if (product.featured) 4 else 0) + (if (product.editorsChoice) 2 else 0)
            }
            // String ordering compares by code unit, so it is case-sensitive and does not follow
            // locale collation.
            StoreSortOption.ALPHABETICAL -> base.sortedBy { it.displayName(uiLang) }
            // A size that cannot be resolved becomes Long.MAX_VALUE, which puts products of
            // unknown size after every known size instead of failing the sort.
            StoreSortOption.SMALLEST_SIZE -> base.sortedBy { product ->
                resolveProductSizeBytes(
                    installedSnapshot.ownerDebugMode,
                    product,
                    releasesById[product.id]
                ) ?: Long.MAX_VALUE
            }
            // This is a stable two-bucket sort. Installed products come first, and within each
            // bucket products keep their filtered order.
            StoreSortOption.INSTALLED_FIRST -> base.sortedByDescending { product ->
                if (installedSnapshot.entry(product.id)?.isInstalled() == true) 1 else 0
            }
        }
    }
    // Only these category ids get a specific icon. Any other id falls back to the generic category
    // icon when drawn.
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
        // Menu state lives only in this composition and resets to closed when the tab leaves it.
        var menuOpen by remember { mutableStateOf(false) }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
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
                Box(contentAlignment = Alignment.TopStart) {
                    FilledTonalIconButton(
                        onClick = { menuOpen = true },
                        colors = IconButtonDefaults.filledTonalIconButtonColors(
                            containerColor = colors.secondaryBtnBg,
                            contentColor = colors.secondaryBtnFg
                        )
                    ) {
                        Icon(Icons.Rounded.Sort, contentDescription = tr(uiLang, "مرتب‌سازی", "Sort", "Сортировка", "ترتيب", "Sırala"))
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // Every sort option is listed. The current one is marked with a check, and
                        // picking any option closes the menu.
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
                FilledTonalIconButton(
                    onClick = onToggleGridView,
                    colors = IconButtonDefaults.filledTonalIconButtonColors(
                        containerColor = colors.secondaryBtnBg,
                        contentColor = colors.secondaryBtnFg
                    )
                ) {
                    // The icon and its description name the view the button switches to, not the
                    // current view.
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

        // The banner appears only while a publisher filter is set. Clearing it is left to the
        // caller.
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

        // Remembered with no keys, so the list is built once for this composition. Games are
        // excluded to match the product filter above.
        val categories = remember {
            SyveroCatalogDefaults.allCategories.filter { it.id != "games" }
        }
        // Counts come from all non-game products, not the visible ones, so they ignore the
        // selected category and the publisher filter. Groups are ordered by count descending, then
        // name ascending. For example, A(3), B(3), C(5) comes out as C(5), A(3), B(3). Grouping is
        // by the name in the current language, so this recomputes when uiLang changes.
        val publishers = remember(filtered, uiLang) {
            filtered.groupBy { it.publisherName(uiLang) }
                .entries
                .sortedWith(compareByDescending<Map.Entry<String, List<StoreProduct>>> { it.value.size }.thenBy { it.key })
                .map { it.key to it.value.size }
        }

        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(categories) { category ->
                val active = selectedCategory == category.id
                Surface(
                    onClick = { onSelectCategory(category.id) },
                    shape = RoundedCornerShape(10.dp),
                    color = if (active) colors.secondaryBtnBg else colors.appCardBg,
                    border = BorderStroke(1.dp, if (active) colors.btnBg else colors.appCardBorder)
                ) {
                    val label = SyveroCatalogDefaults.categoryLabel(category.id, groups, uiLang)
                    Row(
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Unmapped category ids use the generic category icon.
                        Icon(
                            imageVector = categoryIcons[category.id] ?: Icons.Rounded.Category,
                            contentDescription = label,
                            tint = colors.appCardFg,
                            modifier = Modifier.size(12.dp)
                        )
                        Text(
                            label,
                            color = colors.appCardFg,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        // A single publisher chip would filter nothing, so the row appears only when there are two
        // or more.
        if (publishers.size > 1) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                items(publishers) { entry ->
                    Surface(
                        onClick = { onSelectPublisher(entry.first) },
                        shape = RoundedCornerShape(10.dp),
                        color = if (publisherFilter == entry.first) colors.secondaryBtnBg else colors.appCardBg,
                        border = BorderStroke(1.dp, colors.appCardBorder)
                    ) {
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

        // The empty state's "Show all" resets only the category. An active publisher filter stays
        // in place.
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
            // Rows hold three tiles each. For example, seven products form rows of 3, 3 and 1.
            visible.chunked(3).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.Top
                ) {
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
                    // A short last row is padded with weighted spacers so its tiles keep one-third
                    // width. The row of one from seven products gets two spacers.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        } else {
            // Only the list view shows the category label and the saved state. Grid tiles receive
            // neither.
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
