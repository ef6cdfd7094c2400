/*
 * Shows an admin screen that walks the newest orders through each role's part of the order flow,
 * so an admin can test the whole circuit by hand. The screen asks the view model to load a flow
 * snapshot and renders loading, error or ready states from `vm.flow`. For each order, `flowSteps`
 * turns the snapshot into four role steps, and `FlowOrderCard` draws them. From the card, the
 * admin can assign a driver or move the order one status forward through `SombaConfig.STATUSES`.
 * Both actions share one busy flag per card, so only one of them runs at a time.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ErrorState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

import kotlinx.coroutines.launch

/**
 * Test du circuit : pour les dernières commandes, chaque maillon (client, admin, magasin, livreur)
 * et ce qu'il reste à faire ; l'admin y attribue un livreur et fait avancer la commande.
 */
@Composable
fun AdminFlowTestScreen(vm: AdminViewModel, onBack: () -> Unit) {
    // Runs once when the screen enters composition; the refresh button instead calls
    // `loadFlow(pull = true)` and stays disabled while `flowRefreshing` is true.
    LaunchedEffect(Unit) { vm.loadFlow() }
    AdminSubscreen(
        onClose = onBack,
        title = { Text("Test du circuit") },
        navIcon = backArrowIcon,
        actions = { TextButton(onClick = { vm.loadFlow(pull = true) }, enabled = !vm.flowRefreshing) { Text("Actualiser", color = Somba.yellow) } },
    ) {
        when (val s = vm.flow) {
            Loadable.Loading -> item(key = "loading") { Spinner() }
            is Loadable.Failed -> item(key = "failed") { ErrorState(s.message, onRetry = { vm.loadFlow() }) }
            is Loadable.Ready -> {
                val flow = s.data
                // Drops cancelled orders, sorts newest first by `createdAt`, and keeps at most
                // three, so older orders never appear here.
                val orders = flow.orders.filter { !it.isCancelled }.sortedByDescending { it.createdAt }.take(3)
                // The empty message shows only when no non-cancelled order exists in the snapshot.
                if (orders.isEmpty()) item(key = "empty") {
                    Text("Aucune commande : passez une commande test depuis l'espace client.", Modifier.padding(8.dp), color = Somba.muted)
                }
                // Each item is keyed by order id, so a card's remembered state stays with its
                // order when the list changes.
                orders.forEach { order -> item(key = order.id) { FlowOrderCard(vm, flow, order) } }
            }
        }
    }
}

/**
 * Builds the four steps in a fixed order: client, admin, store, driver. The client step is always
 * marked done because the order exists.
 */
private fun flowSteps(flow: FlowSnapshot, order: Order): List<FlowStep> {
    // `indexOf` gives -1 for a status missing from `STATUSES`. In that case the store step below
    // counts as done only if `READY` is also missing.
    val reached = SombaConfig.STATUSES.indexOf(order.status)
    // Counts accounts tied to the order's store, for display in the store step's to-do text only.
    val accounts = flow.accounts.count { it.storeId == order.storeId }
    return listOf(
        FlowStep(FlowRole.Client, "Commande passée", true, "${order.customerName} · ${fc(order.total)}", ""),
        FlowStep(
            FlowRole.Admin, "Livreur attribué", order.driver != null,
            "Livreur : ${order.driver?.name.orEmpty()}", "Attribuez un livreur à la commande",
            canAssign = order.driver == null && !order.isFinished,
        ),
        FlowStep(
            FlowRole.Store, "Commande préparée", reached >= SombaConfig.STATUSES.indexOf(SombaConfig.READY),
            "${order.storeName} a préparé la commande",
            "${order.storeName} la passe en « ${SombaConfig.READY} » ($accounts compte(s) magasin)",
        ),
        FlowStep(
            FlowRole.Driver, "Commande livrée", order.status == SombaConfig.DELIVERED,
            "Livrée au client", "Le livreur récupère le sac puis saisit le code du client",
        ),
    )
}

@Composable
private fun FlowOrderCard(vm: AdminViewModel, flow: FlowSnapshot, order: Order) {
    val scope = rememberCoroutineScope()
    // Keyed on the order id, so a reused card starts un-busy for a different order. The flag
    // blocks driver chips and the advance button while either action is running.
    val busy = remember(order.id) { mutableStateOf(false) }
    // Picks the status after the current one. If the current status is the last entry, `getOrNull`
    // returns null and no button shows. If the status is not in the list, -1 + 1 gives index 0,
    // the first status.
    val next = SombaConfig.STATUSES.getOrNull(SombaConfig.STATUSES.indexOf(order.status) + 1)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(order.displayNumber, color = Somba.green, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                AdminStatusPill(order.status)
            }
            flowSteps(flow, order).forEach { step ->
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        step.role.label,
                        modifier = Modifier.clip(CircleShape).background(step.role.bg).padding(horizontal = 8.dp, vertical = 2.dp),
                        color = step.role.fg,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        // A done step shows a check mark and its done text; otherwise it shows a
                        // bullet and what remains to do.
                        Text((if (step.done) "✓ " else "• ") + step.title, style = MaterialTheme.typography.titleSmall)
                        Text(if (step.done) step.doneText else step.todoText, color = Somba.muted, style = MaterialTheme.typography.bodySmall)
                        // Only active drivers are offered. With `selected = null`, no chip appears
                        // chosen, and a null selection or a tap while busy is ignored.
                        if (step.canAssign) {
                            ChipRow(
                                options = flow.drivers.filter { it.active },
                                selected = null,
                                label = { it?.name.orEmpty() },
                                onSelect = { d ->
                                    if (d != null && !busy.value) {
                                        busy.value = true
                                        scope.launch { assignDriverForTest(vm, order, d.id, busy) }
                                    }
                                },
                            )
                        }
                    }
                }
            }
            // The advance button is hidden for finished orders and when there is no next status.
            if (next != null && !order.isFinished) {
                OutlinedButton(
                    onClick = {
                        busy.value = true
                        scope.launch {
                            // Runs in the card's coroutine scope, so leaving the screen cancels
                            // it. The flag is cleared only after `updateOrder` returns.
                            vm.updateOrder(order.id, status = next)
                            busy.value = false
                        }
                    },
                    enabled = !busy.value,
                ) { Text("Passer en « $next »", color = Somba.green) }
            }
        }
    }
}
