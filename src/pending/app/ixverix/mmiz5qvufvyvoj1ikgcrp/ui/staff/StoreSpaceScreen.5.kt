package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.TwoWheeler
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin.AdminStatusPill
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin.shortDate
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.DriverPhotosSection
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.StoreLoyaltyPanel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ThinDivider
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.YellowButton
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

@Composable
private fun ColumnScope.StoreOrderCardContent(
    order: Order,
    showWaitTime: Boolean,
    isBusy: Boolean,
    isPriority: Boolean,
    isLate: Boolean,
    model: StoreSpaceViewModel,
    feedback: HapticFeedback,
    onAdvance: () -> Unit,
    onHandOver: () -> Unit,
) {
    Column(Modifier.padding(16.dp)) {
        // Badges — priorité & retard.
        if (isPriority || isLate) {
            // Late comes before priority when both apply.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (isLate) LateBadge()
                if (isPriority) PriorityBadge()
            }
            Spacer(Modifier.height(10.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                OrderNumberText(order.displayNumber)
                // Plural only above one: 3 gives "3 articles", while 1 and 0 give "1 article" and
                // "0 article".
                Text(
                    shortDate(order.createdAt) + " · " + order.itemCount + " article" + if (order.itemCount > 1) "s" else "",
                    style = MaterialTheme.typography.bodySmall,
                    color = Somba.muted,
                )
                // Temps écoulé depuis la commande — le retard s'affiche en rouge.
                if (showWaitTime) {
                    // isLate overrides waitColor, so a late order is always red whatever the
                    // elapsed time.
                    Text(
                        "Commandée " + waitLabel(order.createdAt),
                        style = MaterialTheme.typography.labelLarge,
                        color = if (isLate) Somba.red else waitColor(order.createdAt),
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // The pill sits outside the weighted column, so it keeps its size and the text column
            // takes the remaining width.
            AdminStatusPill(order.status)
        }
        Spacer(Modifier.height(14.dp))

        // Ordonnance jointe à la commande.
        val pack = order.prescription
        // Copied into a local so the null check holds for the call below.
        if (pack != null) {
            StoreRxSection(order, pack, model)
            Spacer(Modifier.height(10.dp))
        }

        // Détail de ce que le client a commandé.
        if (order.items.isNotEmpty()) {
            OrderItemsList(order.items)
        }

        // Fidélité — la boutique coche (ou décoche) qu'elle a crédité les points du client.
        StoreLoyaltyPanel(order, busy = isBusy) { credited ->
            model.setLoyaltyCredited(order, credited)
        }

        ThinDivider()

        // Les articles, et le code promo qui les a réduits.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Total articles", style = MaterialTheme.typography.bodyMedium, color = Somba.muted, modifier = Modifier.weight(1f))
            Text(fc(order.subtotal), style = MaterialTheme.typography.titleMedium, color = Somba.ink)
        }
        // The discount row appears only for a positive amount. Zero or negative shows nothing, and
        // promoCode is not shown either.
        if (order.promoDiscount > 0) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Votre code promo " + order.promoCode,
                    style = MaterialTheme.typography.bodyMedium,
                    color = Somba.green,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                Text("− " + fc(order.promoDiscount), style = MaterialTheme.typography.titleMedium, color = Somba.green)
            }
        }
        // The payer suffix needs both forOther and a non-blank payerName. Otherwise the text ends
        // after the commune.
        Text(
            "Client : " + order.customerName + " · " + order.commune +
                // Commande offerte par un tiers.
                if (order.forOther && order.payerName.isNotBlank()) " · offerte par " + order.payerName else "",
            style = MaterialTheme.typography.bodySmall,
            color = Somba.muted,
            modifier = Modifier.padding(top = 2.dp),
        )
        // Le motard assigné à la commande.
        val assigned = order.driver
        // Same local copy as pack, so the null check covers assigned.name and assigned.plate.
        if (assigned != null) {
            Spacer(Modifier.height(10.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Somba.greenSoft)
                    .padding(10.dp),
            ) {
                Icon(Icons.Rounded.TwoWheeler, null, tint = Somba.green, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    "Motard : " + assigned.name + (assigned.plate?.let { " · " + it } ?: ""),
                    style = MaterialTheme.typography.labelLarge,
                    color = Somba.green,
                )
            }
        }

        // Preuves de livraison — la boutique consulte ce que le motard a
        // déclaré (lecture seule) une fois la commande livrée.
        if (order.status == "Livrée") {
            Spacer(Modifier.height(10.dp))
            DriverPhotosSection(order.photos)
        }

        // Action area. Nothing is shown while rxBlocked, whatever the status. Otherwise the status
        // string must match exactly, and any value not listed below, not only "Livrée", falls
        // through to the "Livrée au client" note.
        Spacer(Modifier.height(14.dp))
        // Icônes des boutons d'action : indicateur pendant le traitement.
        val busyIndicator: @Composable () -> Unit = {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        }
        // Used only when idle on the hand-over button. While busy, busyIndicator replaces it.
        val handOverIcon: @Composable () -> Unit = {
            Icon(Icons.Rounded.TwoWheeler, null)
        }
        // Aucune action tant que l'ordonnance bloque la commande.
        if (order.rxBlocked) {
            // Ordonnance bloquante : rien à afficher.
        } else when (order.status) {
            "Reçue" -> {
                // While busy, the button is disabled and shows the spinner. When idle it has no
                // icon, unlike the hand-over button.
                val label = if (isBusy) "Patientez…" else "Accepter et préparer"
                YellowButton(
                    label,
                    onClick = {
                        feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                        onAdvance()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isBusy,
                    icon = if (isBusy) busyIndicator else null,
                )
            }
            "En préparation" -> {
                Button(
                    onClick = {
                        feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                        onAdvance()
                    },
                    enabled = !isBusy,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Somba.green, contentColor = Color.White),
                ) {
                    // The spinner takes the check icon's place while busy. The text stays the
                    // same, so the button keeps its width.
                    if (isBusy) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = Color.White)
                    } else {
                        Icon(Icons.Rounded.CheckCircle, null)
                    }
                    Spacer(Modifier.width(10.dp))
                    Text("Prête pour le livreur", style = MaterialTheme.typography.titleMedium)
                }
            }
            "Prête" -> {
                // Reads order.driver again instead of assigned. The hand-over button only appears
                // once a driver is set, so onHandOver is never offered for an unassigned order.
                if (order.driver == null) {
                    // Aucun livreur assigné pour l'instant.
                    StatusNote(Icons.Rounded.HourglassTop, "Prête · en attente d'un livreur")
                } else {
                    // While busy, the label changes and the button is disabled, so a second tap
                    // cannot call onHandOver again before the first finishes.
                    val label = if (isBusy) "Patientez…" else "Remettre au livreur"
                    YellowButton(
                        label,
                        onClick = {
                            feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            onHandOver()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isBusy,
                        icon = if (isBusy) busyIndicator else handOverIcon,
                    )
                }
            }
            "Annulée" -> CancelledNote(order.cancelReason)
            "Motard en route" -> StatusNote(Icons.Rounded.TwoWheeler, "Le motard a récupéré la commande")
            else -> StatusNote(Icons.Rounded.CheckCircle, "Livrée au client")
        }
    }
}
