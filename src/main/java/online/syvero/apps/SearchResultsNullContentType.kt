/*
 * Assigns the same null content type to every product.
 */
package online.syvero.apps

internal object SearchResultsNullContentType : (StoreProduct) -> Any? {
    override fun invoke(product: StoreProduct): Any? = null
}
