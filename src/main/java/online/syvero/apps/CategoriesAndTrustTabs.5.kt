package online.syvero.apps

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

fun gamesHubStateValue(state: MutableState<String>): String = state.value

@Composable
fun gamesEntertainmentLabel(lang: UiLang) {
    Text(
        tr(lang, "دنیای بازی و سرگرمی", "Games & Entertainment", "Игры и развлечения"),
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
        color = Color(0xFFFCD34D),
        fontSize = 10.5.sp,
        fontWeight = FontWeight.ExtraBold
    )
}

fun LazyListScope.gamesHubRowItems(
    list: List<StoreProduct>,
    colors: SyveroColors,
    state: MutableState<String>
) {
    // Selection is a single id in the shared state, so tapping a tile replaces the previous
    // selection. Tiles that share an id would all show as selected. An empty list emits no items.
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

fun onStoreProductClick(function: (StoreProduct) -> Unit, product: StoreProduct) {
    function(product)
}

fun onStoreProductSelect(function: (StoreProduct) -> Unit, product: StoreProduct) {
    function(product)
}

fun onStoreProductOpen(function: (StoreProduct) -> Unit, product: StoreProduct) {
    function(product)
}

/**
 * Hands over only the id, not the whole product.
 */
fun onStoreProductId(function: (String) -> Unit, product: StoreProduct) {
    function(product.id)
}

fun onStoreProductTap(function: (StoreProduct) -> Unit, product: StoreProduct) {
    function(product)
}
