/*
 * Renders a shop's order list with a current/finished filter, pull-to-refresh, per-order cards and
 * a handover code dialog, plus two helpers that build a cash range label from a list price in
 * cents. StoreOrdersTab keeps two pieces of state: the chosen filter and the order being handed
 * over. OverviewLoadable supplies the loaded data. Each order card reads its status fields to
 * decide which actions appear. Buttons either call the model directly (keepBag, fixBag,
 * prepStatus) or set pickupFor, which opens CodeEntryDialog, whose callbacks then call
 * model.pickup. Pulling the list calls model.load with StaffLoad.Pull.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin.ChipRow
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.EmptyState

/**
 * Delivered selects on isFinished rather than on the "delivered" status, so it holds every
 * finished order, not only delivered ones.
 */
private enum class OrderFilter(val label: String) { Current("En cours"), Delivered("Terminées") }

/**
 * Each bound is converted with toLong, so it prints as a whole number inside the label.
 */
private fun storeTakeRangeLabel(listCents: Int): String {
    val low = roundMad(listCents).toLong()
    // The spread is added in cents before rounding, and both bounds go through the same roundMad.
    // The low and high figures are therefore on one scale, and the low figure is the list price
    // alone.
    val high = roundMad(listCents + storeTakeSpreadCents(listCents)).toLong()
    // With a zero spread both bounds come from the same roundMad(listCents) call, so the label
    // shows the same figure twice.
    return "Came entre $low et $high MAD à cette période"
}

/**
 * Only the emoji prefix and the cash-drawer instruction are added here, so any change to the
 * figures or their rounding belongs in storeTakeRangeLabel.
 */
private fun storeTakeLabelPrefixed(listCents: Int): String =
    "💰 ${storeTakeRangeLabel(listCents)} : à déposer dans le tiroir-caisse après la vente"

/**
 * The handover dialog is composed before OverviewLoadable and outside it, so it shows whenever
 * pickupFor is set, whatever state the loadable is in.
 */
