/*
 * Lets a signed-in customer ask nearby pharmacies whether they have a medicine, then follow and
 * act on their replies. AvailScreen fetches the request the server still has open and shows it
 * when nothing is open locally. While that request's status is "open", it reloads it every ten
 * seconds. Without a request, or while asking is set, it shows AvailForm instead. Replies are
 * listed nearest first, and three small function classes act on them: ReplyPhotoSelect stores
 * prescription photos per reply id, ReplyCheckoutAction moves a reply into the cart after an
 * optional replace-cart confirmation, and ReplyAddAction sends a refusal. The error slot, the
 * photo map and busyReply live once in AvailScreen and are shared by the form and every reply row.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AvailReply
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AvailRequest
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.RxPhoto
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.FormError
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.QuantityStepper
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.RxPhotoThumbs
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.StatusPill
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.YellowButton
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.rememberPhotoUri
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.sombaFieldColors
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * « Vérifier la disponibilité » : le client demande un médicament aux pharmacies
 * de sa ville, voit leurs réponses de la plus proche à la plus éloignée et
 * commande auprès de l'une d'elles.
 */
@Composable
fun AvailScreen(vm: AppViewModel, onBack: () -> Unit, onCheckout: () -> Unit) {
    // One scope serves the whole screen, so calls launched from the form or the rows are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // A single error slot shared by sending, photo upload in the form, cancellation and refusal.
    // Each of these clears it before starting.
    val error = remember { mutableStateOf<String?>(null) }
    // Prescription photos chosen per reply, and the reply whose refusal is being sent.
    val rxPhotos = remember { mutableStateOf<Map<Long, List<RxPhoto>>>(emptyMap()) }
    val busyReply = remember { mutableStateOf<Long?>(null) }
    // True while the customer fills a new request over a closed one.
    var asking by remember { mutableStateOf(false) }
    // Runs once each time the screen enters composition.
    LaunchedEffect(Unit) { vm.refreshAvailCurrent() }
    // The request still open on the server is shown when the screen has none of its own.
    LaunchedEffect(vm.availCurrent) { if (vm.availOpen == null) vm.availCurrent?.let { vm.showAvail(it) } }
    // Setting asking hides the current request, which sends the screen to the form even though
    // availOpen is still set.
    val request = vm.availOpen?.takeIf { !asking }
    // False for cancelled, expired or any other status, and for no request. That stops polling and
    // hides the order and refuse actions.
    val open = request?.status == "open"
    // Replies arrive while the request is open: it is reloaded every 10 seconds.
    LaunchedEffect(request?.id, open) {
        while (open) {
            delay(10_000)
            vm.reloadAvail()
        }
    }

    Scaffold(
        containerColor = Somba.canvas,
        topBar = {
            TopAppBar(
                title = ComposableSingletonsAvailScreen.verifyAvailabilityText,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsAvailScreen.backIcon) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Somba.canvas,
                    titleContentColor = Somba.green,
                    navigationIconContentColor = Somba.green,
                ),
            )
        },
    ) { padding ->
        when {
            // Signed-out users see only this message, whatever request is held.
            !vm.isSignedIn -> Text(
                "Connectez-vous dans l'onglet Compte pour demander un médicament aux pharmacies.",
                Modifier.padding(padding).padding(24.dp),
                color = Somba.ink,
                style = MaterialTheme.typography.bodyLarge,
            )
            // onSent clears asking, so after a successful send the screen goes back to showing
            // availOpen.
            request == null -> AvailForm(vm, padding, scope, error) { asking = false }
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp, padding.calculateTopPadding() + 4.dp, 16.dp, 32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    Column {
                        Text(request.label, color = Somba.ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                        Text(
                            "Quantité : ${request.quantity} · ${request.answered} réponse(s) sur ${request.replies.size}",
                            color = Somba.muted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // Only cancelled and expired requests, and open ones with zero answers, get a
                // notice; any other status adds nothing.
                when (request.status) {
                    "cancelled" -> item(content = ComposableSingletonsAvailScreen.cancelledNoticeItem)
                    "expired" -> item(content = ComposableSingletonsAvailScreen.expiredNoticeItem)
                    "open" -> if (request.answered == 0) item(content = ComposableSingletonsAvailScreen.noPharmacyNoticeItem)
                }
                error.value?.let { message -> item { FormError(message) } }
                if (request.replies.isNotEmpty()) item(content = ComposableSingletonsAvailScreen.pharmacySortLabelItem)
                // Replies without a distance sort as Int.MAX_VALUE and go last. sortedBy is
                // stable, so equal distances keep the server's order. For example, distances 1200,
                // null and 300 come out as 300, 1200, null.
                val replies = request.replies.sortedBy { it.distanceM ?: Int.MAX_VALUE }
                // Items are keyed by reply id, so remembered per-row state such as confirmCart
                // follows its reply when a reload changes the order.
                items(replies.size, key = ItemKeyAt({ (it as AvailReply).id }, replies), contentType = ItemContentTypeAt(NullItemKey, replies)) { index ->
                    val confirmCart = remember { mutableStateOf(false) }
                    // AvailReplyItem returns row content that is invoked here with the item scope
                    // and index. It receives the shared photo map, busyReply and error holders.
                    AvailReplyItem(replies, request, open, vm, onCheckout, scope, rxPhotos, busyReply, confirmCart, error)(this, index)
                    // confirmCart is set only by ReplyCheckoutAction, when the cart already holds
                    // something. The confirm button runs a new ReplyCheckoutAction for the same
                    // reply, which now finds the flag set and goes ahead.
                    if (confirmCart.value) {
                        AlertDialog(
                            onDismissRequest = { confirmCart.value = false },
                            title = ComposableSingletonsAvailScreen.replaceCartTitle,
                            text = { Text("Votre panier actuel sera remplacé par ce médicament.") },
                            confirmButton = {
                                TextButton(
                                    onClick = ReplyCheckoutAction(vm, request, rxPhotos, replies[index], confirmCart, onCheckout),
                                    content = ComposableSingletonsAvailScreen.replaceButtonLabel,
                                )
                            },
                            dismissButton = {
                                TextButton(onClick = { confirmCart.value = false }, content = ComposableSingletonsAvailScreen.cancelButtonLabel)
                            },
                        )
                    }
                }
                item {
                    // An open request can be cancelled. A closed one offers a new request, which
                    // sets asking to bring back the form.
                    if (open) {
                        TextButton(
                            onClick = {
                                error.value = null
                                scope.launch { vm.cancelAvail().onFailure { error.value = it.message } }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            content = ComposableSingletonsAvailScreen.cancelRequestButtonLabel,
                        )
                    } else {
                        OutlinedButton(onClick = { asking = true }, modifier = Modifier.fillMaxWidth()) {
                            Text("Nouvelle demande", color = Somba.greenDark)
                        }
                    }
                }
            }
        }
    }
}

/** Formulaire de la demande : nom, dosage, quantité et une photo facultative. */
@Composable
private fun AvailForm(
    vm: AppViewModel,
    padding: PaddingValues,
    scope: CoroutineScope,
    error: MutableState<String?>,
    onSent: () -> Unit,
) {
    val context = LocalContext.current
    // Form fields use plain remember, so leaving the screen or recreating the activity clears
    // them.
    var name by remember { mutableStateOf("") }
    var dosage by remember { mutableStateOf("") }
    var quantity by remember { mutableIntStateOf(1) }
    var photo by remember { mutableStateOf<RxPhoto?>(null) }
    val uploading = remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    // uploading is set before the launch, so both photo buttons and the send button disable at
    // once. uploadRxPhotoAndAdd receives the uploading holder and the error slot.
    fun add(uri: Uri) {
        uploading.value = true
        error.value = null
        scope.launch {
            // The current photo goes in as a list of zero or one item, and only the last element
            // of the list handed back is kept, so the form holds at most one photo.
            uploadRxPhotoAndAdd(vm, context, uri, { photo = it.lastOrNull() }, listOfNotNull(photo), error, uploading)
        }
    }
    val takePhoto = rememberPhotoUri { add(it) }
    val pickGallery = rememberPhotoUri(true) { add(it) }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, padding.calculateTopPadding() + 4.dp, 16.dp, 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text(
                "Les pharmacies proches vous disent si elles ont votre médicament, et à quel prix.",
                color = Somba.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        item {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                label = ComposableSingletonsAvailScreen.medicineNameLabel,
                placeholder = ComposableSingletonsAvailScreen.medicineNamePlaceholder,
                singleLine = true,
                colors = sombaFieldColors(),
            )
        }
        item {
            OutlinedTextField(
                value = dosage,
                onValueChange = { dosage = it.take(40) },
                modifier = Modifier.fillMaxWidth(),
                label = ComposableSingletonsAvailScreen.dosageLabel,
                placeholder = ComposableSingletonsAvailScreen.dosagePlaceholder,
                singleLine = true,
                colors = sombaFieldColors(),
            )
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Quantité", Modifier.weight(1f), color = Somba.ink, style = MaterialTheme.typography.titleSmall)
                // The new value is clamped to at least 1, so a request is never sent with quantity
                // zero. A blank name gives "médicament" as the stepper's second argument.
                QuantityStepper(quantity, name.ifBlank { "médicament" }, { quantity = it.coerceAtLeast(1) })
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Photo de la boîte ou de l'ordonnance (facultatif)", color = Somba.ink, style = MaterialTheme.typography.titleSmall)
                // Deleting only clears the local choice, so no photo id is sent.
                photo?.let { RxPhotoThumbs(listOf(it), "Photo du médicament", onDelete = { photo = null }) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = takePhoto, enabled = !uploading.value, content = ComposableSingletonsAvailScreen.photoButtonContent)
                    OutlinedButton(onClick = pickGallery, enabled = !uploading.value, content = ComposableSingletonsAvailScreen.galleryOutlinedButtonContent)
                }
            }
        }
        item(content = ComposableSingletonsAvailScreen.privacyNoteItem)
        error.value?.let { message -> item { FormError(message) } }
        item {
            YellowButton(
                if (sending) "Envoi…" else "Demander aux pharmacies",
                {
                    // sending swaps the button label and disables it until the call ends.
                    sending = true
                    error.value = null
                    scope.launch {
                        // The photo id is sent as null when there is no photo. onSent runs only on
                        // success; a failure keeps the form and its values and shows the message.
                        vm.createAvail(name, dosage, quantity, photo?.id)
                            .onSuccess { onSent() }
                            .onFailure { error.value = it.message }
                        // Reset after either outcome, so a failed send can be retried.
                        sending = false
                    }
                },
                Modifier.fillMaxWidth(),
                name.isNotBlank() && !sending && !uploading.value,
            )
        }
    }
}

