/*
 * Shows a delivery driver one order, found by id in the view model's loaded list, as a two-step
 * flow: collect the bag at the store, then hand it over and enter the customer's four-digit code.
 * DriverOrderDetailScreen keeps the list fresh with AutoRefreshEffect, shows model messages in a
 * snackbar and turns view-model calls into the DriverPhotoActions and onDeliver callbacks.
 * DriverOrderBody reads order.status, codeBlocked, photoRequired and the prescription to choose
 * which cards, photo steps and lock messages appear. DeliveryCodeEntry sends the code through the
 * suspend onDeliver and shows the Result. Per-order UI state is keyed on order.id, so it resets
 * when a different order is shown.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.*
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.OrderPhoto
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.prettyPhone
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin.AdminStatusPill
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin.shortDate
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.BagPhotoStep
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.DriverLoyaltyCard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.DriverPhotosSection
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.EmptyState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.FullMapDialog
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.InfoBlock
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.MapPin
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.MapPreview
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.OptionalDeliveryPhoto
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.SButton
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.YellowButton
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.dial
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.driverWhatsAppText
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.openDirections
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.openWhatsApp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.rememberCommuneCenter
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.rememberMyPosition
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.rememberPhotoCapture
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.whatsappNumber
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import kotlinx.coroutines.launch

/**
 * Poll interval used while the code is blocked and the driver is en route, a quarter of the 20 000
 * ms used otherwise, so an unblock done elsewhere shows up within about five seconds.
 */
private const val BLOCKED_REFRESH_MS = 5_000L

/**
 * Resolves the order and its callbacks, then hands rendering to DriverOrderBody; it owns no order
 * state itself and re-reads everything from the model on each recomposition.
 */
