/*
 * Wraps a product card's primary action as a no-argument function that can be used as an onClick.
 * It captures the product with the context, release map, scope and state holders, and each call
 * forwards them to handleCardPrimaryAction.
 */
package online.syvero.apps

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler that runs the primary action of a product card.
 */
class ProductPrimaryAction(
    private val product: StoreProduct,
    private val context: Context,
    private val releasesById: Map<String, OfficialReleaseEntry>,
    private val scope: CoroutineScope,
    private val installedSnap: MutableState<InstalledAppsSnapshot>,
    private val selectedProductId: MutableState<String?>,
    private val transferStates: State<Map<String, AppTransferState>>,
) : () -> Unit {
    override fun invoke() {
        // The holders themselves are passed, not their values, so the callee sees state as of the
        // click rather than as of construction.
        handleCardPrimaryAction(
            context = context,
            releasesById = releasesById,
            scope = scope,
            installedSnap = installedSnap,
            selectedProductId = selectedProductId,
            transferStates = transferStates,
            product = product,
        )
    }
}
