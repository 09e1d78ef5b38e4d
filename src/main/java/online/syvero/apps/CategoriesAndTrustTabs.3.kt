package online.syvero.apps

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
 * Emits a header, an "All" chip that selects null, then one chip per company in list order. Only
 * the company name in each pair is read here.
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
    // Keys must be unique across the whole list, so two companies with the same name would break
    // it. The "pub_" prefix keeps company keys apart from other items' keys in the same list.
    items(companies, key = { c -> "pub_${c.first}" }) { company ->
        CategoryChip(
            selected = selected == company.first,
            label = company.first,
            colors = colors,
            onClick = { onSelect(company.first) },
        )
    }
}

/**
 * The LazyItemScope receiver means this can only be called inside a lazy list item.
 */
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
 * When selected, the fill and the border both use ctaBg, so the outline disappears into the fill.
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
