/*
 * Key function that returns null for every item, whatever is passed.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

object AdminStoreItemsDefaultKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