@Composable
fun DriverOrderDetailScreen(model: DriverSpaceViewModel, orderId: Long, onBack: () -> Unit) {
    // Any Loadable state other than Ready gives null here, so the lookup below only runs once a
    // list has loaded.
    val ready = model.orders as? Loadable.Ready
    // An order missing from the loaded list also gives null; the when below tells this case apart
    // from "still loading".
    val order = ready?.data?.firstOrNull { it.id == orderId }
    // Refresh faster while the delivery code is blocked and the rider is on the way.
    val refreshMs = if (order != null && order.codeBlocked && order.status == "Motard en route") BLOCKED_REFRESH_MS else 20_000L
    // The callback is remembered per model so it keeps one identity across recompositions. It
    // ignores its Boolean and asks for an Initial load only until a Ready list exists, then Silent
    // loads.
    AutoRefreshEffect(refreshMs, remember(model) {
        { _: Boolean -> model.load(if (model.orders is Loadable.Ready) StaffLoad.Silent else StaffLoad.Initial) }
    })
    // Remembered so the queue of shown snackbars survives recompositions caused by the polling.
    val snackbarState = remember { SnackbarHostState() }
    val message = model.message
    // Keyed on the message value, so a new message restarts the effect. The effect reads the
    // current message again and consumes it once the snackbar is gone: consumed first, the key
    // would change and cancel the effect with its snackbar.
    LaunchedEffect(message) {
        model.message?.let {
            snackbarState.showSnackbar(it)
            model.consumeMessage()
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Falls back to the generic title while the order is unresolved; the
                        // subtitle with the order time only appears once the order is known.
                        Text(order?.displayNumber ?: "Livraison", style = MaterialTheme.typography.titleLarge)
                        if (order != null) {
                            Text(
                                "Commandée ${waitLabel(order.createdAt)}",
                                color = Color.White.copy(alpha = .75f),
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                },
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsDriverOrderDetailScreen.backIcon) },
                windowInsets = WindowInsets.statusBars,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Somba.greenDark,
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White,
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbarState) },
        containerColor = Somba.canvas,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Branch order matters: both of the first two cases have order == null, so the spinner
            // case must be checked first, and only a Ready list that lacks this id reaches the
            // not-found state.
            when {
                order == null && model.orders !is Loadable.Ready -> {
                    CircularProgressIndicator(Modifier.align(Alignment.Center), color = Somba.green)
                }
                order == null -> {
                    EmptyState(
                        emoji = "🔎",
                        title = "Commande introuvable",
                        subtitle = "Elle a peut-être été réattribuée. Revenez à la liste et actualisez.",
                        modifier = Modifier.fillMaxWidth().align(Alignment.Center),
                    )
                }
                else -> {
                    // A blank support phone is treated like a missing one and replaced by the
                    // built-in number, so BlockedBlock always gets something to dial.
                    val phone = model.support?.phone?.takeIf { it.isNotBlank() } ?: "0810000000"
                    // Remembered per model and order and passed on as onDeliver, which
                    // DeliveryCodeEntry calls with the typed code and expects a Result<Order>
                    // from.
                    val refreshOrder = remember(model, order) { DeliverOrderFunction(model, order) }
                    // Busy keys look like "<orderId>:<kind>" or "photo:<photoId>".
                    val busyDocs = model.busyPhotos.filter { it.startsWith("${order.id}:") }.map { it.substringAfter(':') }.toSet()
                    // From the same keys, "photo:7" gives 7; a suffix that is not a number is
                    // dropped by toLongOrNull instead of throwing.
                    val busyPhotoIds = model.busyPhotos.filter { it.startsWith("photo:") }.mapNotNull { it.substringAfter(':').toLongOrNull() }.toSet()
                    DriverOrderBody(
                        order = order,
                        supportPhone = phone,
                        onDeliver = refreshOrder,
                        onBack = onBack,
                        actions = DriverPhotoActions(
                            onRetake = remember(model, order) { { kind: String, jpeg: ByteArray -> model.uploadPhoto(order, kind, jpeg, order.photos.filter { it.kind == kind }) } },
                            sendingKinds = busyDocs,
                            deletingIds = busyPhotoIds,
                            onUpload = remember(model, order) { { kind: String, jpeg: ByteArray -> model.uploadPhoto(order, kind, jpeg) } },
                            onDelete = remember(model, order) { { photo: OrderPhoto -> model.deletePhoto(order, photo) } },
                            onError = remember(model) { ReportPhotoErrorRef(model) },
                            onRxOriginal = remember(model, order) { { jpeg: ByteArray -> model.uploadRxOriginal(order, jpeg) } },
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Detail de livraison du motard, en 2 ETAPES :
 *  1) recuperer le sac au magasin (photo du sac si elle est demandee) ;
 *  2) livrer : remettre la commande, saisir le code du client.
 */
@Composable
private fun DriverOrderBody(
    order: Order,
    supportPhone: String,
    onDeliver: suspend (String) -> Result<Order>,
    onBack: () -> Unit,
    actions: DriverPhotoActions
) {
    // Needed by the call and WhatsApp buttons, which start other apps through the context.
    val context = LocalContext.current
    // All four capture launchers are created before any branch, so the same remember calls run on
    // every composition whichever blocks are visible. Each one routes its JPEG to a different
    // upload kind.
    val capturePickup = rememberPhotoCapture({ actions.onUpload("pickup", it) }, actions.onError)
    val captureDelivery = rememberPhotoCapture({ actions.onUpload("delivery", it) }, actions.onError)
    // The prescription launcher goes to onRxOriginal rather than onUpload, so its uploads are not
    // tagged "pickup" or "delivery".
    val captureRx = rememberPhotoCapture(actions.onRxOriginal, actions.onError)
    // Used only by the optional delivery photo, to replace an earlier delivery photo through
    // onRetake.
    val captureDeliveryRetake = rememberPhotoCapture({ actions.onRetake("delivery", it) }, actions.onError)
    // Saved across configuration changes and keyed by order.id, so the item list starts collapsed
    // for each new order.
    val itemsState = rememberSaveable(order.id) { mutableStateOf(false) }
    val prescription = order.prescription
    // Le code du client reste verrouille tant que l'ordonnance originale n'est pas photographiee
    val needRxPhoto = prescription != null && prescription.needOriginal && prescription.originalCount == 0
    // Step 2 is recognised by this exact status string; every other status that is not final is
    // treated as step 1.
    val inDelivery = order.status == "Motard en route"
    // Seul un ARRET DEFINITIF (livree / annulee) replie la fiche en
    // recapitulatif.
    val cancelled = order.isCancelled
    // A cancelled order counts as finished through isCancelled, whatever its status string, while
    // delivery is recognised only by "Livrée".
    val finished = order.status == "Livrée" || cancelled
    // imePadding keeps the code boxes above the keyboard, and the scroll lets every card stay
    // reachable on small screens.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding()
        .padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        StepHeader(order)
        // Taken together with the next if, an order shows either the live route card or the
        // summary card, never both.
        if (!finished) {
            // Carte d'itineraire dans l'app, trajet Officine → Client.
            DriverRouteCard(order)
        }
        if (finished) {
            // Recapitulatif : livree (avec le pourboire) ou annulee
            val done = if (cancelled) Somba.Red else Somba.Green
            Card(shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = done)) {
                Column(Modifier.fillMaxWidth().padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(if (cancelled) Icons.Rounded.Block else Icons.Rounded.CheckCircle, null,
                        tint = if (cancelled) Color.White else Somba.Yellow, modifier = Modifier.size(56.dp))
                    Spacer(Modifier.height(8.dp))
                    Text(if (cancelled) "Commande annulée" else "Livraison terminée", color = Color.White,
                        style = MaterialTheme.typography.titleLarge)
                    // A missing cancelledAt falls back to updatedAt. Example: cancelled with
                    // reason "R" gives "Annulée <date> · R"; delivered with tip 0 shows only
                    // "Livrée <date>", and the tip part is added only when tip > 0.
                    Text(
                        if (cancelled) "Annulée ${shortDate(order.cancelledAt ?: order.updatedAt)}" +
                            (order.cancelReason?.let { " · $it" } ?: "")
                        else "Livrée ${shortDate(order.updatedAt)}" +
                            (if (order.tip > 0) " · pourboire ${fc(order.tip)}" else ""),
                        color = Color.White.copy(alpha = .8f), style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(14.dp))
                    // Sends the driver back through the same onBack as the top bar's back arrow.
                    Button(onBack, shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Somba.Yellow, contentColor = Somba.OnYellow),
                        content = ComposableSingletonsDriverOrderDetailScreen.backToDeliveriesButton)
                }
            }
        }

        // ── Etape 1 (en attente) : photo du sac + numero a donner au magasin.
        val needBag = order.photoRequired
        // Step 1 only: the number to give the store and, if required, the bag photo, until the
        // store confirms the handover and the status moves on.
        if (!inDelivery && !finished) {
            // Numero a donner au magasin pour la remise du sac
            HandOverNumberBlock(
                order.displayNumber,
                if (order.pickupPhotos.isEmpty()) "Obligatoire : vérifiez le sac, fermez-le, prenez-le en photo, puis donnez le numéro au magasin." else null,
                if (needBag) { { BagPhotoStep("Prendre la photo du sac", order.pickupPhotos, "pickup" in actions.sendingKinds, capturePickup, onDelete = actions.onDelete, busyIds = actions.deletingIds) } } else null
            )
        }
        // The heading switches to past tense once the order is en route or finished, so the store
        // block stays as a record of where the bag came from.
        InfoBlock(Icons.Rounded.Storefront,
            if (inDelivery || finished) "Récupérée chez" else "Étape 1 · Récupérer chez",
            Somba.Green, Somba.GreenSoft) {
            Text(order.storeName, style = MaterialTheme.typography.titleMedium, color = Somba.Ink)
            // Blank parts are dropped before joining. Example: ("12 rue X", "") gives "12 rue X",
            // and two blank parts give the placeholder text.
            Text(listOf(order.storeAddress, order.storeCommune).filter { it.isNotBlank() }
                .joinToString(", ").ifBlank { "Adresse du magasin non renseignée" },
                style = MaterialTheme.typography.bodyMedium, color = Somba.Muted)
            if (!inDelivery && !finished) {
                // Any status other than the two listed, for instance one the store has not acted
                // on yet, reads as "not started".
                Text(when (order.status) {
                    "Prête" -> "✅ La commande est prête au magasin"
                    "En préparation" -> "⏳ Le magasin prépare la commande"
                    else -> "⏳ Le magasin n'a pas encore commencé"
                }, style = MaterialTheme.typography.labelMedium, color = Somba.Green,
                    modifier = Modifier.padding(top = 4.dp))
                // When no bag photo is required, the driver is told beforehand that a delivery
                // photo will still be offered.
                if (!order.photoRequired) {
                    Text("📷 À la livraison, vous pourrez prendre une photo (facultatif)",
                        style = MaterialTheme.typography.bodySmall, color = Somba.Muted)
                }
            }
        }
        InfoBlock(Icons.Rounded.LocationOn, "Étape 2 · Livrer à", Somba.OnYellow, Somba.YellowSoft) {
            Text(order.customerName, style = MaterialTheme.typography.titleMedium, color = Somba.Ink)
            // City and commune are joined first, then the street address follows. Example: city
            // blank, commune "C", address "A" gives "C · A".
            Text("${listOf(order.cityName, order.commune).filter { it.isNotBlank() }.joinToString(" · ")} · ${order.address}",
                style = MaterialTheme.typography.bodyMedium, color = Somba.Ink)
            Text("Repère : ${order.landmark}", style = MaterialTheme.typography.bodyMedium, color = Somba.Muted)
            // Shown only when the order is for someone else and the payer has a name, matching the
            // label used in MoneyBlock.
            if (order.forOther && order.payerName.isNotBlank()) {
                Text("Commande offerte par ${order.payerName}",
                    style = MaterialTheme.typography.labelLarge, color = Somba.OnYellow,
                    modifier = Modifier.padding(top = 4.dp))
            }
            // Contact details and buttons disappear once the order is delivered or cancelled.
            if (!finished) {
                Spacer(Modifier.height(8.dp))
                Text(prettyPhone(order.phone), style = MaterialTheme.typography.labelLarge, color = Somba.Ink)
                // Cote a cote. Le bouton WhatsApp se grise si le numero du client
                // n'est pas joignable sur WhatsApp.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Calls the customer's phone number through dialDriver.
                    FilledTonalButton({ dialDriver(context, order) },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.filledTonalButtonColors(
                            containerColor = Somba.Green, contentColor = Color.White),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                        content = ComposableSingletonsDriverOrderDetailScreen.callButton)
                    // Disabled whenever whatsappNumber cannot turn the customer phone into a
                    // usable number, so the tap can't start an invalid chat.
                    FilledTonalButton({ whatsAppDriver(context, order) },
                        enabled = whatsappNumber(order.phone) != null,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.filledTonalButtonColors(
                            containerColor = Color(0xFF1FA855), contentColor = Color.White),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                        content = ComposableSingletonsDriverOrderDetailScreen.whatsAppButton)
                }
            }
        }

        // The money block is shown in every state, including the summary of a finished order.
        MoneyBlock(order)

        // Detail des articles (masque pour une commande pharmacie)
        if (order.isPharmacy) {
            InfoBlock(Icons.Rounded.Lock, "Commande pharmacie", Somba.Green, Somba.GreenSoft) {
                ComposableSingletonsDriverOrderDetailScreen.sealedBagNotice()
            }
        } else {
            // Flips the saved expanded flag; the button's label and arrow read the same state.
            TextButton(onClick = { setItemsExpanded(itemsState, !itemsExpanded(itemsState)) }, contentPadding = PaddingValues(0.dp)) {
                DriverOrderTextButtonContent(order, itemsState)
            }
            AnimatedVisibility(itemsExpanded(itemsState)) { OrderItemsList(order.items, false) }
        }

        // The loyalty card is hidden only for cancelled orders, so it still shows on delivered
        // ones.
        if (!cancelled) DriverLoyaltyCard(order)

        // Shown in step 2 whenever the original prescription is asked for and the code is not
        // blocked, even after pages are sent, so more pages can be added.
        if (inDelivery && !order.codeBlocked && prescription != null && prescription.needOriginal) {
            // The "rx" busy key from the screen is what disables the button and swaps its icon for
            // a spinner.
            val sendingRx = "rx" in actions.sendingKinds
            Card(shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Photo de l'ordonnance originale", style = MaterialTheme.typography.titleMedium,
                        color = Somba.Ink)
                    // Example: originalCount 2 gives "✅ 2 photos envoyées", 1 gives "✅ 1 photo
                    // envoyée", and 0 gives the mandatory instruction.
                    Text(
                        if (prescription.originalCount > 0)
                            "✅ ${prescription.originalCount} photo${if (prescription.originalCount > 1) "s" else ""} envoyée${if (prescription.originalCount > 1) "s" else ""}. Rendez l'ordonnance au client."
                        else
                            "Obligatoire : chez le client, demandez l'ordonnance papier, prenez-la en photo, puis rendez-la-lui.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (prescription.originalCount > 0) Somba.Green else Somba.Muted)
                    // Disabled while a prescription upload is in flight so one tap can't start a
                    // second one. After the first page the button switches to softer colours and
                    // the "add a page" label.
                    Button(captureRx, Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(16.dp),
                        enabled = !sendingRx,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (prescription.originalCount > 0) Somba.GreenSoft
                            else Somba.Green,
                            contentColor = if (prescription.originalCount > 0) Somba.GreenDark
                            else Color.White
                        )) {
                        if (sendingRx) CircularProgressIndicator(Modifier.size(20.dp),
                            color = Somba.Yellow, strokeWidth = 2.dp)
                        else Icon(Icons.Rounded.PhotoCamera, null)
                        Spacer(Modifier.width(8.dp))
                        Text(if (prescription.originalCount > 0) "Ajouter une page"
                        else "Photographier l'ordonnance", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // Etape 2 : photo du sac remis au client.
        if (inDelivery && !order.codeBlocked && order.photoRequired) {
            BagPhotoStep("Photo du sac remis au client", order.deliveryPhotos,
                "delivery" in actions.sendingKinds, captureDelivery,
                hint = "Obligatoire : prenez en photo le sac au moment où vous le remettez. Le code du client s'ouvre ensuite.",
                onDelete = actions.onDelete, busyIds = actions.deletingIds)
        }
        // Finished orders list every photo taken during the order inside a white card.
        if (finished && order.photos.isNotEmpty()) {
            Card(shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                DriverPhotosSection(order.photos, Modifier.padding(16.dp))
            }
        }
        // The optional variant offers a retake launcher as well as the first capture.
        if (inDelivery && !order.codeBlocked && !order.photoRequired) {
            OptionalDeliveryPhoto(order.deliveryPhotos, "delivery" in actions.sendingKinds, captureDelivery, captureDeliveryRetake)
        }

        // Remise au client : saisie du code, ou ce qui l'empeche encore.
        when {
            finished -> { }  // etat final : rien a saisir

            // Three wrong codes lead here; the only way forward the screen offers is calling
            // support.
            inDelivery && order.codeBlocked ->
                BlockedBlock(supportPhone)

            // Une ordonnance originale non envoyee passe avant la photo du sac.
            inDelivery && needRxPhoto ->
                Text("🔒 Le code du client s'ouvre après la photo de l'ordonnance originale.",
                    style = MaterialTheme.typography.bodyMedium, color = Somba.Muted)
            // Only a required and still missing delivery photo keeps the code locked here; an
            // optional photo never does.
            inDelivery && order.photoRequired && order.deliveryPhotos.isEmpty() ->
                Text("🔒 Le code du client s'ouvre ici dès que la photo du sac remis est envoyée.",
                    style = MaterialTheme.typography.bodyMedium, color = Somba.Muted)
            // Reached only when every gate above has passed, so the code entry never appears
            // before the required photos.
            inDelivery ->
                DeliveryCodeEntry(order, onDeliver)

            else -> {
                // Step 1 falls through to here. Example with photoRequired and displayNumber "N":
                // "Au magasin : 1) photo du sac fermé, 2) donnez le numéro N." followed by the
                // shared sentence.
                Text((if (order.photoRequired) "Au magasin : 1) photo du sac fermé, 2) donnez le numéro ${order.displayNumber}."
                    else "Au magasin, donnez le numéro ${order.displayNumber}.") +
                    " Le magasin le saisit pour confirmer la remise du sac, puis l'étape 2 s'ouvre ici automatiquement.",
                    style = MaterialTheme.typography.bodyMedium, color = Somba.Muted)
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Maps the status to a step symbol, title and instruction. Statuses not listed, such as "En
 * préparation", use the step-1 "preparation" wording.
 */
@Composable
private fun StepHeader(order: Order) {
    // Destructures the Triple so that step, title and detail always come from the same status
    // case.
    val (step, title, detail) = when (order.status) {
        "Prête" -> Triple("1", "Allez chez ${order.storeName}", "Au magasin, ${if (order.photoRequired) "prenez en photo le sac fermé, puis donnez" else "donnez"} le numéro ${order.displayNumber}.")
        "Motard en route" -> Triple("2", "Livrez ${order.customerName}", if (order.photoRequired) "Remettez les courses, prenez en photo le sac remis, puis saisissez le code à 4 chiffres du client en bas de cette page." else "Remettez les courses, puis saisissez le code à 4 chiffres du client en bas de cette page.")
        "Livrée" -> Triple("✓", "Commande livrée", "Rien d'autre à faire pour cette commande.")
        "Annulée" -> Triple("✕", "Commande annulée", "Ne récupérez pas et ne livrez pas cette commande. Rien à encaisser.")
        else -> Triple("1", "Préparation en cours", "${order.storeName} prépare la commande. Allez-y : ${if (order.photoRequired) "photo du sac fermé, puis donnez" else "donnez"} le numéro ${order.displayNumber}.")
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Somba.greenDark)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Yellow disc holding the step number, or ✓ / ✕ for final states.
        Box(
            Modifier.size(48.dp).clip(CircleShape).background(Somba.yellow),
            contentAlignment = Alignment.Center
        ) {
            Text(step, color = Somba.onYellow, fontSize = 22.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // The label comes from order.isFinished, not from the status strings above: "TERMINÉ"
            // when finished, otherwise "ÉTAPE 1 SUR 2" or "ÉTAPE 2 SUR 2" from the chosen step.
            val stepLabel = if (order.isFinished) "TERMINÉ" else "ÉTAPE $step SUR 2"
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(stepLabel, style = MaterialTheme.typography.labelSmall, color = Somba.yellow, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                AdminStatusPill(order.status)
            }
            Text(title, style = MaterialTheme.typography.titleLarge, color = Color.White)
            Text(detail, style = MaterialTheme.typography.bodyMedium, color = Color.White.copy(alpha = .8f))
        }
    }
}

/**
 * Builds a map preview with the driver, the store and the destination, a short summary with an
 * ETA, and buttons that open directions or a full-screen map.
 */
@Composable
private fun DriverRouteCard(order: Order) {
    val context = LocalContext.current
    // Carte interne plein écran, sans appli extérieure.
    var mapOpen by rememberSaveable(order.id) { mutableStateOf(false) }
    // Before pickup the route goes to the store; once en route it goes straight to the customer.
    val toClient = order.status == "Motard en route"

    // Ma position en direct : au moins un repère sur la carte même quand le
    // client n'a pas placé d'épingle.
    val position = rememberMyPosition(true)
    // Centre de la commune quand le client n'a pas épinglé l'adresse : sert de
    // destination approximative.
    val communeFallback = if (order.deliveryPoint == null) {
        // Only looked up when the customer placed no pin; its result becomes the approximate
        // destination pin and ETA target.
        rememberCommuneCenter(order.cityId, order.cityName, order.commune)
    } else {
        null
    }

    // listOfNotNull drops missing entries. Example: en route with a known position and no customer
    // pin but a commune centre gives the "me" and "commune" pins; the store pin appears only
    // before pickup.
    val pins = listOfNotNull(
        position.point?.let { MapPin("me", it, "🛵", Somba.greenDark) },
        order.storePoint?.takeIf { !toClient }?.let {
            MapPin("store", it, "🛒", Somba.green)
        },
        // Destination (client) : épingle précise si placée, sinon pastille
        // commune « 📍 = centre de <commune> ».
        order.deliveryPoint?.let { MapPin("home", it, "🏠", Somba.yellow) }
            ?: communeFallback?.let { MapPin("commune", it, "📍", Somba.yellow) },
    )
    // En route the target is the customer pin or, without one, the commune centre; before pickup
    // it is the store point.
    val etaTarget = if (toClient) order.deliveryPoint ?: communeFallback else order.storePoint
    // The ETA stays null unless both the driver's position and the target are known; the summary
    // then leaves out the time part.
    val eta = position.point?.let { me -> etaTarget?.let { me.etaMinutesTo(it) } }

    // Blank parts are filtered out so the directions text never has empty segments between commas.
    val clientAddress =
        listOf(order.address, order.commune, order.cityName).filter(String::isNotBlank).joinToString(", ")
    val storeAddress =
        listOf(order.storeName, order.storeAddress, order.storeCommune, order.cityName)
            .filter(String::isNotBlank).joinToString(", ")
    // Inside its own initializer the local name is not yet in scope, so this five-argument call
    // goes to the top-level launchRoute; the later launchRoute() calls run this lambda.
    val launchRoute = { launchRoute(toClient, context, order, clientAddress, storeAddress) }

    // Example: ETA 7, en route, customer pin placed gives "Client à ~7 min · 🏠 Position exacte du
    // client."
    val summary = buildString {
        eta?.let {
            append(if (toClient) "Client à ~" else "Magasin à ~")
            append("$it min · ")
        }
        append(
            when {
                // Checked in this order so the missing-pin cases win over the toClient wording;
                // with no pin and no commune centre the driver is told to follow the address and
                // landmark.
                order.deliveryPoint == null && communeFallback != null ->
                    "📍 = centre de ${order.commune} (pas d'épingle) : suivez " +
                        "l'adresse et le repère."
                order.deliveryPoint == null -> "Le client n'a pas placé d'épingle : " +
                    "suivez l'adresse et le repère."
                toClient -> "🏠 Position exacte du client."
                else -> "🛒 Magasin puis 🏠 client."
            },
        )
    }

    Card(shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // With no pins at all the preview zooms out to 12 around the city centre; otherwise it
            // uses 15.
            MapPreview(
                pins = pins,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(190.dp)
                    .clickable { mapOpen = true },
                zoom = if (pins.isEmpty()) 12.0 else 15.0,
                fallbackCenter = SombaConfig.cityCenter(order.cityId),
            )
            Text(summary, color = Somba.muted, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 4.dp))
            // Sans permission ou position indisponible : proposer de l'activer.
            if (!(position.hasPermission && position.problem == null)) {
                TextButton(onClick = position.request, contentPadding = PaddingValues(horizontal = 4.dp)) {
                    Icon(Icons.Rounded.MyLocation, contentDescription = null,
                        modifier = Modifier.size(18.dp), tint = Somba.green)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        if (!position.hasPermission) "Afficher ma position sur la carte" else position.problem ?: "",
                        color = Somba.green,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
            // Both this button and the one in the dialog run the same route lambda.
            YellowButton(
                if (toClient) "Itinéraire vers le client" else "Itinéraire magasin puis client",
                onClick = { launchRoute() }, modifier = Modifier.fillMaxWidth(),
                icon = ComposableSingletonsDriverOrderDetailScreen.directionsIconContent,
            )
        }
    }

    // The dialog reuses the same pins and fallback centre as the preview, so both maps show the
    // same points.
    if (mapOpen) {
        val who = if (toClient) order.customerName else order.storeName
        FullMapDialog(
            title = order.displayNumber,
            subtitle = (if (toClient) "Livrer " else "Récupérer chez ") + who,
            pins = pins,
            onClose = { mapOpen = false },
            fallbackCenter = SombaConfig.cityCenter(order.cityId),
        ) {
            Text(clientAddress, color = Somba.ink, style = MaterialTheme.typography.bodyMedium)
            Text("Repère : ${order.landmark}", color = Somba.muted, style = MaterialTheme.typography.bodySmall)
            YellowButton(
                "Itinéraire",
                onClick = { launchRoute() }, modifier = Modifier.fillMaxWidth(),
                icon = ComposableSingletonsDriverOrderDetailScreen.directionsIconAltContent,
            )
        }
    }
}

/**
 * Opens the road route in Google Maps: straight to the client once the order is picked up,
 * otherwise through the store first. A Toast says when Maps could not open it.
 */
private fun launchRoute(toClient: Boolean, context: Context, order: Order, clientAddress: String, storeAddress: String) {
    // Both calls pass the customer pin, which may be null, along with the address text; before
    // pickup the store point and address are passed too, so the route goes through the store.
    val opened = if (toClient) {
        openDirections(context, order.deliveryPoint, clientAddress)
    } else {
        openDirections(context, order.deliveryPoint, clientAddress, order.storePoint, storeAddress)
    }
    // openDirections reports success as a Boolean; only a false result shows the long Toast.
    if (!opened) {
        Toast.makeText(
            context,
            "Google Maps n'a pas pu ouvrir la navigation. Installez Google Maps ou vérifiez les autorisations.",
            Toast.LENGTH_LONG
        ).show()
    }
}

/**
 * Shows what the driver earns and what to collect: an earnings strip, then either the cash to
 * collect or the already-paid notice.
 */
@Composable
private fun MoneyBlock(order: Order) {
    // Gain du livreur, masqué si la course est annulée.
    val earning = order.driverEarning?.takeIf { !order.isCancelled }
    if (earning != null) {
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Somba.greenDark)
            .padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (order.status == "Livrée") "Votre gain sur cette course" else "Votre gain une fois livrée",
                    style = MaterialTheme.typography.labelMedium, color = Somba.yellow,
                )
                // Détail de la part livreur.
                val rate = order.driverShare
                val detail = buildString {
                    append("Livraison ${fc(rate ?: 0)}")
                    // The driver's percentage is what remains after the platform cut. Example:
                    // platformPct 20 gives " (80 %)"; a null percentage adds nothing.
                    order.platformPct?.let { append(" (${100 - it} %)") }
                    if (order.tip > 0) append(" + pourboire ${fc(order.tip)}")
                }
                Text(detail, style = MaterialTheme.typography.bodySmall, color = Color.White.copy(0.8f))
            }
            // The earning is converted with toInt before formatting, matching the whole amounts
            // used elsewhere in this block.
            Text(fc(earning.toInt()), fontSize = 22.sp, fontWeight = FontWeight.Black, color = Color.White)
        }
    }
    // Cash orders show the full total to collect; any other payment shows that nothing is to be
    // collected.
    if (order.isCash) {
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Somba.yellow).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Payments, null, tint = Somba.onYellow)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // Switches the wording when the recipient, not the buyer, pays in cash.
                Text(if (order.recipientPays) "Cash payé par le destinataire" else "Cash à la livraison",
                    style = MaterialTheme.typography.labelMedium, color = Somba.onYellow)
                Text(
                    if (order.tip > 0) "À encaisser, dont ${fc(order.tip)} de pourboire pour vous" else "À encaisser",
                    style = MaterialTheme.typography.bodySmall, color = Somba.onYellow.copy(0.8f),
                )
            }
            // The amount to collect is the order total; the line above says it includes the tip.
            Text(fc(order.total), fontSize = 22.sp, fontWeight = FontWeight.Black, color = Somba.onYellow)
        }
        // Rendu de monnaie.
        CashChangeBlock(order)
    } else {
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Somba.greenSoft).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Verified, null, tint = Somba.green)
            Spacer(Modifier.width(10.dp))
            // The payer's name appears only for gift orders where it is not blank; otherwise the
            // generic "already paid" label is used.
            val label = if (order.forOther && order.payerName.isNotBlank()) {
                "Payé par ${order.payerName} · ${order.paymentMethod}"
            } else "Déjà payé · ${order.paymentMethod}"
            Text(label, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, color = Somba.green)
            Text("Rien à encaisser", color = Somba.green, style = MaterialTheme.typography.labelSmall)
        }
        // Pourboire encaissé en ligne : 100 % pour le livreur.
        if (order.tip > 0) {
            Text(
                "Pourboire : ${fc(order.tip)} (100 % pour vous)",
                Modifier.clip(RoundedCornerShape(50)).background(Somba.yellowSoft)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                style = MaterialTheme.typography.labelLarge, color = Somba.onYellow, fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun BlockedBlock(supportPhone: String) {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFFDECEA))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.error)
            Spacer(Modifier.width(8.dp))
            Text("Livraison bloquée", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleSmall)
        }
        // The attempt count in this message is fixed text and is not read from
        // SombaConfig.MAX_CODE_ATTEMPTS.
        Text(
            "3 codes incorrects. Ne remettez pas la commande : contactez le service client, qui vérifiera avec le client et débloquera le code.",
            color = Somba.ink,
            style = MaterialTheme.typography.bodyMedium
        )
        // Dials the support phone chosen in DriverOrderDetailScreen, which falls back to the
        // built-in number.
        FilledTonalButton(
            onClick = { dial(context, supportPhone) },
            colors = ButtonDefaults.filledTonalButtonColors(containerColor = Somba.green, contentColor = Color.White),
            content = ComposableSingletonsDriverOrderDetailScreen.supportButton
        )
    }
}

