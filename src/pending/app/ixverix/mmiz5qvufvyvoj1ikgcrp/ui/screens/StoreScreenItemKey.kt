package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

/** Maps a lazy list index to the key of the item at that index. */
class StoreScreenItemKey(private val key: Function1<Any?, Any?>, private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The key is computed from the item, so index must be within items.
        return key(items[index])
    }
}
