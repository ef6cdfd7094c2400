/*
 * Renders one product row in a lazy list, picked by index, with its cart quantity and a flag for
 * whether highlighted holds this product's id. A product with an adId records an impression.
 * Adding the product updates the cart, emits CartItemAdded, records an ad click and logs
 * analytics, in that order.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Cart
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel

/** Lazy list item content for one product row; sponsored products report an impression when shown. */
class StoreScreenProductItem(
    private val items: List<Product>,
    private val cart: Cart,
    private val vm: AppViewModel,
    private val storeId: String,
    private val storeName: String,
    private val highlighted: MutableState<String?>,
    private val showRx: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val product = items[index]
        // The effect is keyed on adId, so recompositions don't count the impression again. It runs
        // again only when the item re-enters composition or adId changes.
        product.adId?.let { adId -> LaunchedEffect(adId) { vm.ads.incrementProductImpression(adId) } }
        val qty = cart.quantityOf(product.id)
        // The unkeyed remembered lambda sets showRx to true.
        ProductRow(
            product,
            qty,
            highlighted.value == product.id,
            remember { { showRx.value = true } },
            remember(product, cart, vm, storeId, storeName) {
                {
                    cart.add(product)
                    vm.bus.emit(app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AppEvent.CartItemAdded(product.id, storeId))
                    vm.ads.incrementProductClick(product.adId)
                    vm.analytics.logCartAdd(product.id, product.name, product.categoryId, storeId, storeName)
                }
            },
        )
    }
}
