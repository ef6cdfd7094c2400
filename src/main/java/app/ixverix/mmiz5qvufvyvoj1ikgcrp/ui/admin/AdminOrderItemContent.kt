/*
 * Renders the order at one lazy-list index as an animated card whose open action writes that
 * order's id into shared state.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

@Composable
fun LazyItemScope.AdminOrderItemContent(
    items: List<Order>,
    openIdDelegate: MutableState<Long?>,
    index: Int,
) {
    val order = items[index]
    // Keyed on the state and the order, so the action is rebuilt only when either changes.
    val onOpen = remember(openIdDelegate, order) {
        AdminOrderOpenAction(order, openIdDelegate)
    }
    AdminOrderCard(
        order = order,
        onOpen = onOpen,
        modifier = Modifier.animateItem(),
    )
}
