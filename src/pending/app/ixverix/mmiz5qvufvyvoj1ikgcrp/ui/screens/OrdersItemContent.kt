/*
 * Renders one order card in a lazy list, binding each card action to the view model for that
 * order.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel

@Composable
internal fun LazyItemScope.OrdersItemContent(
    items: List<Order>,
    vm: AppViewModel,
    onHelp: (Order) -> Unit,
    index: Int,
) {
    // index must lie within items.
    val order = items[index]
    // Callbacks are remembered per vm and order, so the card keeps the same lambda instances
    // across recompositions until either changes.
    val onPay = remember(vm, order) { suspend { vm.acceptAndPay(order) } }
    val onPick = remember<suspend (Boolean) -> Result<Order>>(vm, order) { { vm.markPickedUp(order, it) } }
    val onOk = remember(vm, order) { { vm.confirmDelivery(order) } }
    val onTip = remember(vm, order) { { vm.submitTip(order) } }
    val onHelpCb = remember(onHelp, order) { { onHelp(order) } }
    OrderCard(
        order,
        onPay,
        onPick,
        onOk,
        onTip,
        onHelpCb,
        Modifier.animateItem(),
    )
}
