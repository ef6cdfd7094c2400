/*
 * Adapts a per-order key lambda to an index lookup into items for lazy-list keys.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

class AdminOrderKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Order>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
