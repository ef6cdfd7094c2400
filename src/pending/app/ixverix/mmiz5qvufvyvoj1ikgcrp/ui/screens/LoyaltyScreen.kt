/*
 * Adds or replaces a loyalty card through a sequence of dialogs chosen by an AddStep value: an
 * optional replace confirmation, a choice between the camera scanner and typing, and a typed-code
 * dialog. A scanned barcode goes to the typing dialog for review, while a scan for a card in any
 * other mode is saved at once as a QR code. Both saves go through vm.saveLoyaltyCard and are
 * followed by onSaved, and each cancel path calls onDismiss.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyCard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlinx.coroutines.launch

/**
 * askReplace matters only when the card already has a non-blank code; startTyping skips the Choose
 * step, both at the start and after the replace confirmation. replaceCard records that the user
 * agreed to replace and becomes the replace flag of a typed save; it is reset on cancel and after
 * saving.
 */
@Composable
fun LoyaltyAddFlow(
    vm: AppViewModel,
    card: LoyaltyCard,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
    askReplace: Boolean = true,
    startTyping: Boolean = false,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val feedback = LocalHapticFeedback.current
    val hasExisting = !card.code.isNullOrBlank()
    // Example: a card with code "1234" and default flags starts on Replace; the same card with
    // askReplace = false and startTyping = true starts on Type; a card with no code and default
    // flags starts on Choose.
    var step by remember {
        mutableStateOf(
            when {
                hasExisting && askReplace -> AddStep.Replace
                startTyping -> AddStep.Type
                else -> AddStep.Choose
            }
        )
    }
    var replaceCard by remember { mutableStateOf(false) }
    // Raw value of a scanned barcode, used to prefill the Type step; set to null after a failed
    // scan.
    var scannedCode by remember { mutableStateOf<String?>(null) }
    val isBarcode = card.mode == "barcode"

    when (step) {
        AddStep.Replace -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Remplacer la carte existante ?") },
            text = {
                Text(
                    "Vous avez déjà une carte ${card.storeName} enregistrée " +
                        "(${maskedLoyaltyCode(card.code)}). La nouvelle carte remplacera l'ancienne.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    replaceCard = true
                    step = if (startTyping) AddStep.Type else AddStep.Choose
                }) { Text("Remplacer") }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) { Text("Annuler") }
            },
        )
        AddStep.Choose -> AlertDialog(
            onDismissRequest = { replaceCard = false; onDismiss() },
            title = { Text("Carte ${card.storeName}") },
            text = {
                Column {
                    Text("Scanner le code-barres ou le QR code au verso de votre carte.", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(10.dp))
                    // The context is cast to an Activity for the scanner client, so the cast
                    // throws ClassCastException when this is composed under any other context.
                    Button(onClick = {
                        val module = GmsBarcodeScanning.getClient(context as android.app.Activity)
                        module.startScan()
                            .addOnSuccessListener { code ->
                                if (isBarcode) {
                                    // Barcode-mode cards are not saved here: the scanned value
                                    // goes into TypeCodeDialog for the user to confirm or correct.
                                    scannedCode = code.rawValue
                                    step = AddStep.Type
                                } else {
                                    feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                    scope.launch {
                                        // This immediate save always uses format "qr" and replace
                                        // = true, whatever replaceCard holds.
                                        vm.saveLoyaltyCard(card.storeKey, card.storeName, code.rawValue, "qr", replace = true)
                                        onSaved()
                                    }
                                }
                            }
                            .addOnFailureListener {
                                // A scan failure falls back to the Type step, which then shows the
                                // card's saved code or an empty field.
                                scannedCode = null
                                step = AddStep.Type
                            }
                    }) {
                        Icon(Icons.Default.QrCodeScanner, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Scanner avec la caméra")
                    }
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = { step = AddStep.Type }) {
                        Text("Saisir manuellement (fallback)")
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("L'app cherche d'abord sur le code-barres, puis le QR code.", style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = {
                TextButton(onClick = { replaceCard = false; onDismiss() }) { Text("Annuler") }
            },
        )
        // askReplace here only changes the confirm label; the replace flag of the save comes from
        // replaceCard when onSave runs.
        AddStep.Type -> TypeCodeDialog(
            card = card,
            askReplace = replaceCard,
            initialCode = scannedCode,
            onDismiss = { replaceCard = false; onDismiss() },
            onSave = { code, mode ->
                scope.launch {
                    // The haptic, the reset of replaceCard and onSaved follow once saveLoyaltyCard
                    // returns.
                    vm.saveLoyaltyCard(card.storeKey, card.storeName, code, mode, replace = replaceCard)
                    feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    replaceCard = false
                    onSaved()
                }
            },
        )
    }
}

@Composable
private fun TypeCodeDialog(
    card: LoyaltyCard,
    askReplace: Boolean,
    initialCode: String?,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit,
) {
    // Keyed on card and initialCode, so a new scan result replaces the text in the field; without
    // a scan it falls back to the card's saved code or an empty string.
    var code by remember(card, initialCode) { mutableStateOf(initialCode ?: card.code.orEmpty()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Code ${card.storeName}") },
        text = {
            Column {
                Text("Tapez le code inscrit sur votre carte de fidélité.")
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    label = { Text("Code de fidélité") },
                )
                Spacer(Modifier.height(10.dp))
                Text("Le code-barres est affiché en haut. Les 4 derniers chiffres sont visibles dans la liste.", style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val mode = when {
                    // The digit test runs on the untrimmed text and an empty string counts as all
                    // digits: "12345" gives "barcode", "12345 " gives "qr" yet saves "12345", and
                    // "" gives "barcode".
                    code.all { it.isDigit() } -> "barcode"
                    else -> "qr"
                }
                onSave(code.trim(), mode)
            }) { Text(if (askReplace) "Remplacer" else "Enregistrer") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Annuler") }
        },
    )
}

/**
 * Replace asks before overwriting a saved code, Choose offers the scanner or typing, and Type
 * shows TypeCodeDialog.
 */
private enum class AddStep { Replace, Choose, Type }