@Composable
private fun StoreOrdersTab(model: StoreSpaceViewModel) {
    // The tab survives recreation through rememberSaveable. The open handover dialog in pickupFor
    // uses plain remember, so it is dropped on recreation.
    var filter by rememberSaveable { mutableStateOf(OrderFilter.Current) }
    // pickupFor holds the Order object captured when the button was tapped. A refresh while the
    // dialog is open does not replace it, so the title and photo flags stay those of that
    // snapshot.
    var pickupFor by remember { mutableStateOf<Order?>(null) }

    // A null pickupFor means no dialog. Neither verify callback clears it here, so closing the
    // dialog relies on CodeEntryDialog calling onDismiss.
    pickupFor?.let { order ->
        val driver = order.driver
        // The user types only the digits. "ST-" is shown as the prefix and also prepended to the
        // string sent to the model, e.g. typing 123456 sends "ST-123456". The override path calls
        // the same pickup with true as a third argument. A null driver gives the fallback title
        // text.
        CodeEntryDialog(
            title = "Remettre à ${driver?.name ?: "au livreur"}",
            message = "Demandez au livreur le numéro affiché dans son application et saisissez ses chiffres. Ne remettez le sac que si le numéro correspond.",
            confirmLabel = "Confirmer la remise",
            digits = 6,
            prefix = "ST-",
            placeholder = "0000",
            onVerify = { model.pickup(order, "ST-$it") },
            onDismiss = { pickupFor = null },
            // Offered only when a photo is required but none was taken yet.
            overrideLabel = if (order.photoRequired && order.pickupPhotos.isEmpty())
                "Le livreur ne peut pas prendre la photo ? Remettre quand même" else null,
            overrideNote = "Remise sans photo : elle sera enregistrée et signalée à l'administrateur. Vérifiez bien le sac fermé avant de le donner.",
            overrideButton = "Remettre sans photo",
            onVerifyOverride = { model.pickup(order, "ST-$it", true) },
        )
    }

    // The filter test keeps unfinished orders for Current (true != isFinished) and finished ones
    // for Delivered (false != isFinished). Current is sorted by ascending id and finished by
    // descending id, e.g. ids 3, 7, 5 show as 3, 5, 7 and 7, 5, 3.
    OverviewLoadable(model) { data ->
        val shown = data.orders.filter { (filter == OrderFilter.Current) != it.isFinished }.let { visible ->
            if (filter == OrderFilter.Current) visible.sortedBy { it.id }
            else visible.sortedByDescending { it.id }
        }
        Column(Modifier.fillMaxSize()) {
            // Chip counts use the full order list with the same isFinished split as the filter, so
            // each count equals the size of that tab, e.g. "En cours (4)" and "Terminées (2)".
            ChipRow(
                OrderFilter.entries,
                filter,
                { "${it.label} (${data.orders.count { o -> o.isFinished == (it == OrderFilter.Delivered) }})" },
                { filter = it },
            )
            // The spinner follows model.refreshing, and a pull triggers a load with
            // StaffLoad.Pull.
            PullToRefreshBox(model.refreshing, { model.load(StaffLoad.Pull) }, Modifier.fillMaxSize()) {
                if (shown.isEmpty()) {
                    // The empty state still sits in a LazyColumn so the pull gesture has a
                    // scrollable child. Without it, an empty tab could not be refreshed by
                    // pulling.
                    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center) {
                        item {
                            EmptyState(
                                emoji = if (filter == OrderFilter.Current) "🛒" else "📦",
                                title = if (filter == OrderFilter.Current) "Aucune commande en cours"
                                else "Aucune commande terminée",
                                subtitle = if (filter == OrderFilter.Current)
                                    "Les nouvelles commandes apparaissent ici automatiquement."
                                else "Les commandes livrées ou annulées s'affichent ici.",
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                } else {
                    // contentPadding has no top value, so the first card sits right under the chip
                    // row. The bottom 24.dp keeps the last card clear of the edge.
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Rows are keyed by order id, so each card keeps its state when the sort
                        // or filter reorders the list. Two orders with the same id in one tab
                        // would make the lazy list throw.
                        itemsIndexed(shown, key = { _, it -> it.id }) { index, order ->
                            Card(
                                Modifier
                                    .fillMaxWidth(),
                                shape = RoundedCornerShape(18.dp),
                                colors = CardDefaults.cardColors(containerColor = SurfaceColor),
                                elevation = CardDefaults.cardElevation(1.dp),
                            ) {
                                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text("Commande #${order.id}", fontWeight = FontWeight.Black, fontSize = 18.sp, modifier = Modifier.weight(1f))
                                        // The pill shows orderStatusLabel for display only. The
                                        // checks below compare the raw status strings.
                                        StatusPill(orderStatusLabel(order.status))
                                    }
                                    // When pickupTimeLabel gives an empty string, the card shows
                                    // "Non planifiée" instead of a blank line.
                                    Text(pickupTimeLabel(order.scheduledAt).ifEmpty { "Non planifiée" }, color = MutedInk)
                                    // The driver lines appear only when the order has a driver.
                                    // The contact line also needs a non-null phone.
                                    order.driver?.let { driver ->
                                        Text("Livreur : ${driver.name}", fontWeight = FontWeight.SemiBold)
                                        driver.phone?.let {
                                            InteractiveText("Contact livreur", it, MutedInk)
                                        }
                                    }
                                    // The customer block follows the same rule: a name line when a
                                    // customer is present, and a contact line only with a phone.
                                    order.customer?.let { customer ->
                                        Text("Client : ${customer.name}", color = MutedInk)
                                        customer.phone?.let {
                                            InteractiveText("Contact client", it, MutedInk)
                                        }
                                    }

                                    if (order.status == "handed_off" || order.status == "delivered") {
                                        ActionRow(listOf(Pair("📋  Inventaire") {}))
                                    }
                                    // This card depends on stockVerification and no status check,
                                    // while the handover button below checks bagVerification, a
                                    // separate field. One card can therefore show both.
                                    order.stockVerification?.let { v ->
                                        VerificationCard(
                                            VerificationRaised(
                                                title = "🔎 Sac vérifié au départ",
                                                summary = "Le livreur part en avec ce sac.",
                                                actualText = "Un sac reçu",
                                                missing = v.missing,
                                                extra = v.extra,
                                                count = v.count,
                                                preparedList = true,
                                                missingEnabledMessage =
                                                    "Le livreur partira réclamer/remplacer cet article auprès de la plateforme.",
                                                confirmLabel = "Confirmer le sac au départ",
                                                onConfirm = { model.keepBag(order) },
                                                onFix = { missing, extra, note -> model.fixBag(order, missing, extra, note) },
                                            )
                                        )
                                    }
                                    if (order.status == "ready_for_pickup") {
                                        // dispatchStepLine may return null, and in that case no
                                        // step line is drawn.
                                        dispatchStepLine(orderDispatchPhase(order), Modifier)?.let {
                                            Text(it, color = MutedInk, style = MaterialTheme.typography.bodySmall)
                                        }
                                        // The handover button appears only while the order is
                                        // ready_for_pickup and bagVerification is still null.
                                        // After that, this card offers no path into the code
                                        // dialog.
                                        if (order.bagVerification == null) {
                                            // Tapping stores this order in pickupFor, which opens
                                            // the code dialog at the top of this function on the
                                            // next recomposition.
                                            WarningButton("🔎  Vérifier et remplir le sac", onClick = { pickupFor = order })
                                        }
                                    }
                                    if (order.status == "preparing") {
                                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                            // The phase text is lowercased after the dash, e.g. a
                                            // phase "En attente" shows as "Préparation en cours —
                                            // en attente".
                                            Text(
                                                "🛍️ Préparation en cours — " + orderDispatchPhase(order).lowercase(),
                                                fontWeight = FontWeight.SemiBold,
                                                fontSize = 14.sp,
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .background(Color(0xFFEFF6FF), RoundedCornerShape(12.dp))
                                                    .padding(12.dp),
                                                color = Color(0xFF1E40AF),
                                            )
                                            // The button is hidden once storePrepStatus is
                                            // "prepared", so a shop cannot send the same prepared
                                            // mark twice from this card. The order can still show
                                            // as preparing until its status changes.
                                            if (order.storePrepStatus != "prepared") {
                                                // Unlike pickup, keepBag and fixBag, this action
                                                // passes only order.id and the literal "prepared" to
                                                // the model.
                                                ActionRow(listOf(Pair("✅ Marquer la commande prête") { model.prepStatus(order.id, "prepared") }))
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
