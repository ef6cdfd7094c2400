package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CardMembership
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyCard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Tapping a store only calls onPick; the sheet stays open until the caller stops composing it, and
 * onDismiss fires only on swipe-down or an outside tap.
 */
@Composable
private fun StorePickerSheet(stores: List<LoyaltyCard>, onPick: (LoyaltyCard) -> Unit, onDismiss: () -> Unit) {
    // Skipping the partially expanded state makes the sheet open at full height, so a long store
    // list is not half hidden.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Somba.canvas) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Text("Quel magasin ?", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = Somba.green)
            Text("Choisissez le magasin de votre carte fidélité.", style = MaterialTheme.typography.bodyMedium, color = Somba.muted)
            Spacer(Modifier.height(12.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keys must be unique, as Compose's lazy list throws on a duplicate key, so two
                // cards with the same storeId would crash the sheet. An empty list shows only the
                // title and hint.
                items(stores, key = { it.storeId }) { s ->
                    Row(modifier = Modifier.fillMaxWidth().clickable { onPick(s) }.padding(vertical = 12.dp)) {
                        Icon(Icons.Rounded.Storefront, null, tint = Somba.green)
                        Spacer(Modifier.width(12.dp))
                        Text(s.label, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold, color = Somba.ink)
                    }
                }
            }
        }
    }
}

@Composable
private fun Message(padding: PaddingValues, text: String, retry: (() -> Unit)? = null) {
    // Scaffold insets are applied first, then the 32.dp margin on top of them.
    Column(Modifier.fillMaxSize().padding(padding).padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Icon(Icons.Rounded.CardMembership, null, modifier = Modifier.size(56.dp), tint = Somba.green)
        Spacer(Modifier.height(12.dp))
        Text(text, style = MaterialTheme.typography.bodyLarge, color = Somba.ink, textAlign = TextAlign.Center)
        // With no retry callback, no button is shown.
        if (retry != null) TextButton(onClick = retry) { Text("Réessayer") }
    }
}
