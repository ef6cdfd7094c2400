package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Verified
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
import androidx.compose.ui.unit.sp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Shows the driver's earnings, then either the cash to collect with change or the prepaid status.
 */
@Composable
private fun MoneyBlock(order: Order) {
    // Gain du livreur, masqué si la course est annulée.
    val earning = order.driverEarning?.takeIf { !order.isCancelled }
    // The earnings block is skipped when driverEarning is null or the order is cancelled, so a
    // cancelled course never shows a gain.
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
                    // A null driverShare is shown as zero rather than hiding the line.
                    append("Livraison ${fc(rate ?: 0)}")
                    // Shows the complement of platformPct, so 20 displays as "(80 %)". The
                    // brackets are left out when platformPct is null.
                    order.platformPct?.let { append(" (${100 - it} %)") }
                    // The tip is mentioned only when positive, here and in both payment rows.
                    if (order.tip > 0) append(" + pourboire ${fc(order.tip)}")
                }
                Text(detail, style = MaterialTheme.typography.bodySmall, color = Color.White.copy(0.8f))
            }
            Text(fc(earning.toInt()), fontSize = 22.sp, fontWeight = FontWeight.Black, color = Color.White)
        }
    }
    // The payment block does not depend on cancellation or on earnings. Cash and prepaid orders
    // always get one of the two rows.
    if (order.isCash) {
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Somba.yellow).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Payments, null, tint = Somba.onYellow)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(if (order.recipientPays) "Cash payé par le destinataire" else "Cash à la livraison",
                    style = MaterialTheme.typography.labelMedium, color = Somba.onYellow)
                Text(
                    if (order.tip > 0) "À encaisser, dont ${fc(order.tip)} de pourboire pour vous" else "À encaisser",
                    style = MaterialTheme.typography.bodySmall, color = Somba.onYellow.copy(0.8f),
                )
            }
            Text(fc(order.total), fontSize = 22.sp, fontWeight = FontWeight.Black, color = Somba.onYellow)
        }
        // Rendu de monnaie.
        CashChangeBlock(order)
    } else {
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Somba.greenSoft).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Verified, null, tint = Somba.green)
            Spacer(Modifier.width(10.dp))
            // The payer's name appears only for orders placed for someone else and only when the
            // name is not blank. Otherwise the generic prepaid label is used.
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
