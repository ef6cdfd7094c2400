/*
 * Turns a new quantity into a view model setQuantity call for this line's product and the cart's
 * store name, as used by CartLineItem.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Cart
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.CartLine
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel

internal class SetCartLineQuantity(
    private val vm: AppViewModel,
    private val line: CartLine,
    private val cart: Cart,
) : (Int) -> Unit {
    override fun invoke(newQty: Int) {
        vm.setQuantity(line.product, cart.storeName ?: "", newQty)
    }
}
