/*
 * Maps an index to the content type of the commune name at that index.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

internal class CommuneItemContentTypeLookup(
    private val contentType: Function1<String, Any?>,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
