/*
 * Adds one row per product to a lazy list: a price edit only stores the product in shared state
 * for the caller, while stock changes go straight to the view model.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product

internal fun LazyListScope.productItemContent(
    items: List<Product>,
    vm: StoreSpaceViewModel,
    editing: MutableState<Product?>,
) {
    // Product ids are the item keys, so they must be unique within the list.
    items(items, key = { it.id }) { product ->
        StoreProductRow(
            product = product,
            busy = product.id in vm.busyProducts,
            onEditPrice = { editing.value = product },
            onStock = { vm.setStock(product, it) },
        )
    }
}
