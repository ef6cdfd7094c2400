/*
 * Renders one product as a fixed-width clickable card: a tinted thumbnail box on top, then the
 * name, the price and the store name stacked below. Tapping anywhere on the card passes the whole
 * product to onOpen. Products that carry an ad id also report that id through onSeen from a
 * composition effect.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ProductThumb
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/** Target carré : image + nom (2 lignes max) + prix en VERT. */
@Composable
fun ProductItem(p: Product, onOpen: (Product) -> Unit, onSeen: (Long) -> Unit) {
    // Signale l'affichage d'une publicité une fois par identifiant
    p.adId?.let { id ->
        LaunchedEffect(id) { onSeen(id) }
    }
    // The 140dp width is fixed. The whole card is the click target and forwards p unchanged.
    Card(
        onClick = { onOpen(p) },
        modifier = Modifier.width(140.dp),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(1.dp),
    ) {
        Column(Modifier.padding(10.dp)) {
            // The box spans the card's inner width, 140 minus 2×10 padding = 120dp, at 86dp tall.
            // Clip comes before background so the tint follows the 14dp rounded corners.
            androidx.compose.foundation.layout.Box(
                Modifier
                    .fillMaxWidth()
                    .height(86.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Somba.yellowSoft.copy(alpha = 0.6f)),
                contentAlignment = Alignment.Center,
            ) {
                // A 72dp thumbnail centred in the 86dp box leaves 7dp above and below.
                ProductThumb(p, size = 72.dp)
            }
            Spacer(Modifier.height(8.dp))
            // The fixed 40dp height keeps the card the same height whether the name takes one line
            // or two.
            Text(p.fullName, style = MaterialTheme.typography.titleSmall,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.height(40.dp))
            Text(fc(p.price), style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold, color = Somba.green)   // PRIX EN VERT
            // A null store name becomes an empty string, so the line is still laid out.
            Text(p.storeName ?: "", style = MaterialTheme.typography.labelSmall,
                color = Somba.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
