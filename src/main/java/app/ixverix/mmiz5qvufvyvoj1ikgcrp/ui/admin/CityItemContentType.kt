package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.City

/**
 * Type de contenu d'un élément de la liste, d'après son index.
 */
internal class CityItemContentType(
    private val contentType: (City) -> Any?,
    private val items: List<City>,
) : (Int) -> Any? {
    /**
     * The index must be within items; a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
