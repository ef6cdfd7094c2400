package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store

// Resolves the key of the store at the given index.
class StoreItemKeyLookup(
    private val key: (Store) -> Any,
    private val items: List<Store>,
) : (Int) -> Any {
    /**
     * index must lie in 0 until items.size, or List.get throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
