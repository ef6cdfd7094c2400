/*
 * Adapts a per-order content-type lambda to an index lookup into items; an out-of-range index
 * throws.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

class AdminOrderContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Order>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
