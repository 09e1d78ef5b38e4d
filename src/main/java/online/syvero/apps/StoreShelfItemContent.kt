/*
 * Builds one shelf tile by index. The product's id looks up its release and transfer state in the
 * shared maps, and the product, release, state and refreshKey then go to MarketAppGridTile at a
 * fixed 104dp width.
 */
package online.syvero.apps

import android.content.Context
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** LazyRow item content for one shelf product. */
class StoreShelfItemContent(
    private val items: List<StoreProduct>,
    private val context: Context,
    private val fa: Boolean,
    private val releasesById: Map<String, OfficialReleaseEntry>,
    private val transferStates: Map<String, AppTransferState>,
    private val refreshKey: Int,
    private val onOpenProduct: (StoreProduct) -> Unit,
    private val onActionClick: (StoreProduct) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val prod = items[index]
        // curRel is null when releasesById has no entry for this id.
        val curRel = releasesById[prod.id]
        // A product with no entry in transferStates is shown as Idle.
        val curState = transferStates[prod.id] ?: AppTransferState.Idle
        MarketAppGridTile(
            context = context,
            product = prod,
            fa = fa,
            release = curRel,
            transferState = curState,
            refreshKey = refreshKey,
            modifier = Modifier.width(104.dp),
            onOpen = remember(onOpenProduct, prod) { StoreShelfOpenProductClick(onOpenProduct, prod) },
            onPrimaryAction = remember(onActionClick, prod) { StoreShelfActionClick(onActionClick, prod) }
        )
    }
}
