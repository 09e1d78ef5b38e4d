/*
 * Renders one card of a horizontal spotlight rail. The lazy-list item callback picks the product
 * at the given index. It passes that product to StoreMediaSpotlightCard at a fixed 316 dp width,
 * together with the product's category label, release entry and transfer state.
 */
package online.syvero.apps

import android.content.Context
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class StoreMediaSpotlightRailItemContent(
    private val items: List<StoreProduct>,
    private val context: Context,
    private val fa: Boolean,
    private val groups: Map<String, Pair<String, String>>,
    private val lang: UiLang,
    private val releasesById: Map<String, OfficialReleaseEntry?>,
    private val transferStates: Map<String, AppTransferState>,
    private val refreshKey: Int,
    private val onOpenProduct: (StoreProduct) -> Unit,
    private val onActionClick: (StoreProduct) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or this list lookup throws.
        val product = items[index]
        StoreMediaSpotlightCard(
            context = context,
            product = product,
            fa = fa,
            categoryLabel = SyveroCatalogDefaults.categoryLabel(product.category, groups, lang),
            release = releasesById[product.id],
            transferState = transferStates[product.id] ?: AppTransferState.Idle,
            refreshKey = refreshKey,
            modifier = Modifier.width(316.dp),
            onOpen = { onOpenProduct(product) },
            onPrimaryAction = { onActionClick(product) }
        )
    }
}
