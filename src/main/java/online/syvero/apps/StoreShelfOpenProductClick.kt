/*
 * Click handler bound to one product, passing it to onOpenProduct when invoked.
 */
package online.syvero.apps

internal class StoreShelfOpenProductClick(
    private val onOpenProduct: (StoreProduct) -> Unit,
    private val prod: StoreProduct
) : () -> Unit {
    override fun invoke() {
        onOpenProduct(prod)
    }
}
