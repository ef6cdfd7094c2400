package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

/** Maps a lazy list index to the content type of the item at that index. */
class StoreScreenItemContentType(private val contentType: Function1<Any?, Any?>, private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The content type is computed from the item; an index outside items throws.
        return contentType(items[index])
    }
}
