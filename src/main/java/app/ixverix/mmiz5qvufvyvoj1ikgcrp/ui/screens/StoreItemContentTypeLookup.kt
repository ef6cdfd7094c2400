package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store

// Resolves the content type of the store at the given index.
class StoreItemContentTypeLookup(
    private val contentType: (Store) -> Any?,
    private val items: List<Store>,
) : (Int) -> Any? {
    /**
     * index must lie in 0 until items.size, or List.get throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
