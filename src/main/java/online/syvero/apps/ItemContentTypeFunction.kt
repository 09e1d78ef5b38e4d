package online.syvero.apps

/** Maps an item index to the content type of the item at that index. */
internal class ItemContentTypeFunction(
    private val itemContentType: (Any?) -> Any?,
    private val itemsList: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within itemsList, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = itemContentType(itemsList[index])
}
