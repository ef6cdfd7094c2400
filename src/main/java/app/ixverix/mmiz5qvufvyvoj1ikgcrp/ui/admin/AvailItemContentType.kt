package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAvailStore

/**
 * Type de contenu d'un élément de la liste, d'après son index.
 */
internal class AvailItemContentType(
    private val contentType: (AdminAvailStore) -> Any?,
    private val items: List<AdminAvailStore>,
) : (Int) -> Any? {
    /**
     * The index must be within items; unlike the key, this result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
