/*
 * Maps a list index to whatever key returns for the item at that index.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

class AdminStoreItemsKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) :
    Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        return this.key(items[index])
    }
}
