/*
 * Shows the dialog content for typing a loyalty card number by hand and picking its barcode type,
 * and handles chip taps and confirmation. The caller computes matchesType and tooShort, and all
 * three functions share the same MutableState objects. Editing the number or tapping a chip sets
 * touched to false. A confirm attempt sets it to true. While touched is true, the body shows the
 * length or type-mismatch message. Otherwise it falls back to the externally supplied error.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyCard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.BARCODE_TYPES
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.barcodeTypeLabel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.sombaFieldColors
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

// Body of the type-code dialog: hint, number field, barcode-type chips and the current problem.
@Composable
private fun TypeCodeDialogBody(
    card: LoyaltyCard,
    matchesType: Boolean,
    tooShort: Boolean,
    error: String?,
    text: MutableState<String>,
    type: MutableState<String>,
    touched: MutableState<Boolean>,
) {
    // Scrolls vertically so the chips and the problem message can still be reached when the
    // content is taller than the space given.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // This scanning hint appears only for cards whose mode is exactly "barcode".
        if (card.mode == "barcode") {
            Text(
                "Ce magasin scanne la carte à la caisse. Le plus sûr est de scanner votre carte : le type de code est alors reconnu tout seul.",
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Somba.yellowSoft)
                    .padding(10.dp),
                color = Somba.ink,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            "Tapez les chiffres écrits sous le code-barres de votre carte.",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Both states are read once here, so the error flag and the problem message below use the
        // same snapshot.
        val valueText = text.value
        val touchedFlag = touched.value
        // The field turns red only after a confirm attempt with a mismatched type, and only until
        // the next edit or chip tap.
        val looksWrong = touchedFlag && !matchesType
        // Input is cut to 60 characters. Any edit clears touched, so a stale error disappears
        // while the user corrects the number.
        OutlinedTextField(
            value = valueText,
            onValueChange = {
                text.value = it.take(60)
                touched.value = false
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Numéro de la carte") },
            isError = looksWrong,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            colors = sombaFieldColors(),
        )
        Text("Type de code", color = Somba.green, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
        Text(
            "Dans le doute, gardez Code 128.",
            color = Somba.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each BARCODE_TYPES entry gives one chip, which is selected when its value equals the
            // current type.
            BARCODE_TYPES.forEach { (typeValue, typeLabel) ->
                FilterChip(
                    selected = type.value == typeValue,
                    onClick = { selectBarcodeType(type, touched, typeValue) },
                    label = { Text(typeLabel) },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = Color.White,
                        labelColor = Somba.ink,
                        selectedContainerColor = Somba.green,
                        selectedLabelColor = Color.White,
                    ),
                )
            }
        }
        // The length check comes first, so a two-character code that also fails the type check
        // shows only the length message. When touched is false, the external error is shown. If
        // that error is null, nothing appears.
        val problem = when {
            touchedFlag && tooShort ->
                "Le numéro doit avoir au moins 3 caractères"
            touchedFlag && !matchesType ->
                "Ce numéro ne correspond pas au type ${barcodeTypeLabel(type.value)}. " +
                    "Vérifiez le numéro ou choisissez Code 128."
            else -> error
        }
        if (problem != null) {
            Text(
                problem,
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

/**
 * Stores the chosen type and clears touched, so the mismatch message for the old type vanishes
 * until the user confirms again.
 */
private fun selectBarcodeType(
    type: MutableState<String>,
    touched: MutableState<Boolean>,
    value: String,
) {
    type.value = value
    touched.value = false
}

// Marks the field as touched and only hands the code on when it is long enough and fits the type.
private fun confirmTypeCode(
    matchesType: Boolean,
    tooShort: Boolean,
    onConfirm: (String, String) -> Unit,
    code: String,
    touched: MutableState<Boolean>,
    type: MutableState<String>,
) {
    // Touched is set even when the code is rejected, so the body then shows why. On success,
    // onConfirm receives the code and the type selected at that moment.
    touched.value = true
    if (matchesType && !tooShort) {
        onConfirm(code, type.value)
    }
}
