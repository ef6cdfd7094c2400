/*
 * Checks and saves a product price: a null price sets a message without launching work, and
 * otherwise a coroutine awaits vm.updateProduct, then calls onDismiss or shows the failure
 * message.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.runtime.MutableState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun save(
    price: Int?,
    scope: CoroutineScope,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    vm: StoreSpaceViewModel,
    product: Product,
    onDismiss: () -> Unit,
) {
    if (price == null) {
        error.value = "Geçerli bir fiyat gir"
        return
    }
    scope.launch {
        busy.value = true
        // busy is cleared only on failure, because on success control passes to onDismiss.
        vm.updateProduct(product, price).fold(
            onSuccess = { onDismiss() },
            onFailure = {
                error.value = it.message ?: "Kaydedilemedi"
                busy.value = false
            },
        )
    }
}
