/*
 * Turns an item index into a key by passing the product there to the key function.
 */
package online.syvero.apps

internal class ItemKeyLookupNested(
    private val key: (StoreProduct) -> Any,
    private val items: List<StoreProduct>,
) : (Int) -> Any? {
    /**
     * index must be within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
