/*
 * Renders one product of a lazy list as a spotlight card. It looks up the product by index and
 * collects its category label, release entry and transfer state from the shared maps and states.
 * The open and primary-action callbacks are remembered, so the card gets stable instances while
 * their keys stay equal. Reading the transfer-state and group maps through State values during
 * composition means a change to either recomposes the item.
 */
package online.syvero.apps

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class StoreMediaItemContentAlt(
    private val items: List<StoreProduct>,
    private val context: Context,
    private val fa: Boolean,
    private val uiLang: UiLang,
    private val releasesById: Map<String, OfficialReleaseEntry>,
    private val effectiveRefreshKey: Int,
    private val selectedProductId: MutableState<String?>,
    private val transferStates: State<Map<String, AppTransferState>>,
    private val coroutineScope: CoroutineScope,
    private val groups: MutableState<Map<String, Pair<String, String>>>,
    private val installedSnap: MutableState<InstalledAppsSnapshot>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws instead of rendering a card.
        val prod = items[index]
        // Reads the current groups value, so the label tracks updates to that state.
        val cat = SyveroCatalogDefaults.categoryLabel(prod.category, groups.value, uiLang)
        val release = releasesById[prod.id]
        // A product missing from the transfer map is shown as Idle.
        val mediaTransferState = transferStates.value[prod.id] ?: AppTransferState.Idle
        // Remembered pick callback, recreated when the selection state or the product changes
        val onPick = remember(selectedProductId, prod) { SelectProductOnClick(prod, selectedProductId) }
        // Remembered primary-action callback, recreated when any of its captured inputs change
        val onAction = remember(context, releasesById, selectedProductId, transferStates, coroutineScope, prod) {
            // The primary action is built by ProductPrimaryActionOnClick from the same captured
            // inputs.
            ProductPrimaryActionOnClick(prod, context, releasesById, coroutineScope, installedSnap, selectedProductId, transferStates)
        }
        StoreMediaSpotlightCard(
            context = context,
            product = prod,
            fa = fa,
            categoryLabel = cat,
            release = release,
            transferState = mediaTransferState,
            refreshKey = effectiveRefreshKey,
            onOpen = onPick,
            onPrimaryAction = onAction,
        )
    }
}
