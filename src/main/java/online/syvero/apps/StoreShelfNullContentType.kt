package online.syvero.apps

/**
 * Returns null for every argument, whatever it is given.
 */
object StoreShelfNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
