/*
 * Holds an order line's typed fields as Compose state and derives parsed numbers and a validity
 * check from them.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** An editable order line: name, price and quantity as typed text. */
internal class EditLine(
    name: String,
    price: String,
    qty: String,
    val productId: String?,
) {
    var name by mutableStateOf(name)
    var price by mutableStateOf(price)
    var qty by mutableStateOf(qty)

    /**
     * Non-digits are dropped first, so "1 200" gives 1200; no digits or Int overflow gives null.
     */
    val priceInt: Int? get() = price.filter(Char::isDigit).toIntOrNull()
    val qtyInt: Int? get() = qty.filter(Char::isDigit).toIntOrNull()
    /**
     * A null number counts as 0, which fails both ranges.
     */
    val valid: Boolean get() =
        name.isNotBlank() &&
            (priceInt ?: 0) in 50..50_000_000 &&
            (qtyInt ?: 0) in 1..99
}
