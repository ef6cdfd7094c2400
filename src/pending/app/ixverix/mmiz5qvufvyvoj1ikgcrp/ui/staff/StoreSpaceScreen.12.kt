package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * The modifier goes to the Card, so the caller sets the tile's size and position; the column
 * inside fills whatever width the card gets.
 */
@Composable private fun SalesTile(label: String, value: String, caption: String, modifier: Modifier = Modifier, accent: Boolean = false) {
    // An accent tile switches every text colour to onYellow so the text stays readable on the
    // yellow background.
    Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = if (accent) Somba.yellowSoft else Color.White), modifier = modifier) {
        // Value is kept to one line with an ellipsis, and caption to two lines, so tiles in a row
        // keep similar heights.
        Column(Modifier.padding(14.dp).fillMaxWidth()) { Text(label, style = MaterialTheme.typography.labelMedium, color = if (accent) Somba.onYellow else Somba.muted); Text(value, style = MaterialTheme.typography.titleLarge, color = if (accent) Somba.onYellow else Somba.ink, maxLines = 1, overflow = TextOverflow.Ellipsis); Text(caption, style = MaterialTheme.typography.labelSmall, color = if (accent) Somba.onYellow.copy(alpha = 0.75f) else Somba.muted, maxLines = 2) }
    }
}
