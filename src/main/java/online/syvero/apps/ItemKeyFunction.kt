package online.syvero.apps

/** Maps an item index to the key of the item at that index. */
internal class ItemKeyFunction(
    private val itemKey: (Any?) -> Any,
    private val itemsList: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within itemsList, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = itemKey(itemsList[index])
}
