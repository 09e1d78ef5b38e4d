/*
 * Orders products by updatedAt, descending, comparing the strings lexically rather than as dates.
 */
package online.syvero.apps

internal class UpdatedAtDescendingComparator : Comparator<StoreProduct> {
    override fun compare(a: StoreProduct, b: StoreProduct): Int {
        return (b.updatedAt ?: "").compareTo(a.updatedAt ?: "")
    }
}
