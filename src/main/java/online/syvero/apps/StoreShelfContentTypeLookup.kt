/*
 * Maps a shelf row index to the content type of its product.
 */
package online.syvero.apps

class StoreShelfContentTypeLookup(
    private val contentType: (StoreProduct) -> Any?,
    private val items: List<StoreProduct>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
