package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAvailStore

/**
 * Clé d'un élément de la liste, d'après son index.
 */
internal class AvailItemKey(
    private val key: (AdminAvailStore) -> Any,
    private val items: List<AdminAvailStore>,
) : (Int) -> Any {
    /**
     * The index must be within items; the key comes from that item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
