/*
 * Function object that ignores its argument and always returns null.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

object ClaimsListItemsKeyNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
