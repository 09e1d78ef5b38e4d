/*
 * Turns a per-item key function into an index lookup over hub items.
 */
package online.syvero.apps

class StoreQuickHubRowKeyLookup(
    private val key: (StoreQuickHubRowHubItem) -> Any,
    private val items: List<StoreQuickHubRowHubItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
