package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

/** Item key: the key function applied to the index and the order at that index. */
class DriverSpaceItemKey(
    private val key: (Int, Order) -> Any,
    private val items: List<Order>,
) : (Int) -> Any {
    /**
     * The key function sees both the index and the order; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
