/*
 * Turns a per-city content-type function into a lookup by index over items, and an index outside
 * items throws.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.City

internal class CityItemContentTypeLookup(
    private val contentType: Function1<City, Any?>,
    private val items: List<City>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
