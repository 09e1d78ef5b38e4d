package online.syvero.apps

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/**
 * Item content for a lazy list over items. The index given must lie within items, or items[index]
 * throws.
 */
private class ProductItemContent16(
    private val items: List<StoreProduct>,
    private val appContext: Context,
    private val fa: Boolean,
    private val uiLang: UiLang,
    private val releasesById: Map<String, OfficialReleaseEntry>,
    private val effectiveRefreshKey: Int,
    private val selectedProductIdState: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val transferStatesState: State<Map<String, AppTransferState>>,
    private val groupsState: MutableState<List<AppCategoryGroup>>,
    private val savedState: MutableState<Set<String>>,
    private val installedSnapState: MutableState<Map<String, AppInstallState>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val product = items[index]
        // Reading .value of the groups, saved and transfer states during composition makes this
        // row recompose when any of them changes. A product missing from the transfer map shows as
        // Idle.
        MarketAppRowCard(
            appContext = appContext,
            product = product,
            fa = fa,
            categoryLabel = SyveroCatalogDefaults.categoryLabel(product.category, groupsState.value, uiLang),
            saved = savedState.value.contains(product.id),
            entry = releasesById[product.id],
            transferState = transferStatesState.value[product.id] ?: AppTransferState.Idle,
            effectiveRefreshKey = effectiveRefreshKey,
            onSelect = remember(selectedProductIdState, product) {
                // Remembered per product, so recompositions reuse one callback and a different
                // product gets a new one.
                selectProductClick16(product, selectedProductIdState)
            },
            onToggleSaved = remember(coroutineScope, appContext, product) {
                saveProductClick16(product, coroutineScope, savedState, appContext)
            },
            onInstall = remember(
                appContext,
                releasesById,
                selectedProductIdState,
                transferStatesState,
                coroutineScope,
                product,
            ) {
                installProductClick16(
                    product,
                    appContext,
                    releasesById,
                    coroutineScope,
                    installedSnapState,
                    selectedProductIdState,
                    transferStatesState,
                )
            },
        )
    }
}
