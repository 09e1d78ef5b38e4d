/*
 * Binds one product to an action callback as a no-argument handler.
 */
package online.syvero.apps

internal class StoreMediaActionProduct(
  private val onActionClick: (StoreProduct) -> Unit,
  private val prod: StoreProduct,
) : () -> Unit {
  override fun invoke() {
    onActionClick(prod)
  }
}
