/*
 * Turns an item index into a content type by passing the product at that position to the function.
 */
package online.syvero.apps

internal class ItemContentTypeLookupNested(
    private val contentType: (StoreProduct) -> Any?,
    private val items: List<StoreProduct>,
) : (Int) -> Any? {
    /**
     * index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
