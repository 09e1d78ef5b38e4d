package online.syvero.apps

/** Maps a shelf LazyRow index to the key of the product at that index. */
class StoreShelfKeyLookup(
    private val key: (StoreProduct) -> Any?,
    private val items: List<StoreProduct>
) : (Int) -> Any? {
    /**
     * index must be a valid position in items; the result may be null.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
