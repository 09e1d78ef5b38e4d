/*
 * Does the same delegation as ProductPrimaryAction under another class. It sends the captured
 * product, context, release map, scope and state holders to handleCardPrimaryAction on each call.
 */
package online.syvero.apps

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/** Click handler that runs the primary action of a product card. */
class ProductPrimaryActionOnClick(
    private val prod: StoreProduct,
    private val context: Context,
    private val releasesById: Map<String, OfficialReleaseEntry>,
    private val scope: CoroutineScope,
    private val installedSnap: MutableState<InstalledAppsSnapshot>,
    private val selectedProductId: MutableState<String?>,
    private val transferStates: State<Map<String, AppTransferState>>,
) : () -> Unit {
    /**
     * The arguments are positional, so their order must match the parameter order of
     * handleCardPrimaryAction, with the product last.
     */
    override fun invoke() = handleCardPrimaryAction(context, releasesById, scope, installedSnap, selectedProductId, transferStates, prod)
}
