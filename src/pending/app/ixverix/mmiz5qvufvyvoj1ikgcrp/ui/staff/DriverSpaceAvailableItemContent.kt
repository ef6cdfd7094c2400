package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

/** Per-item renderer for the available-orders lazy list. */
class DriverSpaceAvailableItemContent(
    private val items: List<Order>,
    private val active: List<Any?>,
    private val vm: DriverSpaceViewModel,
    private val haptics: HapticFeedback,
) {
    @Composable fun invoke(scope: LazyItemScope, i: Int) {
        val order = items[i]
        // flag the first available order only while the driver has no active order
        val urgent = active.isEmpty() && i == 0
        // The card shows busy while this order's id is in vm.accepting.
        val accepting = order.id in vm.accepting
        AvailableOrderCard(
            order = order,
            urgent = urgent,
            busy = accepting,
            // haptic feedback once the order is actually accepted
            onAccept = remember(haptics, vm, order) {
                {
                    // The callback reports whether the accept succeeded; a failed accept gives no
                    // haptic. The lambda is remembered on haptics, vm and order, so it is rebuilt
                    // when any of them changes.
                    vm.accept(order) { ok ->
                        if (ok) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    }
                }
            },
            modifier = with(scope) { Modifier.animateItem() },
        )
    }
}
