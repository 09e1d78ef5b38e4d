package online.syvero.apps

/**
 * Ignores its argument and yields null for every item.
 */
private val NullItemKey: (Any?) -> Any? = { null }
