/*
 * Orders products by the supplied comparator first and breaks ties by their short names in the UI
 * language.
 */
package online.syvero.apps

import kotlin.comparisons.compareValues

internal class ShortNameThenComparator(
    private val thenBy: Comparator<StoreProduct>,
    private val uiLang: UiLang,
) : Comparator<StoreProduct> {
    override fun compare(
        a: StoreProduct,
        b: StoreProduct
    ): Int {
        val primary = thenBy.compare(a, b)
        if (primary != 0) {
            return primary
        }
        // Reached only when thenBy reports a tie between the two products.
        return compareValues(a.shortName(uiLang), b.shortName(uiLang))
    }
}
