/*
 * Renders one row of the driver's order list for index i, passing the order to DriverOrderRow and
 * wiring each callback to the view model; callbacks are wrapped in remember keyed on the order and
 * view model, so they keep identity between recompositions.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

/** Row content for the driver's order list. */
class DriverSpaceItemContent(
    private val items: List<Order>,
    private val onOpenOrder: (Order) -> Unit,
    private val vm: DriverSpaceViewModel,
) {
    @Composable fun invoke(scope: LazyItemScope, i: Int) {
        val order = items[i]
        // Busy photo entries are read as "orderId:kind" text: keeping this order's prefix and the
        // part after the first colon turns "42:front" into "front".
        DriverOrderRow(
            order = order,
            // only the first row is flagged
            urgent = i == 0,
            onOpen = remember(order, onOpenOrder) { { onOpenOrder(order) } },
            busyPhotos = vm.busyPhotos
                .filter { it.startsWith("${order.id}:") }
                .map { it.substringAfter(':') }
                .toSet(),
            onUploadPhoto = remember(order, vm) { { kind, file -> vm.uploadPhoto(order, kind, file) } },
            onSetClientSigned = remember(order, vm) { { signed -> vm.setClientSigned(order, signed) } },
            onRemovePhoto = remember(vm) { vm::removePhoto },
            onComplete = remember(order, vm) { { note -> vm.complete(order, note) } },
            modifier = with(scope) { Modifier.animateItem() },
        )
    }
}
