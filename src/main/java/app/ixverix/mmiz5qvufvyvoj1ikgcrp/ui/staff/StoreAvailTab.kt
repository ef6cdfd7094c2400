/*
 * Shows a staff tab of customer availability requests and collects the pharmacy's answers.
 * StoreAvailTab reads vm.avail and vm.refreshing. It shows a spinner while the list is null, an
 * empty card when the list is empty, and otherwise a sorted list of AvailRequestCard rows. On a
 * waiting card, "Autre produit" sends an unavailable answer through vm.answerAvail at once.
 * "Disponible" and "J'ai un équivalent" instead store the item in priceDialog state, which opens
 * AvailPriceDialog; submitting it builds a StoreAvailAnswer for the same replyId. Answered cards
 * show AnsweredLine, whose text comes from requestState, status, refused and orderId.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreAvail
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreAvailAnswer
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.imageUrl
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.PhotoViewerDialog
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.YellowButton
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.sombaFieldColors
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun StoreAvailTab(vm: StoreSpaceViewModel) {
    val avail = vm.avail
    // Holds the item being priced, paired with true for an equivalent proposal and false for a
    // plain "available" answer. Null means no dialog, and because there is only one slot, at most
    // one price dialog can be open.
    var priceDialog by remember { mutableStateOf<Pair<StoreAvail, Boolean>?>(null) }

    // Submitting sends the answer and then clears the slot, while dismissing only clears it, so
    // cancelling sends nothing.
    priceDialog?.let { (a, equiv) ->
        AvailPriceDialog(
            item = a,
            equivalent = equiv,
            onDismiss = { priceDialog = null },
            onSubmit = { answer ->
                vm.answerAvail(a.replyId, answer)
                priceDialog = null
            },
        )
    }

    // Pulling the list down calls vm.load(StaffLoad.Pull), and the indicator follows vm.refreshing
    // rather than any local flag.
    PullToRefreshBox(
        isRefreshing = vm.refreshing,
        onRefresh = { vm.load(StaffLoad.Pull) },
        modifier = Modifier.fillMaxSize(),
    ) {
        // Null means nothing has loaded yet, which is different from a loaded list with no
        // entries.
        if (avail == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Somba.green)
            }
        } else if (avail.isEmpty()) {
            // The empty message sits inside a LazyColumn so the content stays scrollable, which
            // the pull-to-refresh gesture relies on.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
            ) {
                item(content = ComposableSingletonsStoreAvailTab.noAvailRequestsState)
            }
        } else {
            // Newest createdAt comes first, and equal createdAt values are ordered by the later
            // expiresAt. For example, (createdAt 10, expiresAt 20) is placed before (createdAt 10,
            // expiresAt 15).
            val sorted = avail.sortedWith(
                compareByDescending<StoreAvail> { it.createdAt }.thenByDescending { it.expiresAt },
            )
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item(key = "privacy", content = ComposableSingletonsStoreAvailTab.clientPrivacyNotice)
                // Items are keyed by replyId, so replyIds must be unique within avail and must
                // differ from the "privacy" key. A card stays locked while its answer is sent.
                items(sorted, key = { it.replyId }) { a ->
                    AvailRequestCard(
                        item = a,
                        busy = a.replyId in vm.busyAvail,
                        onAvailable = { priceDialog = a to false },
                        onUnavailable = { vm.answerAvail(a.replyId, StoreAvailAnswer("unavailable", null, null, false)) },
                        onEquivalent = { priceDialog = a to true },
                    )
                }
            }
        }
    }
}

/**
 * Formats epoch milliseconds as 24-hour "HH:mm" in the device's default time zone. A new formatter
 * is built on every call, so no SimpleDateFormat instance is shared.
 */
private fun hhmm(ms: Long): String = SimpleDateFormat("HH:mm", Locale.FRENCH).format(Date(ms))

/**
 * Draws one request card: a photo or placeholder, the label and meta line, and either the three
 * answer actions (when waiting) or the AnsweredLine status. The three callbacks only report taps,
 * and the caller decides what each tap does.
 */
