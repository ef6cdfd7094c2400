/*
 * Draws the card for one order assigned to a driver. It derives lateness, priority and the current
 * route step from the order and a single `now` timestamp, then stacks the alert badges, the number
 * and status, the route step, a wait line with lock and amount, and the quick actions. Tapping
 * anywhere on the card calls `onOpen`, and the quick-action flag is kept per order id.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.OrderStatus
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin.AdminStatusPill
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/** Carte d'une commande assignée : étape de route, statuts d'attente et de code, montant à
 *  encaisser ou payé. */
@Composable
private fun DriverOrderRow(
    order: Order,
    now: Long = System.currentTimeMillis(),
    onPrimary: (String, ActionResultSink) -> Unit,
    onDetails: (String) -> Unit,
    onCall: (String) -> Unit,
    onOpen: () -> Unit,
) {
    // The same `now` feeds the action list and the lateness test below, so both judge the order at
    // one instant within a composition.
    val actions = driverActionsFor(order, now)
    // Late only while the status is in `DRIVER_ACTIVE` and the elapsed time strictly exceeds the
    // threshold; an elapsed time equal to the threshold is not late, and other statuses are never
    // late.
    val isLate = DRIVER_ACTIVE.contains(order.status) &&
        now - order.createdAt > CommandSla.EN_COURS_LATE_THRESHOLD_MS
    val isPriority = order.isPriority
    // Only `ARRIVED` and `PICKED_UP` count as the delivery step; every other status shows the
    // store pickup step.
    val isDelivery = order.status in listOf(OrderStatus.ARRIVED, OrderStatus.PICKED_UP)
    // Keyed by `order.id`, so a row reused for another order starts from false; `rememberSaveable`
    // keeps the value across configuration changes.
    var quickInFlight by rememberSaveable(order.id) { mutableStateOf(false) }
    Card(onClick = onOpen) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Indicateurs de charge : pastilles uniquement quand elles signalent
            // du retard ou de l'urgence.
            if (isPriority || isLate) {
                // When both apply, the late badge comes before the priority badge.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (isLate) LateBadge()
                    if (isPriority) PriorityBadge()
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight takes the free width, which pushes the status pill to the right edge.
                OrderNumberText(order.displayNumber, modifier = Modifier.weight(1f))
                AdminStatusPill(order.status)
            }
            // Étape courante : récupérer chez le magasin, ou livrer le client dans sa commune.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon and its tint switch together with the step text below: a pin in yellow
                // for delivery, a storefront in green for pickup.
                Icon(
                    if (isDelivery) Icons.Rounded.LocationOn else Icons.Rounded.Storefront,
                    null,
                    modifier = Modifier.size(18.dp),
                    tint = if (isDelivery) Somba.onYellow else Somba.green,
                )
                Spacer(Modifier.width(8.dp))
                // Limited to one line with an ellipsis, so long customer, commune or store names
                // cannot make the card taller.
                Text(
                    if (isDelivery) "Étape 2 · Livrer ${order.customerName} · ${order.commune}"
                    else "Étape 1 · Récupérer chez ${order.storeName}",
                    modifier = Modifier.weight(1f),
                    color = Somba.ink,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Ligne compacte d'attente : rouge si en retard, sinon couleur selon l'attente.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Lateness forces red. Otherwise the colour comes from `waitColor` on the creation
                // time, and the same tint is used for the icon and the label.
                val tint = if (isLate) Somba.red else waitColor(order.createdAt)
                Icon(Icons.Rounded.Schedule, null, modifier = Modifier.size(16.dp), tint = tint)
                Spacer(Modifier.width(6.dp))
                Text("Commandée ${waitLabel(order.createdAt)}", modifier = Modifier.weight(1f), color = tint, style = MaterialTheme.typography.labelLarge)
                // The lock is shown only for orders whose code is blocked, and it sits before the
                // amount.
                if (order.codeBlocked) {
                    Icon(Icons.Rounded.Lock, "Bloquée", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.width(6.dp))
                }
                // Cash orders show the formatted total the driver must collect; all others show
                // "Payé" in green.
                Text(if (order.isCash) fc(order.total) else "Payé", color = if (order.isCash) Somba.onYellow else Somba.green, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = Somba.muted)
            }
            // The lambda passed here is the only place that sets `quickInFlight`.
            DriverQuickAction(order, actions, onPrimary, onDetails, onCall, { quickInFlight = true }, onOpen)
        }
    }
}
