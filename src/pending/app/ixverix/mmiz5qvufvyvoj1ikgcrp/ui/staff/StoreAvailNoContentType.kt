/*
 * A content-type function that returns null for every item.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

object StoreAvailNoContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
