/*
 * A key function that returns null for every item.
 */
package online.syvero.apps

internal object NullItemKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