/** Un encadré d'information : un emoji et un texte sur un fond teinté. */
@Composable
internal fun Notice(emoji: String, text: String, background: Color, color: Color) {
    Surface(shape = RoundedCornerShape(14.dp), color = background) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(emoji, fontSize = 20.sp)
            Spacer(Modifier.width(10.dp))
            Text(text, color = color, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** La réponse d'une pharmacie : état, prix, ordonnance demandée, commander ou refuser. */
@Composable
internal fun ReplyCard(
    reply: AvailReply,
    quantity: Int,
    open: Boolean,
    needsRx: Boolean,
    rxPhotos: List<RxPhoto>,
    onPhotos: (List<RxPhoto>) -> Unit,
    vm: AppViewModel,
    busy: Boolean,
    onOrder: () -> Unit,
    onRefuse: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Upload state and its error are local to each card, so an upload in one card doesn't disable
    // another card's buttons.
    val uploading = remember { mutableStateOf(false) }
    val uploadError = remember { mutableStateOf<String?>(null) }
    // The card stores no photos itself. The upload receives the card's current list and reports
    // the updated one through onPhotos.
    fun add(uri: Uri) {
        uploading.value = true
        uploadError.value = null
        scope.launch { uploadRxPhotoAndAdd(vm, context, uri, onPhotos, rxPhotos, uploadError, uploading) }
    }
    val takePhoto = rememberPhotoUri { add(it) }
    val pickGallery = rememberPhotoUri(true) { add(it) }
    // refused is checked first, so a refused equivalent shows as refused whatever its status. An
    // unknown or missing status falls through to pending.
    val (label, color) = when {
        reply.refused -> "Refusé" to Somba.muted
        reply.status == "available" -> "Disponible" to Somba.green
        reply.status == "equivalent" -> "Équivalent" to Somba.onYellow
        reply.status == "unavailable" -> "Indisponible" to Somba.red
        else -> "En attente" to Somba.muted
    }

    Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(reply.storeName, color = Somba.ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    if (reply.distanceLabel.isNotBlank()) {
                        Text(reply.distanceLabel, color = Somba.muted, style = MaterialTheme.typography.bodySmall)
                    }
                }
                StatusPill(label, color)
            }
            if (reply.status == "equivalent") {
                Text("Proposé à la place : ${reply.equivalentName}", color = Somba.ink, style = MaterialTheme.typography.bodyMedium)
            }
            // Shown only when a price exists. For example, with quantity 3 and price 1500 the line
            // reads 3 × fc(1500) = fc(4500).
            reply.price?.let { price ->
                Text(
                    "$quantity × ${fc(price)} = ${fc(price * quantity)}",
                    color = Somba.greenDark,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // Ordering and refusing are offered only while the request is open and the reply
            // allows an order.
            if (open && reply.canOrder) {
                if (needsRx) {
                    Text("Cette pharmacie demande l'ordonnance.", color = Somba.ink, style = MaterialTheme.typography.bodySmall)
                    // Deleting passes on the list minus that photo, which drops its first equal
                    // entry.
                    if (rxPhotos.isNotEmpty()) RxPhotoThumbs(rxPhotos, "Ordonnance", onDelete = { p -> onPhotos(rxPhotos - p) })
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = takePhoto, enabled = !uploading.value, content = ComposableSingletonsAvailScreen.prescriptionButtonContent)
                        OutlinedButton(onClick = pickGallery, enabled = !uploading.value, content = ComposableSingletonsAvailScreen.galleryPrescriptionButtonContent)
                    }
                    uploadError.value?.let { FormError(it) }
                }
                YellowButton(
                    "Commander",
                    onOrder,
                    Modifier.fillMaxWidth(),
                    !busy && !uploading.value && (!needsRx || rxPhotos.isNotEmpty()),
                )
                // Refusal exists only for an equivalent offer, and it is disabled by the same busy
                // flag as the order button.
                if (reply.status == "equivalent") {
                    TextButton(
                        onClick = onRefuse,
                        enabled = !busy,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        content = ComposableSingletonsAvailScreen.refuseButtonLabel,
                    )
                }
            }
        }
    }
}

