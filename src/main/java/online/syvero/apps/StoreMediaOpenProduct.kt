/*
 * Binds one product to an open callback as a no-argument handler.
 */
package online.syvero.apps

internal class StoreMediaOpenProduct(
  private val onOpenProduct: (StoreProduct) -> Unit,
  private val prod: StoreProduct,
) : () -> Unit {
  override fun invoke() {
    onOpenProduct(prod)
  }
}
