package online.syvero.apps

/** Returns null for every item. */
internal object NullItemKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
