package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin.shortDate
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

@Composable
fun DeliveredRow(order: Order, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Card(
        onClick = onClick, modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only the cancelled icon carries a content description. The check icon is left
            // decorative.
            if (order.isCancelled) Icon(Icons.Rounded.Block, "Annulée", tint = Somba.red)
            else Icon(Icons.Rounded.CheckCircle, null, tint = Somba.green)
            Spacer(Modifier.width(10.dp))
            // The weight lets the text column take the leftover width, keeping the amount at the
            // row's end.
            Column(Modifier.weight(1f)) {
                Text("${order.displayNumber} · ${order.customerName}", style = MaterialTheme.typography.titleSmall)
                // Null entries are dropped before joining, so no stray " · " appears. "Annulée" is
                // added only for cancelled orders, and the tip only when it is above zero.
                Text(
                    listOfNotNull(if (order.isCancelled) "Annulée" else null, order.commune, shortDate(order.updatedAt),
                        order.tip.takeIf { it > 0 }?.let { "pourboire ${fc(it)}" }).joinToString(" · "),
                    color = Somba.muted, style = MaterialTheme.typography.bodySmall
                )
            }
            // Cancellation is checked first, so a cancelled cash order shows "—" rather than its
            // total. Non-cancelled orders show the total when cash, otherwise "Payé".
            Text(if (order.isCancelled) "—" else if (order.isCash) fc(order.total) else "Payé",
                color = if (order.isCancelled) Somba.red else Somba.green,
                style = MaterialTheme.typography.labelLarge)
        }
    }
}
