/*
 * Renders one order as a tappable card in a driver's list, framed in red when late or yellow when
 * first, with a header of status, sale number and total, then the customer, address, optional
 * phone and payment line. The status picks the proof step: before "Motard en route" the card asks
 * for a pickup photo, and from then on it offers a delivery-photo retake and a button that opens a
 * four-digit code dialog. Photos, errors and code submission go up through callbacks, and
 * sendingKinds says which photo kind is uploading. The only local state is whether the dialog is
 * open.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

@Composable
private fun DriverOrderRow(
    order: Order,
    first: Boolean,
    onClick: () -> Unit,
    sendingKinds: Set<String>,
    onPhoto: (kind: String, jpeg: ByteArray) -> Unit,
    onRetakeDelivery: (ByteArray) -> Unit,
    onPhotoError: (String) -> Unit,
    onDeliver: suspend (code: String) -> Result<Order>,
    modifier: Modifier = Modifier,
) {
    // True only for this exact status string; any other status, including differently written
    // ones, keeps the card in the pickup-proof branch.
    val pickupOk = order.status == "Motard en route"
    val late = order.isLate()
    // Keyed on order.id, so if this row slot starts showing another order, the dialog flag starts
    // closed instead of carrying over.
    var showCodeDialog by remember(order.id) { mutableStateOf(false) }

    Card(
        onClick = onClick,
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        modifier = modifier
            .fillMaxWidth()
            .then(
                when {
                    // Une course en retard prime toujours : c'est l'alerte principale.
                    late -> Modifier.border(2.dp, Somba.Red, RoundedCornerShape(22.dp))
                    // Première course de la liste : liseré jaune.
                    first -> Modifier.border(2.dp, Somba.Yellow, RoundedCornerShape(22.dp))
                    else -> Modifier
                },
            ),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusPill(Html.strip(order.status), orderStatusColor(order.status))
                Spacer(Modifier.width(8.dp))
                // When saleNumber is null, the first 8 characters of the id's text are shown after
                // "#", e.g. an id whose text is "12345678901" shows "#12345678".
                Text(Html.strip(order.saleNumber ?: "#${order.id.toString().take(8)}"), color = Somba.Muted, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                // The weighted spacer takes the leftover width, pushing the total to the right
                // edge.
                Spacer(Modifier.weight(1f))
                Text(fc(order.total), color = Somba.Red, fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
            }
            Text(Html.strip(order.customerName), fontWeight = FontWeight.Bold, fontSize = 15.sp)
            OrderLineRow(Icons.Outlined.LocationOn, order.deliveryAddress)
            // The phone line is left out when the number is empty or only whitespace.
            order.customerPhone.takeIf { it.isNotBlank() }?.let { OrderLineRow(Icons.Outlined.Phone, it) }
            // Paid orders show the item count and payment method in muted text; unpaid ones switch
            // to bold red, e.g. 3 unpaid items read "3 article(s) · Paiement requis".
            Text(
                if (order.hasPaid) "${order.items.size} article(s) · ${order.payment}"
                else "${order.items.size} article(s) · Paiement requis",
                color = if (order.hasPaid) Somba.Muted else Somba.Red,
                fontWeight = if (order.hasPaid) FontWeight.Normal else FontWeight.Bold,
                fontSize = 12.sp,
            )

            if (!pickupOk) {
                // The "sent" state comes from a non-blank URL on the order, and the spinner state
                // from the kind being in sendingKinds; the photo callback tags the bytes with the
                // pickup kind.
                DriverProofSection(
                    kind = DeliveryPhotoKind.PICKUP_PROOF,
                    uploadedText = "Bon enlèvement envoyé",
                    uploaded = !order.pickupProofUrl.isNullOrBlank(),
                    isSending = DeliveryPhotoKind.PICKUP_PROOF in sendingKinds,
                    onPhoto = { onPhoto(DeliveryPhotoKind.PICKUP_PROOF, it) },
                    onRejected = onPhotoError,
                    buttonText = "Photo du bon d'enlèvement",
                )
            } else {
                // Here the bytes go to onRetakeDelivery rather than onPhoto, so the delivery kind
                // is not passed along with them.
                DriverProofSection(
                    kind = DeliveryPhotoKind.DELIVERY_PROOF,
                    uploadedText = "Bon livraison envoyé",
                    uploaded = !order.deliveryProofUrl.isNullOrBlank(),
                    isSending = DeliveryPhotoKind.DELIVERY_PROOF in sendingKinds,
                    onPhoto = onRetakeDelivery,
                    onRejected = onPhotoError,
                    buttonText = "Reprendre le bon de livraison",
                )
                // La livraison se valide via le code que le client donne.
                Button(
                    onClick = { showCodeDialog = true },
                    colors = ButtonDefaults.buttonColors(containerColor = Somba.Dark, contentColor = Color.White),
                    shape = RoundedCornerShape(15.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Valider la livraison avec le code client") }
                Text(
                    "Les bons d'enlèvement et de livraison restent recommandés en preuve, même si le client a payé en ligne.",
                    color = Somba.Muted,
                    fontSize = 11.sp,
                )
            }
        }
    }

    // The dialog sits outside the Card, so it is not laid out inside the card; this row clears the
    // flag only in onDismiss, and what follows the Result returned by onDeliver is left to
    // CodeEntryDialog.
    if (showCodeDialog) {
        CodeEntryDialog(
            title = "Code du client",
            message = buildString {
                append("Demandez à ${order.customerName} son code à 4 chiffres, une fois les courses vérifiées.")
                // Paiement en espèces : rappeler d'encaisser le montant avant de valider.
                if (order.isCash) {
                    append(" Encaissez ${fc(order.total)} avant de valider.")
                }
            },
            confirmLabel = "Valider la livraison",
            codeLength = 4,
            onSubmit = { onDeliver(it) },
            onDismiss = { showCodeDialog = false },
        )
    }
}
