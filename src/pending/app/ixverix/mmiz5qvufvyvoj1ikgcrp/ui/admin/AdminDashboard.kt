package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Held as a LazyItemScope lambda so it can be handed straight to a lazy list item() call.
 */
internal val storeHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Par magasin",
        style = MaterialTheme.typography.titleMedium,
        color = Somba.green,
        modifier = Modifier.padding(start = 4.dp, top = 4.dp),
    )
}

internal val emptySalesText: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Aucune vente sur cette période.",
        style = MaterialTheme.typography.bodyMedium,
        color = Somba.muted,
        modifier = Modifier.padding(start = 4.dp),
    )
}

/**
 * Typed as ColumnScope content so it can be passed as the body of a Column-based container. The
 * inner Row adds its own 14dp padding.
 */
internal val circuitTestCard: @Composable ColumnScope.() -> Unit = {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(14.dp).fillMaxWidth(),
    ) {
        Box(
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(Somba.yellow),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.Science, null, tint = Somba.onYellow, modifier = Modifier.size(22.dp))
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column all width left after the 40dp tile, the 12dp gap and the
        // arrow, so the arrow stays at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text("Test du circuit", style = MaterialTheme.typography.titleSmall, color = Somba.onYellow)
            // maxLines = 2 cuts a longer hint at the second line.
            Text("Client, admin, magasin, livreur : vérifiez chaque étape",
                style = MaterialTheme.typography.bodySmall, color = Somba.onYellow.copy(alpha = .8f), maxLines = 2)
        }
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = Somba.onYellow)
    }
}

/**
 * The RowScope receiver matches the content slot of Material3 buttons.
 */
internal val confirmLabel: @Composable RowScope.() -> Unit = { Text("Confirmer", color = Somba.green, fontWeight = FontWeight.Bold) }

internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Annuler", color = Somba.muted) }
