/*
 * Renders one product row of a lazy list by taking the product at the given index and passing it,
 * with shared state, to MarketAppRowCard. Each row's values are looked up from shared maps and
 * sets. Click handlers are built inside remember, so a row reuses the same handler objects across
 * recompositions until one of the listed keys changes.
 */
package online.syvero.apps

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the row's inputs; the State fields are kept as State objects and their values are read on
 * each invocation rather than captured once.
 */
internal class AllAppsItemContent(
    private val items: List<StoreProduct>,
    private val appContext: Context,
    private val fa: Boolean,
    private val uiLang: UiLang,
    private val releasesById: Map<String, OfficialReleaseEntry>,
    private val effectiveRefreshKey: Int,
    private val selectedProductIdState: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val transferStatesState: State<Map<String, AppTransferState>>,
    private val groupsState: MutableState<Map<String, Pair<String, String>>>,
    private val savedState: MutableState<Set<String>>,
    private val installedSnapState: MutableState<InstalledAppsSnapshot>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val product = items[index]
        // Reading the three State values here makes this item recompose when they change. A
        // product missing from the transfer map shows as Idle, and one missing from releasesById
        // gets a null release.
        MarketAppRowCard(
            context = appContext,
            product = product,
            fa = fa,
            categoryLabel = SyveroCatalogDefaults.categoryLabel(product.category, groupsState.value, uiLang),
            saved = savedState.value.contains(product.id),
            release = releasesById[product.id],
            transferState = transferStatesState.value[product.id] ?: AppTransferState.Idle,
            refreshKey = effectiveRefreshKey,
            onOpen = remember(selectedProductIdState, product) {
                SelectProductOnClick(product, selectedProductIdState)
            },
            onToggleSave = remember(coroutineScope, appContext, product) {
                SaveProductOnClick(product, coroutineScope, savedState, appContext)
            },
            onPrimaryAction = remember(
                appContext,
                releasesById,
                selectedProductIdState,
                transferStatesState,
                coroutineScope,
                product,
            ) {
                // This handler is rebuilt whenever any listed key changes, for example when a new
                // releasesById map arrives.
                ProductPrimaryAction(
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
