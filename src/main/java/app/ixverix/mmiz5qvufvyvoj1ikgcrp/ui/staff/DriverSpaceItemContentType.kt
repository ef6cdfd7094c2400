package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

/** Item content type: none (null) for every row. */
class DriverSpaceItemContentType(private val items: List<Order>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // the lookup still checks that the index is in range
        items[index]
        // Every row returns null, so all rows share one content type.
        return null
    }
}
