/*
 * Adapts a per-item content-type function into an index-based lookup over the given hub items.
 */
package online.syvero.apps

class StoreQuickHubRowContentTypeLookup(
    private val contentType: (StoreQuickHubRowHubItem) -> Any?,
    private val items: List<StoreQuickHubRowHubItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
