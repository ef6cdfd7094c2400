package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.sombaFieldColors
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import kotlinx.coroutines.launch

@Composable
private fun PriceDialog(
    product: Product,
    vm: StoreSpaceViewModel,
    onDismiss: () -> Unit,
) {
    val priceText = remember { mutableStateOf(product.price.toString()) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Only the digits of the typed text count towards the price.
    val priceValue = priceText.value.filter { it.isDigit() }.toIntOrNull()

    fun save() {
        // Empty input gives null and "0" gives zero; both are rejected.
        if (priceValue != null && priceValue > 0) {
            // Set before launching so both buttons and outside dismissal are disabled until
            // setPrice answers, preventing a second submission.
            saving.value = true
            errorText.value = null
            scope.launch {
                // setPrice yields null on success, which closes the dialog; any other value is an
                // error message shown under the field.
                when (val failure = vm.setPrice(product, priceValue)) {
                    null -> onDismiss()
                    else -> {
                        errorText.value = failure
                        // Only the failure path re-enables the buttons for a retry; on success the
                        // dialog closes while still saving.
                        saving.value = false
                    }
                }
            }
        } else {
            errorText.value = "Saisissez un prix valide"
        }
    }

    // Tapping outside or pressing back is ignored while a save is in flight.
    AlertDialog(
        onDismissRequest = { if (!saving.value) onDismiss() },
        confirmButton = {
            TextButton(onClick = ::save, enabled = !saving.value) {
                Text(
                    if (saving.value) "Patientez…" else "Enregistrer",
                    color = Somba.green, fontWeight = FontWeight.Bold,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !saving.value) { Text("Annuler") }
        },
        title = { Text("Modifier le prix") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(product.fullName, color = Somba.muted, style = MaterialTheme.typography.bodyMedium)
                // Input keeps only digits and at most eight of them, so the largest value
                // (99,999,999) still fits an Int and toIntOrNull never returns null from overflow.
                OutlinedTextField(
                    value = priceText.value,
                    onValueChange = { v ->
                        priceText.value = v.filter { ch -> ch.isDigit() }.take(8)
                        errorText.value = null
                    },
                    textStyle = MaterialTheme.typography.titleLarge,
                    label = { Text("Prix") },
                    suffix = { Text("FCFA") },
                    supportingText = {
                        Text(
                            errorText.value ?: priceValue?.formatted() ?: "",
                            color = if (errorText.value != null) Somba.brick else Somba.muted,
                        )
                    },
                    isError = errorText.value != null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = sombaFieldColors(),
                )
            }
        },
    )
}
