/*
 * Builds each list slot: invoke takes the product at the index, finds its release entry by id, and
 * gives GameShowcaseCard a callback that writes that id into the caller's shared selection state.
 */
package online.syvero.apps

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Item content for the store product list: one showcase card per product. */
internal class SyveroStoreRootItemContent(
    private val items: List<StoreProduct>,
    private val context: Context,
    private val fa: Boolean,
    private val releasesById: Map<String, OfficialReleaseEntry>,
    private val effectiveRefreshKey: Int,
    private val selectedProductIdState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val product = items[index]
        // Null when no release shares the product's id.
        val remoteDownloadEntry = releasesById[product.id]
        // Keyed on state and product, so one lambda is reused across recompositions until either
        // changes.
        val onSelect = remember(selectedProductIdState, product) {
            { selectedProductIdState.value = product.id }
        }
        GameShowcaseCard(
            context = context,
            product = product,
            fa = fa,
            remoteDownloadEntry = remoteDownloadEntry,
            verificationRefreshKey = effectiveRefreshKey,
            onSelect = onSelect,
        )
    }
}
