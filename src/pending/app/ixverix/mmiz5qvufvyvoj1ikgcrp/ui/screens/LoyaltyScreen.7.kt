/*
 * Resolves the accent colour for a loyalty card from its brand key or stored hex colour, with a
 * fixed fallback.
 */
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

/**
 * Lookup is an exact match on the card's brandKey, so a key that differs in case or spelling
 * misses and accentFor moves on to the card's hex colour.
 */
private val BRAND_ACCENTS: Map<String, Color> = mapOf(
    "decathlon" to Color(0xFF0082C3),
    "intermarche" to Color(0xFFE30613),
    "bricomarche" to Color(0xFF7DA30E),
    "hotel_ibis" to Color(0xFFDB881E),
)

/**
 * Last fallback of accentFor, reached when the brand key has no entry and the card's hex colour is
 * null or fails to parse as a hexadecimal number.
 */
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
