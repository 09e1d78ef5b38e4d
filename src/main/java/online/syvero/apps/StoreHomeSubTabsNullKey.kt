package online.syvero.apps

/**
 * Key selector that yields null for every item it is given.
 */
object StoreHomeSubTabsNullKey : (Any?) -> Nothing? {
  override fun invoke(p1: Any?): Nothing? = null
}