@Composable
internal fun AvailRequestCard(
    item: StoreAvail,
    busy: Boolean,
    onAvailable: () -> Unit,
    onUnavailable: () -> Unit,
    onEquivalent: () -> Unit,
) {
    // Each card keeps its own photo-viewer flag, so opening one photo never affects other cards.
    var photoOpen by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only a non-null result from imageUrl makes the image tappable and shows the enlarge
            // hint. Otherwise a 💊 placeholder of the same size is drawn.
            val photoUrl = imageUrl(item.photoUrl)
            if (photoUrl != null) {
                AsyncImage(
                    model = photoUrl,
                    contentDescription = "Photo du médicament",
                    modifier = Modifier
                        .size(64.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Somba.greenSoft)
                        .clickable { photoOpen = true },
                    contentScale = ContentScale.Crop,
                )
            } else {
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Somba.greenSoft),
                    contentAlignment = Alignment.Center,
                ) { Text("💊", fontSize = 28.sp) }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(item.label, color = Somba.ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // A null or blank distanceLabel is dropped. With quantity 2 and no distance label,
                // the line reads just "Quantité : 2".
                val meta = listOfNotNull("Quantité : ${item.quantity}", item.distanceLabel?.takeIf { it.isNotBlank() })
                Text(meta.joinToString(" · "), color = Somba.muted, style = MaterialTheme.typography.bodySmall)
                // Open requests show when they arrived and until when they can be answered.
                if (item.requestState == "open") {
                    Spacer(Modifier.height(2.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.Schedule, null, modifier = Modifier.size(13.dp), tint = Somba.green)
                        Spacer(Modifier.width(4.dp))
                        Text(
                            "Reçue à ${hhmm(item.createdAt)} · ouverte jusqu'à ${hhmm(item.expiresAt)}",
                            color = Somba.greenDark,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // The hint appears only when there is a photo to enlarge, matching the clickable
                // image above.
                if (photoUrl != null) {
                    Text("Touchez la photo pour l'agrandir", color = Somba.muted, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Only waiting requests can be answered. Every other request shows its outcome through
        // AnsweredLine instead.
        if (item.waiting) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // While busy, the label changes to "Envoi…" and all three actions are disabled
                // together.
                YellowButton(
                    if (busy) "Envoi…" else "Disponible",
                    onAvailable,
                    Modifier.weight(1f),
                    !busy,
                )
                // "Autre produit" calls onUnavailable directly, with no price dialog.
                OutlinedButton(
                    onClick = onUnavailable,
                    enabled = !busy,
                    modifier = Modifier.weight(1f).height(56.dp),
                    shape = RoundedCornerShape(18.dp),
                ) { Text("Autre produit", maxLines = 2, textAlign = androidx.compose.ui.text.style.TextAlign.Center) }
            }
            // The equivalent action sits on its own full-width row below the two main buttons.
            TextButton(
                onClick = onEquivalent,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("J'ai un équivalent", color = Somba.greenDark, fontWeight = FontWeight.SemiBold) }
        } else {
            AnsweredLine(item)
        }
    }
    // imageUrl is evaluated again here, so the viewer opens only if it still yields a URL. Closing
    // the viewer resets photoOpen.
    if (photoOpen) {
        imageUrl(item.photoUrl)?.let { url ->
            PhotoViewerDialog(url, item.label) { photoOpen = false }
        }
    }
}

/**
 * Picks a message and a colour pair for a request that can no longer be answered, then appends " ·
 * demande terminée" for closed requests that are neither pending nor tied to an order.
 */
@Composable
private fun AnsweredLine(item: StoreAvail) {
    // A chosen request that led to an order points the staff to the Commandes tab.
    val chosen = item.requestState == "chosen"
    // The first matching branch wins. A chosen request with an order outranks everything else, and
    // a pending status outranks refused. For example, a refused equivalent whose status is still
    // "pending" shows the closed-without-reply text.
    val (text, bg, fg) = when {
        chosen && item.orderId != null -> Triple("🎉 Le client a commandé chez vous — voir l'onglet Commandes", Somba.greenSoft, Somba.greenDark)
        // Still pending here means the request closed without a reply.
        item.status == "pending" -> Triple("Demande fermée sans votre réponse", Color(0xFFF1EFE8), Somba.muted)
        // Refusal is checked before status, so a refused "equivalent" reply shows the refusal, not
        // the proposal.
        item.refused -> Triple("Le client a refusé l'équivalent ${item.equivalentName}", Somba.redSoft, Somba.red)
        item.status == "available" -> {
            // A reply with no price shows "—" instead of an amount.
            val price = item.price?.let { fc(it) } ?: "—"
            // The prescription note is appended only when rxRequired is true, e.g. "Vous avez
            // répondu : disponible à … · sur ordonnance".
            Triple("Vous avez répondu : disponible à $price${if (item.rxRequired) " · sur ordonnance" else ""}", Somba.greenSoft, Somba.greenDark)
        }
        item.status == "equivalent" -> {
            val price = item.price?.let { fc(it) } ?: "—"
            Triple("Équivalent proposé : ${item.equivalentName} à $price", Somba.yellowSoft, Somba.onYellow)
        }
        else -> Triple("Vous avez répondu : pas disponible", Color(0xFFF1EFE8), Somba.muted)
    }
    // A closed request without an order is marked as finished.
    val suffix = if (item.requestState == "closed" && item.status != "pending" && item.orderId == null) {
        " · demande terminée"
    } else {
        ""
    }
    // The suffix only applies to a closed request. For example, status "available", requestState
    // "closed" and no orderId appends " · demande terminée". A pending status or an existing order
    // leaves it off.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(bg).padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // The small dot uses the foreground colour, so it always matches the text's tone.
        Box(Modifier.size(8.dp).clip(CircleShape).background(fg))
        Spacer(Modifier.width(8.dp))
        Text(text + suffix, color = fg, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Price dialog for an availability reply, with an optional equivalent name.
 */
@Composable
private fun AvailPriceDialog(
    item: StoreAvail,
    equivalent: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (StoreAvailAnswer) -> Unit,
) {
    // These fields are remembered inside the dialog, which leaves composition when priceDialog
    // becomes null. Each new opening therefore starts with empty fields and the prescription box
    // unchecked.
    var price by remember { mutableStateOf("") }
    var equiv by remember { mutableStateOf("") }
    // Whether the product is sold on prescription only.
    var rxRequired by remember { mutableStateOf(false) }
    // Keeps digits only and at most 8 of them, so the largest value, 99,999,999, fits in an Int
    // and toIntOrNull cannot fail by overflow.
    val p = price.filter { it.isDigit() }.take(8)
    val priceInt = p.toIntOrNull()
    // Errors are checked in order: a missing equivalent name first, then a missing price, then the
    // minimum. For example, with the name "X" and price "30", the third message appears. With an
    // empty price, priceInt is null and the second one appears.
    val err = when {
        equivalent && equiv.isBlank() -> "Écrivez le nom de l'équivalent."
        priceInt == null -> "Indiquez le prix d'une boîte."
        priceInt < 50 -> "Le prix doit être d'au moins 50 FC."
        else -> null
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    if (err == null && priceInt != null) {
                        // The button stays tappable even when input is invalid, but it only
                        // submits when there is no error. The equivalent name is trimmed here, and
                        // the earlier blank check means it is never empty.
                        onSubmit(
                            StoreAvailAnswer(
                                if (equivalent) "equivalent" else "available",
                                priceInt,
                                if (equivalent) equiv.trim() else null,
                                rxRequired,
                            ),
                        )
                    }
                },
            ) {
                // A muted label signals that a tap will do nothing until the error is resolved.
                Text(
                    "Envoyer",
                    color = if (err == null) Somba.green else Somba.muted,
                    fontWeight = FontWeight.Bold,
                )
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
        title = {
            Text(
                if (equivalent) "Proposer un équivalent" else "Disponible",
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The intro text changes with the mode. For an equivalent, it says the customer
                // can accept or refuse; for an available answer, it says they can order right
                // away.
                Text(
                    if (equivalent) {
                        "Le client cherche « ${item.label} ». Il pourra accepter ou refuser votre proposition."
                    } else {
                        "« ${item.label} » × ${item.quantity}. Le client verra ce prix et pourra commander tout de suite."
                    },
                    color = Somba.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (equivalent) {
                    // The equivalent name is limited to 80 characters as it is typed.
                    OutlinedTextField(
                        value = equiv,
                        onValueChange = { equiv = it.take(80) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nom de l'équivalent") },
                        singleLine = true,
                        colors = sombaFieldColors(),
                    )
                }
                // Input is filtered as it is typed, so pasting "1 500" stores "1500", and anything
                // beyond 8 digits is cut off.
                OutlinedTextField(
                    value = price,
                    onValueChange = { price = it.filter { c -> c.isDigit() }.take(8) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Prix (FC) d'une boîte") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    colors = sombaFieldColors(),
                )
                // Tapping anywhere on the row toggles the flag, and the checkbox toggles the same
                // state, so both stay in sync.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { rxRequired = !rxRequired }
                        .padding(vertical = 2.dp),
                ) {
                    Checkbox(
                        checked = rxRequired,
                        onCheckedChange = { rxRequired = it },
                        colors = CheckboxDefaults.colors(checkedColor = Somba.green),
                    )
                    Column {
                        Text("Vendu sur ordonnance", color = Somba.ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                        Text(
                            "Le client devra envoyer sa photo d'ordonnance, et le livreur vérifiera l'original.",
                            color = Somba.muted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                if (err != null) {
                    // The error shows in red only after the user has typed in either field. While
                    // both are empty, it stays muted as a hint. In plain "available" mode, equiv
                    // is always empty, so only the price field decides the colour.
                    Text(err, color = if (equiv.isNotEmpty() || price.isNotEmpty()) Somba.red else Somba.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        containerColor = Color.White,
    )
}
