/*
 * Draws one admin store card row: a logo, the name, a dot-separated meta line, then either the
 * approval tag or a visibility status, and an active switch only while the store has no approval
 * status. Everything is read from the Store passed in, and the switch holds no state of its own,
 * so it only moves when a Store with a different active flag is passed.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.StoreLogo
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ratingText
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

@Composable
internal fun ColumnScope.StoreCardContent(store: Store, model: AdminViewModel) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Inactive stores show the logo at 45% opacity.
        Box(Modifier.alpha(if (store.active) 1f else 0.45f)) { StoreLogo(store, 56.dp) }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(store.name, style = MaterialTheme.typography.titleMedium, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // listOfNotNull drops absent parts. With no rating and ratingCount 0, the first part
            // reads "Pas encore noté". With no rating and a nonzero count, the rating part
            // disappears, and a null productCount drops the products part. For example, a rating
            // with 12 ratings, 30 minutes and 8 products gives the rating text with "(12)", the
            // commune, "30 min" and "8 produits", joined by " · ".
            val meta = listOfNotNull(
                store.rating?.let { "★ ${ratingText(it)} (${store.ratingCount})" } ?: "Pas encore noté".takeIf { store.ratingCount == 0 },
                store.commune,
                "${store.deliveryMinutes} min",
                store.productCount?.let { "$it produits" }
            ).joinToString(" · ")
            Text(meta, color = Somba.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            // Only an explicit count of 0 counts as an empty catalog; a null productCount does
            // not.
            val noCatalog = store.productCount == 0
            if (store.approval.isNotEmpty()) {
                ApprovalTag(store.approval, store.refuseReason, Modifier.padding(top = 4.dp))
            } else {
                Text(
                    text = when {
                        !store.active -> "Masqué aux clients"
                        noCatalog -> "Aucun produit, invisible pour les clients"
                        else -> "Visible par les clients"
                    },
                    color = when {
                        !store.active -> Somba.muted
                        noCatalog -> Somba.onYellow
                        else -> Somba.green
                    },
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = if (store.active && noCatalog) FontWeight.Bold else null,
                    // Fond jaune pâle quand la boutique active n'a aucun produit
                    modifier = if (store.active && noCatalog) {
                        // The first padding sits outside the clipped yellow shape as a top margin;
                        // the last one pads the text inside it.
                        Modifier
                            .padding(top = 2.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Somba.yellowSoft)
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    } else Modifier
                )
            }
        }
        // Pas de toggle tant que la boutique a un statut d'approbation
        if (store.approval.isEmpty()) {
            // Remembered per store so recomposition reuses the lambda; it labels the switch with
            // the store's name.
            val toggleSemantics = remember(store) { { s: SemanticsPropertyReceiver -> s.contentDescription = "Boutique ${store.name}" } }
            // Keyed on both model and store, so a new callback is built whenever either changes.
            val onToggle = remember(model, store) { StoreActiveToggle(model, store) }
            Switch(
                checked = store.active,
                onCheckedChange = onToggle,
                modifier = Modifier.semantics(properties = toggleSemantics),
                colors = sombaSwitchColors()
            )
        }
    }
}
