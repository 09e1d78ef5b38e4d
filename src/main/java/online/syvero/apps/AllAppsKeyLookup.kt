/*
 * Turns a list index into its product's item key.
 */
package online.syvero.apps

internal class AllAppsKeyLookup(
    private val key: (StoreProduct) -> Any,
    private val items: List<StoreProduct>,
) : (Int) -> Any {
    /**
     * Indices outside items throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
