/*
 * Resolves a list index to its product's content type.
 */
package online.syvero.apps

internal class AllAppsContentTypeLookup(
    private val contentType: (StoreProduct) -> Any?,
    private val items: List<StoreProduct>,
) : (Int) -> Any? {
    /**
     * Indices outside items throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
