/*
 * Turns a per-line key function into an index-based one by looking up the line at each index.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.CartLine

internal class CartLineKey(
    private val key: (CartLine) -> Any?,
    private val items: List<CartLine>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
