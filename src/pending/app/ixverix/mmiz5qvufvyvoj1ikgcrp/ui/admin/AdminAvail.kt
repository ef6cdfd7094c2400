/*
 * Shows an admin subscreen of pharmacy availability rows computed from the given stats, headed by
 * an info banner, with an empty-state hint when no rows come back and a back icon wired to
 * onClose.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

@Composable
internal fun AdminAvailOverlay(
    stats: AdminStats,
    toast: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Keyed on stats, so the rows are recomputed only when a different stats value arrives, not on
    // every recomposition.
    val rows = remember(stats) {
        // The 30 here must stay in step with the "30 derniers jours" banner text below.
        AdminAnalytics.availabilityByDay(stats.cityIds, 30, stats.pharmacies.size)
    }

    AdminSubscreen(
        onClose = onClose,
        title = { Text("Disponibilité pharmacies") },
        navIcon = { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Retour") },
    ) {
        item { InfoBanner("30 derniers jours. Une pharmacie retirée des partenaires ne reçoit plus les demandes des clients, mais reste visible dans l'app.") }
        if (rows.isEmpty()) {
            item { Text("Aucune pharmacie dans vos villes pour l'instant. Ajoutez-en dans l'onglet Magasins (type Pharmacie).", modifier = Modifier.padding(8.dp), color = Somba.muted, style = MaterialTheme.typography.bodyMedium) }
        } else {
            // Row labels serve as lazy-list keys, so they must be unique; duplicate keys make the
            // lazy list throw.
            items(rows, key = { it.label }) { item ->
                AvailabilityRow(item = item, onToggle = { toast("Gestion des partenaires (bientôt).") })
            }
        }
        // Bottom spacing so the last row isn't flush with the screen edge.
        item { Spacer(Modifier.height(24.dp)) }
    }
}
