package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyCard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.BARCODE_TYPES
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.barcodeFits
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.normalizeForType
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

private val BRAND_ACCENTS: Map<String, Color> = mapOf(
    "decathlon" to Color(0xFF0082C3),
    "intermarche" to Color(0xFFE30613),
    "bricomarche" to Color(0xFF7DA30E),
    "hotel_ibis" to Color(0xFFDB881E),
)

private val DEFAULT_ACCENT = Color(0xFF0A6640)

/**
 * Brand table wins, then the card's hex colour, then the default. The hex is forced opaque, so
 * "#1A2B3C" becomes 0xFF1A2B3C, and a text that won't parse falls through to DEFAULT_ACCENT.
 */
internal fun accentFor(card: LoyaltyCard): Color =
    BRAND_ACCENTS[card.brandKey]
        ?: card.logoColorHex?.let { hex ->
            runCatching { Color(hex.removePrefix("#").toLong(16) or 0xFF000000) }.getOrNull()
        }
        ?: DEFAULT_ACCENT

// ---------------------------------------------------------------------------
// Typed-code editor
// ---------------------------------------------------------------------------
@Composable
private fun TypeCodeDialog(
    card: LoyaltyCard,
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSave: (code: String, format: String) -> Unit,
) {
    // remember has no keys, so these fields take the card's values once. Later changes to card
    // don't reset what the user has typed.
    var code by remember { mutableStateOf(card.code ?: "") }
    // A null card.format matches no entry either, so it also starts on CODE_128.
    var format by remember {
        // Keep the card's format only when it is a known barcode type
        mutableStateOf((if (BARCODE_TYPES.any { it.first == card.format }) card.format else null) ?: "CODE_128")
    }
    var parts by remember { mutableStateOf(false) }

    // This is recomputed on every recomposition from the current code and format. Everything
    // below, including what gets saved, uses the normalized text, not the raw input.
    val cleaned = normalizeForType(code, format)
    // The length is checked after normalization, so "ab " or similar input still counts as too
    // short when fewer than 3 characters remain.
    val tooShort = cleaned.length < 3
    val fits = !tooShort && barcodeFits(cleaned, format)

    // The save button stays visible but ignores clicks while busy or while the cleaned code
    // doesn't fit. onSave only ever receives the cleaned code.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { if (fits && !busy) onSave(cleaned, format) },
            ) {
                Text(
                    if (busy) "Enregistrement…" else "Enregistrer",
                    color = Somba.green,
                    fontWeight = FontWeight.Bold,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Annuler") }
        },
        title = { Text("Carte ${card.storeName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text(
                    "Tapez le code de votre carte tel qu'il est écrit.",
                    color = Somba.secondaryText,
                    style = MaterialTheme.typography.bodySmall,
                    fontSize = 12.sp,
                )

                Text("Format du code-barres", color = Somba.secondaryText, style = MaterialTheme.typography.labelSmall)
                // Picking a format also switches the multi-part option off.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    BARCODE_TYPES.forEach { entry ->
                        val on = format == entry.first
                        Surface(
                            shape = CircleShape,
                            color = if (on) Somba.green else Somba.green.copy(alpha = 0.10f),
                            onClick = {
                                format = entry.first
                                parts = false
                            },
                        ) {
                            Text(
                                entry.second,
                                color = if (on) Color.White else Somba.green,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                            )
                        }
                    }
                }

                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    placeholder = {
                        Text(if (parts) "1234567890123, 12345678" else "41250501234567")
                    },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                    modifier = Modifier.fillMaxWidth(),
                )

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(
                        checked = parts,
                        onCheckedChange = { parts = it },
                        modifier = Modifier.size(40.dp, 24.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("Multi-parties (séparer par des virgules)", fontSize = 12.sp)
                }

                when {
                    // Too-short takes precedence, so the too-long message only shows once at least
                    // 3 characters remain.
                    tooShort -> Text("Saisissez le code.", color = Color(0xFFD97706), fontSize = 12.sp)
                    !fits -> Text("Ce code est trop long : il ne tiendra pas dans le code-barres.", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
                // The caller's error is shown alongside, not instead of, the local length
                // messages.
                if (error != null) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }
        },
    )
}
