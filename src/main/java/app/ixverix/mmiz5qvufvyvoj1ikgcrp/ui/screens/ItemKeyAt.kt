/*
 * Adapts a per-item key function into an index lookup over a list.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
