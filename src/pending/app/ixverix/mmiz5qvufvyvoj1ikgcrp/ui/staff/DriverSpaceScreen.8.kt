package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.YellowButton
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/** Une commande DISPONIBLE : magasin, direction et bouton d'acceptation. Adresse client masquée. */
@Composable
private fun AvailableOrderCard(
    order: Order,
    first: Boolean,
    busy: Boolean,
    onAccept: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The highlight border reuses the card's 24dp corner radius so it follows the rounded edges;
    // other cards get no border.
    Card(
        modifier = modifier.fillMaxWidth()
            .then(if (first) Modifier.border(2.dp, Somba.yellow, RoundedCornerShape(24.dp)) else Modifier),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The priority badge marks only the first card, matching its border.
            if (first) PriorityBadge()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    OrderNumberText(order.displayNumber)
                    // Label and colour both come from createdAt, so the colour tracks the same
                    // waiting time the text shows.
                    Text(
                        "Commandée ${waitLabel(order.createdAt)}",
                        style = MaterialTheme.typography.labelLarge,
                        color = waitColor(order.createdAt),
                    )
                }
                // Only cash orders show the total (the amount to collect); every other payment
                // method just reads "Payé".
                Text(
                    if (order.isCash()) fc(order.total) else "Payé",
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (order.isCash()) Somba.yellowSoft else Somba.greenSoft)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.titleSmall,
                    color = if (order.isCash()) Somba.onYellow else Somba.green,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Magasin + direction : c'est tout ce qu'on dévoile avant.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Storefront, null, Modifier.size(18.dp), tint = Somba.green)
                Spacer(Modifier.width(8.dp))
                Text(
                    listOf(order.storeName, order.storeCommune).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodyMedium, color = Somba.ink,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.LocationOn, null, Modifier.size(18.dp), tint = Somba.onYellow)
                Spacer(Modifier.width(8.dp))
                // Only the destination commune is shown, never the address; pharmacy orders hide
                // their item count.
                Text(
                    "Vers ${order.commune} · " +
                        if (order.isPharmacy()) "Commande pharmacie" else "${order.itemCount} article(s)",
                    style = MaterialTheme.typography.bodyMedium, color = Somba.ink,
                )
            }
            // The pickup instruction mentions the bag photo only when the order requires one.
            Text(
                if (order.photoRequired) "Après acceptation : photo du sac au magasin, puis donnez le numéro."
                else "Après acceptation : au magasin, donnez le numéro.",
                style = MaterialTheme.typography.bodySmall, color = Somba.muted,
            )
            // While busy the button is disabled and shows a spinner, so a pending accept cannot be
            // sent a second time from this card.
            YellowButton(
                text = if (busy) "Patientez…" else "Accepter cette livraison",
                onClick = onAccept,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                icon = if (busy) {
                    { CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) }
                } else null,
            )
        }
    }
}
