/*
 * Shows the customer's orders. Loading starts once on entry, and a `now` value driven by a ticker
 * is passed down to every card. The screen shows a spinner, an error with retry, an empty state,
 * or a pull-to-refresh list of OrderCard items keyed by order id. Each card holds its own busy
 * flag, error message, dialog flags and coroutine scope. Its buttons set busy, and clear the error
 * where there is one, before launching a helper that also receives busy. The cancel and
 * refuse-quote confirmations are AlertDialogs drawn after the card, shown only while their flags
 * are set. The late label, the claim window and the claim waiting time are all computed from
 * `now`, so they change as it ticks.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.OrdersLoad
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.EmptyState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ErrorState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.FullMapDialog
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.KINSHASA
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.MapPin
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.MapPreview
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.OrderLoyaltyLines
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.QuoteCard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.shareOrderWithRecipient
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Commandes : la liste des commandes du client, tirée vers le bas pour actualiser. Chaque carte
 * permet d'annuler, de répondre au devis d'une ordonnance, de noter, de signaler un problème et
 * de joindre le service client.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrdersScreen(vm: AppViewModel, onHelp: (String) -> Unit, onBrowse: () -> Unit) {
    // Keyed on Unit, this runs once each time the screen enters composition, not on every
    // recomposition. The Initial mode sets it apart from the Pull refresh below.
    LaunchedEffect(Unit) { vm.loadOrders(OrdersLoad.Initial) }
    // The late flags and the claim windows follow the clock.
    val now by produceState(System.currentTimeMillis()) { OrderNowTicker(this)() }
    // One snackbar host, remembered across recompositions, is shared by every card for its failure
    // messages.
    val snackbar = remember { SnackbarHostState() }

    Scaffold(
        containerColor = Somba.canvas,
        topBar = {
            TopAppBar(
                title = { Text("Mes commandes") },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Somba.green, titleContentColor = Color.White),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
            // The Box centres its content, so the spinner, error and empty state sit in the middle
            // of the screen.
            when (val state = vm.orders) {
                Loadable.Loading -> CircularProgressIndicator(color = Somba.green)
                is Loadable.Failed -> ErrorState(message = state.message, onRetry = { vm.loadOrders() })
                is Loadable.Ready -> if (state.data.isEmpty()) {
                    // The empty state is outside PullToRefreshBox, so with no orders the only
                    // action offered is browsing.
                    EmptyState(
                        emoji = "🧾",
                        title = "Aucune commande",
                        subtitle = "Vos commandes apparaîtront ici.",
                        actionLabel = "Voir les magasins",
                        onAction = onBrowse,
                    )
                } else {
                    PullToRefreshBox(
                        isRefreshing = vm.refreshingOrders,
                        onRefresh = { vm.loadOrders(OrdersLoad.Pull) },
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        LazyColumn(
                            Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // The refresh hint is always the first list item, above the orders.
                            item(content = pullToRefreshHint)
                            // Keying by order id lets animateItem animate a card when orders move,
                            // and keeps each card's remembered state with its own order.
                            items(state.data.size, key = OrdersScreenItemsKey({ (it as Order).id }, state.data), contentType = OrdersScreenItemsContentType(OrdersScreenItemsNullKey, state.data)) {
                                // The shared `now` is passed down so every card recomputes its
                                // late flag and claim window on each tick.
                                OrderCard(state.data[it], vm, now, onHelp, snackbar, Modifier.animateItem())
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one order and its actions. Busy and error are kept as State objects rather than delegated
 * properties because they are handed to the launched helpers. Since they belong to this card, a
 * request on one order never disables another order's buttons.
 */
