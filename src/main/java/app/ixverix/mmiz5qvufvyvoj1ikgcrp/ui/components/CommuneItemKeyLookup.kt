/*
 * Maps an index to the key of the commune name at that position.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

internal class CommuneItemKeyLookup(private val key: Function1<String, Any>, private val items: List<String>) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