/** Garde les photos d'ordonnance jointes à une réponse. */
internal class ReplyPhotoSelect(
    private val reply: AvailReply,
    private val rxPhotos: MutableState<Map<Long, List<RxPhoto>>>,
) : (List<RxPhoto>) -> Unit {
    /**
     * Builds a new map with only this reply's list replaced, so the state holder gets a new value
     * and other replies keep their photos. An empty list stays stored as an empty entry.
     */
    override fun invoke(photos: List<RxPhoto>) {
        rxPhotos.value = rxPhotos.value + (reply.id to photos)
    }
}

/**
 * Commande une réponse : le panier prend la ligne de la pharmacie et ses photos
 * d'ordonnance, puis le paiement s'ouvre. Un panier qui contient déjà autre
 * chose n'est remplacé qu'après confirmation ([confirmCart]).
 */
internal class ReplyCheckoutAction(
    private val vm: AppViewModel,
    private val request: AvailRequest,
    private val rxPhotos: MutableState<Map<Long, List<RxPhoto>>>,
    private val reply: AvailReply,
    private val confirmCart: MutableState<Boolean>,
    private val onCheckout: () -> Unit,
) : () -> Unit {
    /**
     * Works in two passes when the cart is not empty: the first call only raises the dialog, and
     * the second, from its confirm button, finds confirmCart set and orders. With an empty cart it
     * orders on the first call.
     */
    override fun invoke() {
        if (!vm.cart.isEmpty && !confirmCart.value) {
            confirmCart.value = true
            return
        }
        // Cleared before ordering so that the dialog closes.
        confirmCart.value = false
        // Only the photo ids chosen for this reply are sent; a reply with no chosen photos sends
        // an empty list.
        vm.orderFromAvail(request, reply, rxPhotos.value[reply.id].orEmpty().map { it.id })
        // Checkout opens right after orderFromAvail returns, within the same call.
        onCheckout()
    }
}

/** Refuse l'équivalent proposé par une pharmacie. */
internal class ReplyAddAction(
    private val vm: AppViewModel,
    private val error: MutableState<String?>,
    private val busyReply: MutableState<Long?>,
    private val coroutineScope: CoroutineScope,
    private val reply: AvailReply,
) : () -> Unit {
    /**
     * busyReply marks this reply before the launch and is cleared after refuseEquivalent finishes,
     * whether it succeeded or failed.
     */
    override fun invoke() {
        busyReply.value = reply.id
        error.value = null
        coroutineScope.launch {
            // A failed refusal leaves the reply as it was and shows the exception message in the
            // shared error slot.
            vm.refuseEquivalent(reply).onFailure { error.value = it.message }
            busyReply.value = null
        }
    }
}
