/*
 * Renders the store's view of an order's prescription and the two actions it can lead to: building
 * a priced quote in a bottom sheet, or refusing the prescription in a dialog. StoreRxSection shows
 * the photos, the client's comment, any existing quote and the status of the original copy. It
 * holds two flags that decide whether QuoteEditorSheet or RejectRxDialog is composed. Each of
 * those keeps its own form state in remember, so closing and reopening one starts with a blank
 * form. Both submit by setting a sending flag, clearing the error and launching a coroutine that
 * calls sendQuoteEditor or rejectRxSend with the MutableState holders, so the call can read and
 * write them.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Prescription
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.QuoteCard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.RxPhotoThumbs
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.YellowButton
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.sombaFieldColors
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

import kotlinx.coroutines.launch

/**
 * Shows one order's prescription card. order supplies the number and the workflow flags, rx
 * supplies the photos, comment, quote and original-copy status, and vm is only handed on to the
 * sheet and the dialog.
 */
@Composable
fun StoreRxSection(order: Order, rx: Prescription, vm: StoreSpaceViewModel) {
    // Set by the buttons at the bottom of the card and cleared by the onDismiss callbacks passed
    // to the sheet and the dialog; while a flag is true, its overlay is composed.
    var showQuoteEditor by remember { mutableStateOf(false) }
    var showRejectDialog by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Somba.greenSoft)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Lock, contentDescription = null, tint = Somba.greenDark, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text(
                "Ordonnance · ${rx.statusLabel}",
                fontWeight = FontWeight.Bold,
                color = Somba.greenDark,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // Prescription photos take priority: the purged notice shows only when the photo list is
        // empty and rx.purged is set. If neither holds, nothing is drawn here.
        if (rx.photos.isNotEmpty()) {
            RxPhotoThumbs(
                photos = rx.photos,
                caption = "Ordonnance ${order.displayNumber}",
                size = 92,
            )
            Text("Touchez une photo pour l'agrandir.", color = Somba.muted, style = MaterialTheme.typography.labelSmall)
        } else if (rx.purged) {
            Text("Photos supprimées (plus de 12 mois).", color = Somba.muted, style = MaterialTheme.typography.bodySmall)
        }
        // Blank or whitespace-only comments are skipped, so an empty pair of quotation marks is
        // never shown.
        if (rx.comment.isNotBlank()) {
            Text("Client : « ${rx.comment} »", color = Somba.ink, style = MaterialTheme.typography.bodyMedium)
        }

        // Drawn only when a quote exists; the white inner box sets it apart from the green card.
        rx.quote?.let { quote ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .padding(12.dp),
            ) {
                QuoteCard(quote)
            }
        }

        // gottenText reports how many photos of the original have been received, with French
        // plural agreement: 0 gives an empty suffix, 1 gives " (1 photo reçue)" and 3 gives " (3
        // photos reçues)".
        if (rx.needOriginal) {
            val gottenText = if (rx.originalCount > 0) {
                val plural = if (rx.originalCount > 1) "s" else ""
                " (${rx.originalCount} photo$plural reçue$plural)"
            } else ""
            Text(
                "Original à récupérer : le livreur le photographie chez le client.$gottenText",
                color = Somba.greenDark,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Does not depend on needOriginal: any received original photos are shown even when that
        // flag is false.
        if (rx.originalPhotos.isNotEmpty()) {
            RxPhotoThumbs(
                photos = rx.originalPhotos,
                caption = "Ordonnance originale",
                size = 64,
            )
        }

        // awaitingQuote is checked first, so if both flags were true the action buttons would win.
        // When neither is true, the card ends without any action or status line.
        if (order.awaitingQuote) {
            YellowButton("Préparer le devis", { showQuoteEditor = true }, Modifier.fillMaxWidth())
            TextButton(onClick = { showRejectDialog = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Refuser l'ordonnance (illisible, etc.)", color = Somba.muted)
            }
        } else if (order.quoteReady) {
            Text(
                "Devis envoyé. Attendez la réponse du client avant de préparer.",
                color = Somba.greenDark,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }

    // The overlays sit after the Column, outside the card. When a flag goes false, its overlay
    // leaves composition and its remembered form state is discarded.
    if (showQuoteEditor) {
        QuoteEditorSheet(order, vm) { showQuoteEditor = false }
    }
    if (showRejectDialog) {
        RejectRxDialog(order, vm) { showRejectDialog = false }
    }
}

/**
 * Form for pricing a prescription. Catalog search or manual entry builds the line list, and the
 * form adds a list of unavailable items, a note and the ask-original flag; all of it is remembered
 * here and lost when the sheet closes.
 */
@Composable
private fun QuoteEditorSheet(order: Order, model: StoreSpaceViewModel, onDismiss: () -> Unit) {
    // Keyed on Unit, so products are requested once each time the sheet enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { model.loadProducts() }
    val scope = rememberCoroutineScope()
    val lines = remember { mutableStateListOf<EditLine>() }
    val unavailable = remember { mutableStateListOf<String>() }
    var customUnavailable by remember { mutableStateOf("") }
    // note, askOriginal, sending and error keep their MutableState holders as well as delegated
    // vars, because the holders are passed to sendQuoteEditor, which can then read current values
    // and write results back.
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    // Defaults to checked, so sending without touching the box asks for the original.
    val askOriginalState = remember { mutableStateOf(true) }
    var askOriginal by askOriginalState
    var search by remember { mutableStateOf("") }
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // Until the catalog is Loadable.Ready the list is empty, so searching gives no suggestions
    // rather than failing.
    val products = (model.products as? Loadable.Ready)?.data ?: emptyList()
    // Recomputed only when search or products change. The query is trimmed and lowercased and
    // needs at least 2 characters. It matches anywhere in "name format", so "mol 5" matches
    // Paracetamol with format 500mg because the combined text is "paracetamol 500mg". At most 6
    // results are kept.
    val suggestions = remember(search, products) {
        val q = search.trim().lowercase()
        if (q.length < 2) emptyList() else products.filter {
            "${it.name} ${it.format}".lowercase().contains(q)
        }.take(6)
    }
    // A null priceInt or qtyInt counts as 0, so the total updates while the user types. For
    // example, price 1500 with qty 2 adds 3000, while a line with an empty qty adds nothing.
    val subtotal = lines.sumOf { (it.priceInt ?: 0) * (it.qtyInt ?: 0) }
    // Sending needs 1 to 30 lines, every line passing its own valid check, and no request in
    // flight; the unavailable list and the note do not affect it.
    val canSend = lines.isNotEmpty() && lines.size <= 30 &&
        lines.all { it.valid } && !sending

    // skipPartiallyExpanded opens the sheet fully. Dismissing it by swipe or by tapping the scrim
    // calls onDismiss, which clears the parent's flag.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = Somba.canvas) {
        // The whole form scrolls and takes IME padding, so the lower fields and the send button
        // can be reached with the keyboard open.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 20.dp)
                .padding(bottom = 20.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Devis ${order.displayNumber}", fontWeight = FontWeight.Bold, color = Somba.ink, style = MaterialTheme.typography.titleLarge)

            // Reads the photos from order.prescription rather than from rx, and shows nothing when
            // that is null or has no photos.
            order.prescription?.photos?.takeIf { it.isNotEmpty() }?.let { photos ->
                RxPhotoThumbs(photos = photos, caption = "Ordonnance", size = 72)
            }

            Text("Médicaments", color = Somba.greenDark, style = MaterialTheme.typography.titleSmall)
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                placeholder = { Text("Ajouter un produit du catalogue") },
                leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                colors = sombaFieldColors(),
                shape = RoundedCornerShape(14.dp),
            )
            // Tapping a suggestion appends a new line rather than merging with an existing one, so
            // the same product can appear twice. The line's name joins the non-blank name and
            // format, its quantity starts at 1, and it keeps the product id.
            suggestions.forEach { product ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White)
                        .clickable {
                            lines.add(
                                EditLine(
                                    listOf(product.name, product.format).filter { it.isNotBlank() }.joinToString(" "),
                                    product.price.toString(),
                                    "1",
                                    product.id,
                                ),
                            )
                            // Clearing the query empties the suggestions, since fewer than 2
                            // characters gives none.
                            search = ""
                        }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(product.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                        // The subtitle joins only the parts that apply: a non-blank format, a
                        // prescription product and an out-of-stock product give "500mg · sur
                        // ordonnance · rupture". Out-of-stock products can still be added.
                        Text(
                            listOfNotNull(
                                product.format.takeIf { it.isNotBlank() },
                                if (product.prescription) "sur ordonnance" else null,
                                if (!product.inStock) "rupture" else null,
                            ).joinToString(" · "),
                            color = Somba.muted, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text(fc(product.price), color = Somba.green, style = MaterialTheme.typography.bodyMedium)
                    Icon(Icons.Rounded.Add, contentDescription = "Ajouter", tint = Somba.green)
                }
            }

            // Each field writes straight back into its EditLine. The close button removes the line
            // at the index captured in this pass.
            lines.forEachIndexed { index, line ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White)
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Names are cut at 80 characters as they are typed.
                        OutlinedTextField(
                            value = line.name,
                            onValueChange = { line.name = it.take(80) },
                            label = { Text("Nom du médicament") },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                            colors = sombaFieldColors(),
                        )
                        IconButton(onClick = { lines.removeAt(index) }) {
                            Icon(Icons.Rounded.Close, contentDescription = "Retirer", tint = Somba.muted)
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Non-digits are dropped and input is capped at 8 digits, so a pasted "1
                        // 500 FC" becomes "1500"; the price can never be negative or decimal.
                        OutlinedTextField(
                            value = line.price,
                            onValueChange = { line.price = it.filter(Char::isDigit).take(8) },
                            label = { Text("Prix FC") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                            modifier = Modifier.weight(1.4f),
                            colors = sombaFieldColors(),
                        )
                        // Capped at 2 digits, so the quantity tops out at 99. "0" is still
                        // accepted here and left to the line's valid check.
                        OutlinedTextField(
                            value = line.qty,
                            onValueChange = { line.qty = it.filter(Char::isDigit).take(2) },
                            label = { Text("Qté") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                            modifier = Modifier.weight(0.8f),
                            colors = sombaFieldColors(),
                        )
                    }
                    // The hint states the rules as the user sees them; the check itself is
                    // EditLine.valid, and any invalid line also keeps canSend false.
                    if (!line.valid) {
                        Text(
                            "Nom, prix (50 FC minimum) et quantité (1 à 99) requis.",
                            color = Somba.muted, style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // Manual lines start with an empty name and price, quantity 1 and a null product id,
            // so they are not tied to a catalog product.
            OutlinedButton(
                onClick = { lines.add(EditLine("", "", "1", null)) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Rounded.Add, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("Ajouter une ligne manuelle")
            }

            HorizontalDivider(color = Somba.line)
            Text("Indisponibles", color = Somba.greenDark, style = MaterialTheme.typography.titleSmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Entries are cut at 80 characters, the same limit as line names.
                OutlinedTextField(
                    value = customUnavailable,
                    onValueChange = { customUnavailable = it.take(80) },
                    placeholder = { Text("Médicament indisponible") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    colors = sombaFieldColors(),
                )
                // Blank entries are ignored, and the list stops at 20. Once 20 items exist, taps
                // do nothing and the text stays in the field; otherwise the entry is trimmed,
                // added and the field is cleared. Duplicates are allowed.
                IconButton(onClick = {
                    if (customUnavailable.isNotBlank() && unavailable.size < 20) {
                        unavailable.add(customUnavailable.trim())
                        customUnavailable = ""
                    }
                }) { Icon(Icons.Rounded.Add, contentDescription = "Ajouter", tint = Somba.green) }
            }
            if (unavailable.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping a chip removes the first entry equal to its text, so when an item
                    // appears twice, either chip removes one copy.
                    unavailable.toList().forEach { item ->
                        AssistChip(
                            onClick = { unavailable.remove(item) },
                            label = { Text(item) },
                            trailingIcon = { Icon(Icons.Rounded.Close, contentDescription = null, modifier = Modifier.size(14.dp)) },
                        )
                    }
                }
            }

            // The note is capped at 300 characters and is the only free text sent with the quote.
            OutlinedTextField(
                value = note,
                onValueChange = { note = it.take(300) },
                label = { Text("Note pour le client (facultatif)") },
                placeholder = { Text("Conseils, substitutions…") },
                minLines = 2,
                modifier = Modifier.fillMaxWidth(),
                colors = sombaFieldColors(),
            )

            // The whole row toggles the flag and the checkbox sets it directly, so both routes
            // update the same value.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { askOriginal = !askOriginal }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = askOriginal,
                    onCheckedChange = { askOriginal = it },
                    colors = CheckboxDefaults.colors(checkedColor = Somba.green),
                )
                Column {
                    Text("Ordonnance originale à récupérer", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "Le livreur la photographiera chez le client avant de livrer.",
                        color = Somba.muted, style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text("Total du devis", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // Shows the live subtotal computed above from the current lines.
                Text(fc(subtotal), color = Somba.greenDark, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }

            // Shows whatever message sendQuoteEditor writes into errorState; it is cleared at the
            // start of each send.
            error?.let { Text(it, color = Somba.red, style = MaterialTheme.typography.bodySmall) }

            // The fourth argument, canSend, disables the button while the form is invalid or a
            // send is running.
            YellowButton(
                if (sending) "Envoi…" else "Envoyer le devis au client",
                {
                    // sending is set before launching so canSend turns false at once and a second
                    // tap cannot submit twice. It is reset after the answer, so on failure the user
                    // can retry.
                    sending = true
                    error = null
                    scope.launch {
                        // lines and unavailable are passed as the same state lists the form edits,
                        // so the call sees their contents as they are when it runs.
                        sendQuoteEditor(model, order, lines, unavailable, noteState, askOriginalState, onDismiss, errorState, sendingState)
                    }
                },
                Modifier.fillMaxWidth(),
                canSend,
            )
        }
    }
}

/**
 * Confirmation dialog for refusing the prescription. The staff member picks one of the configured
 * reasons and may add a message; rejectRxSend receives the state holders so it can report an error
 * or close the dialog.
 */
@Composable
private fun RejectRxDialog(order: Order, model: StoreSpaceViewModel, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts on the first configured reason, so RX_REJECT_REASONS must not be empty, or first()
    // throws.
    val reasonState = remember { mutableStateOf(SombaConfig.RX_REJECT_REASONS.first()) }
    var reason by reasonState
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // While sending, outside taps and back presses are ignored and the cancel button is disabled,
    // so the dialog cannot close mid-request.
    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        confirmButton = {
            Button(
                onClick = {
                    sending = true
                    error = null
                    scope.launch {
                        // Receives the holders of reason and message rather than their values, so
                        // it reads whatever they hold when it runs.
                        rejectRxSend(model, order, reasonState, messageState, onDismiss, errorState, sendingState)
                    }
                },
                enabled = !sending && (reason != "Autre" || message.isNotBlank()),
                colors = ButtonDefaults.buttonColors(containerColor = Somba.green),
            ) { Text(if (sending) "Envoi…" else "Refuser") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !sending) { Text("Annuler") } },
        title = { Text("Refuser cette ordonnance") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "La commande ${order.displayNumber} sera annulée et le client prévenu.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(8.dp))
                // Both the row and the radio button select the reason, so the whole row is a tap
                // target.
                SombaConfig.RX_REJECT_REASONS.forEach { item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(selected = reason == item, onClick = { reason = item })
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = reason == item,
                            onClick = { reason = item },
                            colors = RadioButtonDefaults.colors(selectedColor = Somba.green),
                        )
                        Text(item)
                    }
                }
                // The message is capped at 200 characters. When the reason is "Autre", the label
                // asks for a motive and the confirm button stays disabled until the message is
                // non-blank.
                OutlinedTextField(
                    value = message,
                    onValueChange = { message = it.take(200) },
                    label = {
                        Text(if (reason == "Autre") "Précisez le motif" else "Message au client (facultatif)")
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = sombaFieldColors(),
                )
                // Shows the message rejectRxSend writes into errorState; it is cleared on each new
                // attempt.
                error?.let { Text(it, color = Somba.red, style = MaterialTheme.typography.bodySmall) }
            }
        },
    )
}
