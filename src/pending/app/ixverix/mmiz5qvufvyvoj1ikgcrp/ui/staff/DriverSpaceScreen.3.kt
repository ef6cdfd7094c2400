package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Part of the driver space screen: shows the tracking card with its
 * shared-position status and the section title.
 */
@Composable
private fun TrackingCard(
    running: Boolean,
    denied: Boolean,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Taps only call onRetry while sharing is off; once running, the card stays clickable but a
    // tap does nothing.
    Card(
        onClick = { if (!running) onRetry() },
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (running) Somba.greenSoft else Somba.yellowSoft,
        ),
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(if (running) Somba.green else Somba.yellow))
            Spacer(modifier = Modifier.width(12.dp))
            // Weight 1f lets the text take the width left after the dot and spacer, so long
            // messages wrap instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    if (running) "Position partagée avec le client" else "Position non partagée",
                    color = if (running) Somba.green else Somba.onYellow,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = when {
                        running -> "Mise à jour toutes les 30 secondes pendant la livraison."
                        denied -> "Autorisez la localisation pour que le client voie votre moto arriver. Appuyez pour réessayer."
                        else -> "Appuyez pour partager votre position avec le client."
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = (if (running) Somba.green else Somba.onYellow).copy(alpha = 0.85f),
                )
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleMedium,
        color = Somba.green,
        modifier = Modifier.padding(start = 4.dp, top = 4.dp),
    )
}
