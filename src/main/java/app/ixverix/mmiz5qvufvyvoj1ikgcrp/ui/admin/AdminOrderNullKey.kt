/*
 * A content-type function that returns null for every argument.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

object AdminOrderNullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
