package online.syvero.apps

/**
 * Content-type selector that yields null for every item it is given.
 */
object StoreHomeSubTabsNullContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
