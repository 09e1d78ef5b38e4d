/*
 * Supplies a content-type function that ignores its product and returns null.
 */
package online.syvero.apps

internal object NullContentType : (StoreProduct) -> Nothing? {
    override fun invoke(product: StoreProduct): Nothing? = null
}
