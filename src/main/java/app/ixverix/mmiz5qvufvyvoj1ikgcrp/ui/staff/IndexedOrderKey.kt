/*
 * Adds one order card per order to a lazy list, sending each card's advance action to the view
 * model and putting its hand-over target into shared state the caller reads.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

/** Order cards; under the current filter the first card is highlighted. */
internal fun LazyListScope.orderItemContent(
    items: List<Order>,
    vm: StoreSpaceViewModel,
    filter: MutableState<OrderFilter>,
    handingOver: MutableState<Order?>,
) {
    // Order ids act as item keys, so each card keeps its state when the list changes, and ids must
    // be unique within the list.
    itemsIndexed(items, key = { _, order -> order.id }) { index, order ->
        val isFirst = filter.value == OrderFilter.Current && index == 0
        StoreOrderCard(
            order = order,
            first = isFirst,
            busy = order.id in vm.busyOrders,
            onAdvance = { vm.advance(order) },
            onHandOver = { handingOver.value = order },
            vm = vm,
            modifier = Modifier.animateItem(),
        )
    }
}