/**
 * Four single-digit boxes feeding one code string, with a submit button that sends the code
 * through onDeliver and shows failures inline.
 */
@Composable
private fun DeliveryCodeEntry(order: Order, onDeliver: suspend (String) -> Result<Order>) {
    // The code and the error are keyed by order.id so they reset for another order; working is not
    // keyed and keeps its value.
    var code by remember(order.id) { mutableStateOf("") }
    var error by remember(order.id) { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = remember { FocusRequester() }
    // Refuses codes shorter than 4 characters and any submit while a previous one is still
    // running, so Done on the keyboard can't send twice.
    val submit: () -> Unit = submit@{
        if (code.length < 4 || working) return@submit
        // The keyboard is hidden and the old error cleared before the request starts, so the
        // spinner and the result are not hidden behind the keyboard.
        keyboard?.hide(); working = true; error = null
        // The coroutine belongs to this composable's scope and is cancelled if the entry leaves
        // the composition.
        scope.launch {
            // On success only a haptic is played and the typed code is kept; on failure the boxes
            // are cleared and the exception message, or "Erreur", is shown.
            onDeliver(code)
                .onSuccess { haptics.performHapticFeedback(HapticFeedbackType.Confirm) }
                .onFailure {
                    haptics.performHapticFeedback(HapticFeedbackType.Reject)
                    code = ""; error = it.message ?: "Erreur"
                }
            // Reset after either outcome so the button works again after a rejected code.
            working = false
        }
    }
    // Example: if the maximum were 3 and codeAttempts were 2, this gives 1; coerceAtLeast keeps it
    // at 0 when more attempts than the maximum are recorded.
    val attemptsLeft = (SombaConfig.MAX_CODE_ATTEMPTS - order.codeAttempts).coerceAtLeast(0)
    Card(shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(modifier = Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("Code de livraison", style = MaterialTheme.typography.titleMedium, color = Somba.ink)
            Text(
                "Le client vous communique son code à 4 chiffres. Saisissez-le pour confirmer la remise.",
                style = MaterialTheme.typography.bodyMedium, color = Somba.muted
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // All four boxes read and write the same code string; box i shows character i, or
                // nothing if the code is shorter.
                repeat(4) { index ->
                    OutlinedTextField(
                        value = code.getOrNull(index)?.toString().orEmpty(),
                        onValueChange = { value ->
                            val digit = value.filter(Char::isDigit).takeLast(1)
                            val next = (code.take(index) + digit).take(4)
                            if (digit.isNotEmpty() || value.isEmpty()) { code = next; error = null }
                        },
                        modifier = Modifier.weight(1f).then(if (index == 0) Modifier.focusRequester(focus) else Modifier),
                        singleLine = true,
                        enabled = attemptsLeft > 0,
                        textStyle = MaterialTheme.typography.titleLarge.copy(
                            textAlign = TextAlign.Center,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                        ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.NumberPassword,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(onDone = { submit() })
                    )
                }
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // The countdown warning appears only with 1 or 2 attempts left; at 0 the disabled
            // boxes and button take its place.
            if (attemptsLeft in 1..2) Text(
                "Plus que $attemptsLeft essai${if (attemptsLeft > 1) "s" else ""} avant blocage.",
                color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall
            )
            // Enabled only with exactly 4 digits and at least one attempt left; the working flag
            // drives the button's busy state.
            SButton(working, "Valider la livraison", Icons.Rounded.CheckCircle, work = true, enabled = code.length == 4 && attemptsLeft > 0) { submit() }
        }
    }
}

// Reads and toggles whether the driver order's item list is expanded.
private fun itemsExpanded(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the saved expanded flag; the toggle button and AnimatedVisibility both read it back
 * through itemsExpanded.
 */
private fun setItemsExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Dials the customer's number stored on the order.
 */
private fun dialDriver(ctx: Context, order: Order) = dial(ctx, order.phone)
/**
 * Opens WhatsApp to the customer with a message built from the order by driverWhatsAppText.
 */
private fun whatsAppDriver(ctx: Context, order: Order) = openWhatsApp(ctx, order.phone, driverWhatsAppText(order))

/**
 * Declared on RowScope because it is the content of the items TextButton. It shows the item count
 * only while the list is collapsed, and the arrow follows the same flag.
 */
@Composable
private fun RowScope.DriverOrderTextButtonContent(order: Order, expandedState: MutableState<Boolean>) {
    Text(if (itemsExpanded(expandedState)) "Masquer les articles" else "Voir les articles (${order.itemCount})", color = Somba.green)
    Icon(if (itemsExpanded(expandedState)) Icons.Rounded.KeyboardArrowUp else Icons.Rounded.KeyboardArrowDown, null, tint = Somba.green)
}
