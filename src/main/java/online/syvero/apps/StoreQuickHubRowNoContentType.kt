/*
 * A content-type function that returns null for every item.
 */
package online.syvero.apps

object StoreQuickHubRowNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
