package online.syvero.apps

/**
 * Returns null for every argument, whatever it is given.
 */
object StoreShelfNullKey : (Any?) -> Nothing? {
    override fun invoke(p: Any?): Nothing? = null
}