@Composable
private fun OrderCard(
    order: Order,
    vm: AppViewModel,
    now: Long,
    onHelp: (String) -> Unit,
    snackbar: SnackbarHostState,
    modifier: Modifier,
) {
    // The context is used for sharing tracking and for the cancel and claim follow-up helpers.
    val context = LocalContext.current
    // The toasts after a request need the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var confirmCancel by remember { mutableStateOf(false) }
    var confirmRefuse by remember { mutableStateOf(false) }
    var mapOpen by remember { mutableStateOf(false) }
    // Depends on `now`, so a card can turn late while the screen is open, without a reload.
    val late = order.isLate(now)

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(order.storeName, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, color = Somba.green)
                Text(order.displayNumber, style = MaterialTheme.typography.labelMedium, color = Somba.muted)
            }
            // Example: a late order shows "<status> · En retard" in red. A cancelled order that is
            // not late shows its bare status, also in red.
            Text(
                if (late) "${order.status} · En retard" else order.status,
                style = MaterialTheme.typography.titleSmall,
                color = if (late || order.isCancelled) Somba.red else Somba.ink,
                fontWeight = FontWeight.Bold,
            )
            // The schedule is formatted in French, in the KINSHASA time zone, with a new formatter
            // each time this recomposes.
            order.scheduledFor?.let {
                Text(
                    "Programmée pour le " + SimpleDateFormat("EEEE d MMMM 'à' HH:mm", Locale.FRENCH).apply { timeZone = KINSHASA }.format(Date(it)),
                    style = MaterialTheme.typography.bodySmall,
                    color = Somba.muted,
                )
            }
            // One line per item: emoji, quantity, "×", then the name.
            for (item in order.items) {
                Text("${item.emoji} ${item.quantity} × ${item.name}", style = MaterialTheme.typography.bodyMedium)
            }
            Text(
                "Total ${fc(order.total)} · ${order.paymentMethod}",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // The voucher line appears only for a positive discount.
            if (order.voucherDiscount > 0) Text("Bons d'achat − ${fc(order.voucherDiscount)}", style = MaterialTheme.typography.bodySmall, color = Somba.muted)
            // For an order placed for someone else, the recipient's name and phone are shown.
            if (order.forOther) {
                Text("Pour ${order.customerName} · ${order.phone}", style = MaterialTheme.typography.bodySmall, color = Somba.muted)
            }
            order.prescription?.let { rx ->
                Text(rx.statusLabel, style = MaterialTheme.typography.bodySmall, color = Somba.greenDark)
            }
            // Le devis de la pharmacie attend la réponse du client.
            if (order.quoteReady) {
                // The quote details need both a prescription and a quote. The accept and refuse
                // buttons appear whenever quoteReady is true, even if the quote is null.
                order.prescription?.quote?.let { QuoteCard(it) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Busy is set before the launch, so the button disables on the same frame. The
                    // old error is cleared so only the new outcome shows.
                    Button(
                        onClick = {
                            busy.value = true; error.value = null
                            scope.launch { rxStatusBlockYes(AnswerQuoteCall(vm, order)::invoke, error, busy) }
                        },
                        enabled = !busy.value,
                        colors = ButtonDefaults.buttonColors(containerColor = Somba.green),
                    ) { Text("Accepter le devis") }
                    // Refusing does not call anything here; it only opens the confirmation dialog.
                    TextButton(onClick = { confirmRefuse = true }, enabled = !busy.value, content = refuseText)
                }
            }
            OrderLoyaltyLines(order.loyalty)
            // Position du motard pendant la livraison.
            val driverAt = order.driverLocation?.point
            // The map is shown only when the status equals SombaConfig.ON_THE_WAY and the driver
            // position is known. The home pin is added only when the order has a delivery point.
            if (order.status == SombaConfig.ON_THE_WAY && driverAt != null) {
                val pins = listOfNotNull(
                    MapPin("driver", driverAt, "🛵"),
                    order.deliveryPoint?.let { MapPin("home", it, "🏠") },
                )
                MapPreview(pins, Modifier.fillMaxWidth().height(140.dp), fallbackCenter = driverAt)
                // The full map reuses the same pins and also centres on the driver.
                TextButton(onClick = { mapOpen = true }, content = enlargeText)
                if (mapOpen) {
                    FullMapDialog(
                        title = order.displayNumber,
                        subtitle = order.driver?.name,
                        pins = pins,
                        onClose = { mapOpen = false },
                        fallbackCenter = driverAt,
                    )
                }
            }
            // While a quote awaits an answer, this button is hidden. Cancelling then goes through
            // the refuse dialog, whose text says the order will be cancelled.
            if (order.canCustomerCancel && !order.quoteReady) {
                TextButton(onClick = { confirmCancel = true }, enabled = !busy.value) {
                    Text("Annuler la commande", color = Somba.red)
                }
            }
            // The review action is built from the view model and the order, and runs on click.
            if (order.canReview) OutlinedButton(onClick = OpenReviewAction(vm, order), content = rateButtonText)
            // claimOpen takes `now`, so the report button can appear or vanish as time passes.
            if (order.claimOpen(now)) TextButton(onClick = OpenClaimAction(vm, order), content = reportProblemContent)
            // Une réclamation encore sans réponse peut être relancée sur WhatsApp.
            order.claim?.takeIf { it.state == SombaConfig.CLAIM_OPEN }?.let { claim ->
                val waited = now - (claim.createdAt ?: now)
                // A claim with no createdAt gives a wait of 0, which sinceText shows as "1 min".
                Text("Réclamation envoyée il y a ${sinceText(waited)}", style = MaterialTheme.typography.bodySmall, color = Somba.muted)
                // The follow-up gets the wait, the context and a help action for this order, plus
                // busy, which disables the button as soon as it is pressed.
                TextButton(
                    onClick = {
                        busy.value = true
                        scope.launch { ClaimFollowUpAction(order, waited, context, HelpAction(onHelp, order), busy)() }
                    },
                    enabled = !busy.value,
                ) { Text("Relancer ma réclamation", color = Somba.green) }
            }
            // Resending tracking is offered only for orders placed for someone else.
            if (order.forOther) {
                TextButton(
                    onClick = {
                        if (!shareOrderWithRecipient(context, order)) {
                            // When sharing fails, the message goes to the snackbar inside the
                            // card's coroutine scope.
                            scope.launch { ShowContactFailure(snackbar, "Impossible d'envoyer le suivi depuis ce téléphone.")() }
                        }
                    },
                    content = resendTrackingContent,
                )
            }
            // Contacting support is always available, whatever the order state.
            TextButton(onClick = HelpAction(onHelp, order), content = contactSupportContent)
            // The last request's error is shown at the bottom of the card.
            error.value?.let { Text(it, color = Somba.red, style = MaterialTheme.typography.bodySmall) }
        }
    }

    // The dialog closes before busy is set and the cancel request is launched, so it cannot be
    // confirmed twice.
    if (confirmCancel) {
        AlertDialog(
            onDismissRequest = { confirmCancel = false },
            title = cancelQuestionText,
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmCancel = false
                        busy.value = true
                        scope.launch { CancelMyOrderAction(CancelMyOrderCall(vm, order)::invoke, context, order, busy)() }
                    },
                    content = confirmCancelText,
                )
            },
            dismissButton = { TextButton(onClick = { confirmCancel = false }, content = keepOrderText) },
        )
    }
    // The refusal uses the same AnswerQuoteCall as acceptance, but goes through rxStatusBlockNo,
    // with error cleared and busy set first.
    if (confirmRefuse) {
        AlertDialog(
            onDismissRequest = { confirmRefuse = false },
            title = refuseQuoteQuestion,
            text = cancelWarningText,
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmRefuse = false
                        busy.value = true; error.value = null
                        scope.launch { rxStatusBlockNo(AnswerQuoteCall(vm, order)::invoke, error, busy) }
                    },
                    content = refuseAndCancelText,
                )
            },
            dismissButton = { TextButton(onClick = { confirmRefuse = false }, content = keepText) },
        )
    }
}

/** Durée écoulée en mots : « 12 min », « 3 h », « 2 j ». */
internal fun sinceText(ms: Long): String {
    // Milliseconds become whole minutes, with at least 1. Example: 0 or a negative value gives 1
    // min.
    val minutes = (ms / 60_000).coerceAtLeast(1)
    return when {
        // Example: 59 minutes gives "59 min".
        minutes < 60 -> "$minutes min"
        // Hours are rounded down: 90 minutes gives "1 h". From 1440 minutes on it counts days, so
        // 1500 minutes gives "1 j".
        minutes < 24 * 60 -> "${minutes / 60} h"
        else -> "${minutes / (24 * 60)} j"
    }
}
