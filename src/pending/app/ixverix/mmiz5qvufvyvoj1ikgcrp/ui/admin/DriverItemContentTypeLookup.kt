/*
 * Maps a list index to the content type of the driver at that position, so the list can ask by
 * index; an index outside items throws.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Driver

internal class DriverItemContentTypeLookup(
    private val contentType: kotlin.jvm.functions.Function1<Driver, kotlin.Any?>,
    private val items: List<Driver>
) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
