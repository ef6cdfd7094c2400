/*
 * Draws the summary and empty-state pieces of a driver's screen from plain values passed in by the
 * caller. DriverSummary places three SummaryTile cards side by side: two counts shown as plain
 * numbers and a cash amount formatted by fc. EmptyState shows a centered title with an optional
 * muted message below it.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

@Composable
private fun DriverSummary(toDeliver: Int, doneToday: Int, cash: Int) {
    Row(Modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        SummaryTile("À livrer", "$toDeliver", Somba.green, Color.White, Modifier.weight(1f))
        SummaryTile("Livrées aujourd'hui", "$doneToday", Color.White, Somba.ink, Modifier.weight(1f))
        // Weights 1, 1 and 1.3 sum to 3.3, so the cash tile gets about 39% of the row width left
        // after the two 10dp gaps, giving the formatted amount more room.
        SummaryTile("Cash à encaisser", fc(cash), Somba.yellowSoft, Somba.onYellow, Modifier.weight(1.3f))
    }
}

@Composable
private fun SummaryTile(label: String, value: String, bg: Color, fg: Color, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(18.dp)
    Card(modifier, shape = shape, colors = CardDefaults.cardColors(containerColor = bg)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The value is capped at one line, so a value too wide for its tile is cut off rather
            // than wrapping.
            Text(value, color = fg, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black, maxLines = 1)
            // The label uses the same colour at 75% alpha so it reads as secondary to the value,
            // and it may wrap to two lines.
            Text(label, color = fg.copy(alpha = 0.75f), style = MaterialTheme.typography.labelSmall, maxLines = 2)
        }
    }
}

@Composable
private fun EmptyState(title: String, text: String) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        // Empty or whitespace-only text skips the second Text entirely, so no 4dp gap is left
        // under the title.
        if (text.isNotBlank()) Text(text, color = Somba.muted, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp))
    }
}
