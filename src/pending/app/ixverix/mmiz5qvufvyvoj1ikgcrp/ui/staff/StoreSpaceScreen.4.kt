/*
 * Renders a store's order list from the view model's state. A status tab row filters the orders,
 * and each shown order becomes a card with advance and hand-over buttons plus a button that opens
 * a dispute sheet. The tab choice and the order under dispute are held in remembered local state.
 * Orders, the error message and the busy order id are read from model.state, and every action is
 * sent back through the model.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/** Store orders, filtered by status tabs. */
@Composable
fun StoreOrdersTab(model: StoreSpaceViewModel, modifier: Modifier = Modifier) {
    val state = model.state
    // Held with remember rather than rememberSaveable, so the filter goes back to All when the
    // activity is recreated.
    var filter by remember { mutableStateOf(OrderFilter.All) }
    // While this is non-null, the DisputeSheet below is shown. Both cancelling and submitting set
    // it back to null, which closes the sheet.
    var disputing by remember { mutableStateOf<Order?>(null) }
    Column(modifier = modifier
        .fillMaxSize()
        .background(Somba.Bg)
        .padding(14.dp)) {
        state.error?.let {
            Banner(it, false)
            Spacer(Modifier.height(8.dp))
        }
        // The selected index is the filter's position in OrderFilter.values(), so tabs appear in
        // enum declaration order.
        ScrollableTabRow(selectedTabIndex = OrderFilter.values().indexOf(filter), edgePadding = 0.dp) {
            // Each tab's count comes from the same keeps predicate used for the list. For example,
            // a filter matching 3 orders shows "title (3)".
            OrderFilter.values().forEach { f ->
                val count = state.orders.count { f.keeps(it) }
                Tab(selected = f == filter, onClick = { filter = f },
                    text = { Text("${f.title} ($count)") })
            }
        }
        Spacer(Modifier.height(12.dp))
        // When the result is empty, one message replaces the list. The text changes when a filter
        // other than All is selected.
        val shown = state.orders.filter(filter::keeps)
        if (shown.isEmpty()) Text(
            if (filter == OrderFilter.All) "Aucune commande." else "Aucune commande dans « ${filter.title} ».",
            color = Somba.Muted, fontSize = 13.sp
        )
        else LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxSize()) {
            // Items are keyed by order.id so that animateItem can follow an order as it moves
            // between positions. LazyColumn rejects duplicate keys, so ids must be unique. Index 0
            // marks the topmost shown order as first.
            shown.forEachIndexed { index, order ->
                item(order.id) {
                    Column(Modifier.animateItem()) {
                        // Only the card whose id equals busyOrderId has its buttons disabled, so
                        // other orders stay actionable during a request.
                        StoreOrderCard(order, index == 0, state.busyOrderId == order.id,
                            onAdvance = { model.advance(order) }, onHandOver = { model.handOver(order) },
                            vm = model)
                        OutlinedButton(onClick = { disputing = order }) { Text("Ouvrir un litige") }
                    }
                }
            }
        }
    }
    // Placed after the Column so the sheet is not laid out inside the order list.
    disputing?.let {
        DisputeSheet(it, { disputing = null }, { text -> model.dispute(it, text); disputing = null })
    }
}

@Composable
private fun StoreOrderCard(
    order: Order,
    first: Boolean,
    busy: Boolean,
    onAdvance: () -> Unit,
    onHandOver: () -> Unit,
    vm: StoreSpaceViewModel,
    modifier: Modifier = Modifier,
) {
    // An exact string match, so any other spelling of the status does not count as received.
    val received = order.status == "Reçue"
    val active = !order.isFinished
    val late = order.isLate()
    val haptic = LocalHapticFeedback.current
    Card(
        modifier = modifier.fillMaxWidth().animateContentSize(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        // Late orders are outlined in red; new or first orders in yellow.
        border = when {
            // The when takes the first matching branch, so a late order that is also received or
            // first still gets the red border.
            late -> BorderStroke(2.dp, Somba.Red)
            received || first -> BorderStroke(2.dp, Somba.Yellow)
            else -> null
        },
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(order.status, fontSize = 15.sp)
            if (late) Text("En retard", color = Somba.Red, fontSize = 13.sp)
            // Finished orders show only their status and any late label, with no action buttons.
            if (active) {
                // Only the advance button gives haptic feedback; the hand-over button calls its
                // callback directly.
                Button(onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onAdvance()
                }, enabled = !busy) { Text("Avancer") }
                OutlinedButton(onClick = onHandOver, enabled = !busy) { Text("Remettre au livreur") }
            }
        }
    }
}
