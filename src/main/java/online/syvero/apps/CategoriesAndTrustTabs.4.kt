package online.syvero.apps

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    // This holds the selected category key, not its label, and starts at "all".
    val selected = remember { mutableStateOf("all") }
    // This is recomputed only when a different products list instance arrives. Mutating the same
    // list in place would leave it stale.
    val gamesOnly = remember(products) { products.filter { it.isGame() } }
    // The first element of each pair is the match key used by the filter below, and "all" is the
    // sentinel for no filtering. The second element is only the chip label, so renaming a label
    // never changes which games match.
    val categories = listOf(
        "all" to tr(lang, "همهٔ بازی‌ها", "All Games", "Все игры"),
        "داستانی" to tr(lang, "داستانی", "Story", "Сюжетные"),
        "معمایی" to tr(lang, "معمایی و فکری", "Puzzle", "Головоломки"),
        "ماجراجویی" to tr(lang, "ماجراجویی", "Adventure", "Приключения")
    )
    val current = selected.value
    // The category keys are Persian substrings. A game matches when any tag contains the key, or
    // when its Persian description does, whatever the UI language. "all" skips filtering.
    val filtered = remember(gamesOnly, current) {
        if (current == "all") gamesOnly else gamesOnly.filter { it.tags.any { tag -> tag.contains(current) } || it.descriptionFa.contains(current) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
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
            items(categories) { (value, label) ->
                FilterChip(
                    selected = current == value,
                    onClick = { selected.value = value },
                    label = { Text(label) }
                )
            }
        }
        // Every filtered game is composed here in one pass inside a Column, not lazily.
        filtered.forEach { product ->
            if (product.screenshotUrls.isNotEmpty()) {
                // Games with screenshots get the spotlight card, which takes no saved state or
                // save toggle. Only the row card below offers saving.
                StoreMediaSpotlightCard(
                    context = context,
                    product = product,
                    fa = lang.isFa,
                    categoryLabel = SyveroCatalogDefaults.categoryLabel(product.category, groups, lang),
                    releaseEntry = releasesById[product.id],
                    transferState = transferStates[product.id] ?: AppTransferState.Idle,
                    refreshKey = refreshKey,
                    onClick = { onOpenProduct(product) },
                    onPrimaryAction = { onCardAction(product) }
                )
            } else {
                MarketAppRowCard(
                    context = context,
                    product = product,
                    fa = lang.isFa,
                    categoryLabel = SyveroCatalogDefaults.categoryLabel(product.category, groups, lang),
                    isSaved = product.id in savedIds,
                    releaseEntry = releasesById[product.id],
                    transferState = transferStates[product.id] ?: AppTransferState.Idle,
                    refreshKey = refreshKey,
                    onClick = { onOpenProduct(product) },
                    onToggleSave = { onToggleSave(product.id) },
                    onPrimaryAction = { onCardAction(product) }
                )
            }
        }
    }
}
