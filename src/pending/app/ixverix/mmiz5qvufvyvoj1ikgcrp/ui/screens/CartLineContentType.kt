/*
 * Turns a per-line content type function into an index-based one by looking up the line at that
 * index.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.CartLine

internal class CartLineContentType(
    private val contentType: (CartLine) -> Any?,
    private val items: List<CartLine>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
