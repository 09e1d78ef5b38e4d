package online.syvero.apps

import androidx.compose.runtime.MutableState

/** Click handler that marks the product as selected. */
class SelectProductOnClick(
    private val prod: StoreProduct,
    private val selectedProductId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Writing this state notifies every composable that reads the selection.
        selectedProductId.value = prod.id
    }
}
