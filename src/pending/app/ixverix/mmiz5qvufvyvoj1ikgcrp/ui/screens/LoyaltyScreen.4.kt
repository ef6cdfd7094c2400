package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyCard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.hexColor
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.scanLoyaltyCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun isBusy(state: MutableState<Boolean>) = state.value
private fun setBusy(state: MutableState<Boolean>, busy: Boolean) { state.value = busy }
private fun selectedCard(state: MutableState<LoyaltyCard?>) = state.value
private fun pendingCard(state: MutableState<LoyaltyCard?>) = state.value
private fun editedCard(state: MutableState<LoyaltyCard?>) = state.value
private fun removedCard(state: MutableState<LoyaltyCard?>) = state.value
private fun storeIdNotice(state: MutableState<String>) = state.value
private fun currentNotice(state: MutableState<Pair<String, String>?>) = state.value

// Scans a new code for the card; a scan error is shown as the card's notice.
private fun rescan(
    context: Context,
    notice: MutableState<Pair<String, String>?>,
    scope: CoroutineScope,
    noticeId: MutableState<String>,
    model: AppViewModel,
    haptics: HapticFeedback,
    card: LoyaltyCard,
) {
    // Clears any earlier notice first, so a stale message is not left beside this card while the
    // new scan runs.
    notice.value = null
    scanLoyaltyCard(context, { code, format ->
        noticeId.value = card.storeId
        scope.launch {
            model.rescanSavedCard(card, code, format) { result ->
                result
                    .onSuccess {
                        noticeId.value = ""
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        notice.value = card.storeId to "Carte mise à jour ✓"
                    }
                    .onFailure {
                        noticeId.value = ""
                        // The notice pair always starts with the storeId, so only the card with
                        // that storeId shows the message.
                        notice.value = card.storeId to "La carte n'a pas été enregistrée : réessayez depuis Réglages."
                    }
            }
        }
    }, { message ->
        notice.value = card.storeId to message
    })
}

private fun onCardSaved(
    card: LoyaltyCard,
    savedCard: MutableState<LoyaltyCard?>,
    notice: MutableState<Pair<String, String>?>,
) {
    // Clears the pending card before setting the notice, which is keyed by storeId like the
    // others.
    savedCard.value = null
    notice.value = card.storeId to "Carte enregistrée ✓"
}

private fun onCardUpdated(
    card: LoyaltyCard,
    updatedCard: MutableState<LoyaltyCard?>,
    notice: MutableState<Pair<String, String>?>,
) {
    // Same order as onCardSaved: reset the pending card, then post the notice for its storeId.
    updatedCard.value = null
    notice.value = card.storeId to "Carte mise à jour ✓"
}

private fun confirmRemove(
    scope: CoroutineScope,
    removedCard: MutableState<LoyaltyCard?>,
    model: AppViewModel,
    card: LoyaltyCard,
    notice: MutableState<Pair<String, String>?>,
) {
    // Clearing the pending removal before launching dismisses the confirmation without waiting for
    // the removal to finish.
    removedCard.value = null
    scope.launch {
        model.removeLoyaltyCard(card)
        // Cleared only after removal completes, since the notice may be keyed by the storeId of
        // the card just removed.
        notice.value = null
    }
}

@Composable
private fun EmptyCards() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(
                imageVector = Icons.Default.QrCode,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(34.dp),
            )
            Text("Aucune carte pour le moment", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text(
                "Cliquez sur « Adhérer » en haut pour ajouter des cartes où vous faites vos courses.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun SavedCard(
    card: LoyaltyCard,
    busy: Boolean,
    notice: String?,
    onShow: () -> Unit,
    onScan: () -> Unit,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
) {
    val background = hexColor(card.logoColor)
    // The text colour has white as its fallback; the background colour is given no explicit one.
    val onBackground = hexColor(card.logoTextColor, Color.White)

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = background),
    ) {
        // Passing this hands over the Card's ColumnScope, so the content is laid out inside the
        // card's column.
        savedCardContent(card, onShow, notice, busy, onBackground, onEdit, onScan, onRemove, this)
    }
}
