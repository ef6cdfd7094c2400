/*
 * Renders one cart row by giving CartLineCard the line at the given index, a remembered quantity
 * setter and an item animation modifier.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Cart
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.CartLine
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel

// Content of one line row in the cart list.
internal class CartLineItem(
    private val items: List<CartLine>,
    private val vm: AppViewModel,
    private val cart: Cart,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val line = items[index]
        // animateItem is an extension on LazyItemScope, so it is called inside with(scope) using
        // the scope the list supplies.
        CartLineCard(
            line,
            remember(vm, line, cart) {
                SetCartLineQuantity(
                    vm = vm,
                    line = line,
                    cart = cart,
                )
            },
            with(scope) { Modifier.animateItem() },
        )
    }
}
