/*
 * Constant function: whatever item it receives, it returns null.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

object OrdersScreenItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
