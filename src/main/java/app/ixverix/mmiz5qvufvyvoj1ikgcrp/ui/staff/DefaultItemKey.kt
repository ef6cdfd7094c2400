/*
 * A key function that ignores its item and always returns null.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
