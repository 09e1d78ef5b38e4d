/*
 * Click handler bound to one product, passing it to onActionClick when invoked.
 */
package online.syvero.apps

internal class StoreShelfActionClick(
    private val onActionClick: (StoreProduct) -> Unit,
    private val prod: StoreProduct
) : () -> Unit {
    override fun invoke() {
        onActionClick(prod)
    }
}
