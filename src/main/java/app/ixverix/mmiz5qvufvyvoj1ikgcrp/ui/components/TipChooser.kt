/*
 * Renders a tip picker for the delivery rider: preset chips from SombaConfig.TIP_PRESETS, plus an
 * "Autre montant" chip that opens a digit-only text field. The composable keeps no tip of its own.
 * It reports each choice through onTip and reads the current amount back from tip, so the caller
 * must store the value and pass it in again. Local state tracks only whether the custom field is
 * open and what raw text it holds. validTip applies the same upper bound that the field marks as
 * an error.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Pourboire pour le livreur : 100 % au livreur, sans commission,
 * réglé avec le paiement.
 *
 * @param tip montant en FCFA (0 = pas de pourboire)
 * @param onTip rappel du montant choisi
 */
@Composable
fun TipChooser(tip: Int, onTip: (Int) -> Unit, modifier: Modifier = Modifier) {
    val haptic = LocalHapticFeedback.current
    // The field starts open, prefilled with the amount, when the incoming tip matches no preset.
    // These states are remembered without a key, so a later change to tip does not reset them.
    var showCustom by remember { mutableStateOf(tip !in SombaConfig.TIP_PRESETS) }
    var customText by remember { mutableStateOf(if (tip !in SombaConfig.TIP_PRESETS) tip.toString() else "") }

    val chipColors = FilterChipDefaults.filterChipColors(
        containerColor = Color.White,
        labelColor = Somba.ink,
        selectedContainerColor = Somba.green,
        selectedLabelColor = Color.White
    )

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A preset chip counts as selected only while the custom field is closed, so a typed
            // amount equal to a preset never lights two chips.
            SombaConfig.TIP_PRESETS.forEach { preset ->
                FilterChip(
                    selected = !showCustom && tip == preset,
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        showCustom = false
                        onTip(preset)
                    },
                    label = { Text(if (preset == 0) "Pas de pourboire" else fc(preset)) },
                    colors = chipColors
                )
            }
            // Reopening the custom field reports the text kept from earlier, or 0 when it is
            // empty, so a previous custom amount is restored.
            FilterChip(
                selected = showCustom,
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    showCustom = true
                    onTip(customText.toIntOrNull() ?: 0)
                },
                label = { Text("Autre montant") },
                colors = chipColors
            )
        }
        if (showCustom) {
            // Empty text counts as 0.
            val value = customText.toIntOrNull() ?: 0
            // Uses the same MAX_TIP cap as validTip.
            val isError = value > SombaConfig.MAX_TIP
            // Input is cut to at most six digits, so the largest value is 999999 and toIntOrNull
            // cannot overflow. An amount above MAX_TIP still reaches onTip; only the error state
            // marks it.
            OutlinedTextField(
                value = customText,
                onValueChange = { v ->
                    val digits = v.filter { it.isDigit() }.take(6)
                    customText = digits
                    onTip(digits.toIntOrNull() ?: 0)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Montant (FCFA)") },
                supportingText = {
                    Text(if (isError) "Maximum ${fc(SombaConfig.MAX_TIP)}"
                    else "100 % pour le livreur")
                },
                isError = isError,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                colors = sombaFieldColors()
            )
        } else {
            // Shown while a preset chip is selected, in place of the field.
            Text(
                "100 % pour le livreur, sans commission. Réglé avec votre paiement.",
                style = MaterialTheme.typography.bodySmall,
                color = Somba.muted
            )
        }
    }
}

/**
 * The range is inclusive, so 0 (no tip) and MAX_TIP both pass, and any negative amount fails.
 */
fun validTip(tip: Int): Boolean = tip in 0..SombaConfig.MAX_TIP
