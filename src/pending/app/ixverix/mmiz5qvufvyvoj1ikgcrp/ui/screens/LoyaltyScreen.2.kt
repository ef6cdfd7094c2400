package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyCard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.StoreLogo
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.YellowButton
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.scanLoyaltyCard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import kotlinx.coroutines.launch

/**
 * Sheet for attaching a loyalty card to a store. It closes through onDone only after a successful
 * save or a dismissal outside a save.
 */
@Composable
private fun LoyaltyAddFlow(
    card: LoyaltyCard,
    model: AppViewModel,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val feedback = LocalHapticFeedback.current
    val context = androidx.compose.ui.platform.LocalContext.current
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var step by remember { mutableStateOf(AddStep.Pick) }

    // Saves the number and barcode format for this card's store. It runs both for scanned cards
    // and through the scan callback below.
    fun save(number: String, format: String) {
        saving.value = true
        error.value = null
        scope.launch {
            val result = model.saveLoyaltyCard(card.storeId, number, format)
            result.onSuccess {
                feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                onDone()
            }
            // If the failure has no message, a fixed French fallback is shown instead, so the
            // error banner is never empty.
            result.onFailure { error.value = it.message ?: "Enregistrement impossible. Réessayez." }
            // This is reset after either outcome, so a failed save leaves the buttons usable for a
            // retry. On success it runs after onDone().
            saving.value = false
        }
    }

    val input = card.cardInput

    // Closing is ignored while a save is running, so the sheet cannot be dismissed with a request
    // still pending.
    Sheet(title = "Ma carte ${card.name}", onClose = { if (!saving.value) onDone() }) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StoreLogo(card.asStore, size = 44.dp)
                Spacer(Modifier.width(12.dp))
                Text(
                    if (input == CardInput.Scan) {
                        "Ce magasin scanne la carte à la caisse. " +
                            "Scannez votre carte avec l'appareil photo : le même code-barres " +
                            "sera joint à vos commandes."
                    } else {
                        "Ce magasin prend votre numéro de carte. " +
                            "Scannez la carte ou tapez le numéro."
                    },
                    color = Somba.ink,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Taps during a save are dropped, which keeps a second save from starting in parallel.
            // Any earlier error is cleared before the camera opens.
            YellowButton(
                text = if (saving.value) "Enregistrement…" else "Scanner ma carte",
                onClick = {
                    if (saving.value) return@YellowButton
                    error.value = null
                    scanLoyaltyCard(
                        context = context,
                        onResult = ::save,
                        onError = { error.value = it },
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // While saving, a spinner replaces the scanner icon, matching the
                // "Enregistrement…" label.
                if (saving.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Somba.onYellow,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(Icons.Rounded.QrCodeScanner, null, tint = Somba.onYellow)
                }
            }
            // This is also blocked while saving, and it clears the error so an old scan failure
            // does not carry over.
            OutlinedButton(
                onClick = {
                    if (saving.value) return@OutlinedButton
                    error.value = null
                    step = AddStep.Type
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Rounded.Keyboard, null, tint = Somba.blue, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Taper le numéro à la place", color = Somba.ink)
            }
            // Scan errors and save errors share this one slot. Only the latest message is shown.
            error.value?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Somba.redSoft)
                        .padding(10.dp),
                    color = Somba.red,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
