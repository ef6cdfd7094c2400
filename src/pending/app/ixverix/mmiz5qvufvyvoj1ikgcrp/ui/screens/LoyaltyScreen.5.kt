package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyCard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.LoyaltyCodeView
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.CashierButton
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.StoreLogo
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

@Composable
private fun ColumnScope.SavedCardContent(card: LoyaltyCard, onCashier: () -> Unit, status: String?, loading: Boolean, accent: Color, onEdit: () -> Unit, onRescan: () -> Unit, onRemove: () -> Unit) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(Color.White).padding(2.dp)) {
                StoreLogo(store = card.asStore, size = 44.dp)
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text all leftover width, keeping the spinner at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(card.storeName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = accent)
                // Only the exact mode "barcode" gets the scan wording. Any other mode, including
                // null, is described as given by number.
                Text("${if (card.mode == "barcode") "Se scanne à la caisse" else "Se donne par numéro"} · ${maskedLoyaltyCode(card.code)}", style = MaterialTheme.typography.bodySmall, color = accent.copy(alpha = 0.8f))
            }
            if (loading) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = accent, strokeWidth = 2.dp)
        }
        // card.code must be non-null here. A saved card without a code throws NullPointerException
        // on this line.
        LoyaltyCodeView(card.code!!, card.format, card.mode, onExpand = onCashier)
        CashierButton(onCashier)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Edit, rescan and remove are all disabled while loading, so no second action can
            // start during one in progress.
            TextButton(onClick = onEdit, enabled = !loading) {
                Text("Modifier", color = accent, fontWeight = FontWeight.Bold)
            }
            TextButton(onClick = onRescan, enabled = !loading) { Text("Scanner à nouveau", color = accent) }
            // Pushes "Retirer" to the far right, apart from the other two actions.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onRemove, enabled = !loading) { Text("Retirer", color = accent.copy(alpha = 0.75f)) }
        }
        // A null status shows no banner. A status that doesn't end with "✓", including an empty
        // one, is styled as an error.
        status?.let {
            // A status ending with a check mark is shown as a success
            val ok = it.endsWith("✓")
            Text(
                it, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold,
                color = if (ok) Somba.green else Somba.red,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(if (ok) Somba.greenSoft else Somba.redSoft).padding(10.dp)
            )
        }
    }
}
