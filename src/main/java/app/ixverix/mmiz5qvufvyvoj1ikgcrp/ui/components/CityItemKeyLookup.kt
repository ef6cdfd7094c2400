/*
 * Maps an index to the key of the city at that index in items.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.City

internal class CityItemKeyLookup(
    private val key: Function1<City, Any>,
    private val items: List<City>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
