/*
 * Shows the pharmacy availability admin screen and the row drawn for each pharmacy in it.
 * AdminAvailScreen asks the view model to load once, then reads vm.avail on every recomposition
 * and shows a spinner, an error with retry, or the loaded content. The loaded content is a global
 * switch with request counts, followed by one row per store in sorted order. Switch changes go
 * straight to the view model, which holds all the state this screen shows. PharmacyRow keeps no
 * state of its own: it renders one AdminAvailStore and hands switch changes to its caller, which
 * also decides when the row is busy.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAvailStore
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ErrorState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * « Vérifier la disponibilité » : l'interrupteur global, les chiffres des demandes et, pour chaque
 * pharmacie, son interrupteur de partenaire.
 */
@Composable
fun AdminAvailScreen(vm: AdminViewModel, onBack: () -> Unit) {
    // Keyed on Unit, so the load runs once when the screen enters composition, not on every
    // recomposition; the retry in the error state calls the same load.
    LaunchedEffect(Unit) { vm.loadAvail() }
    AdminSubscreen(
        onClose = onBack,
        title = { Text("Disponibilité pharmacies") },
        navIcon = backArrowIcon,
    ) {
        when (val s = vm.avail) {
            // A null value, before any load has set it, gets the same spinner as a load in
            // progress.
            null, Loadable.Loading -> item(key = "loading") { Spinner() }
            is Loadable.Failed -> item(key = "failed") { ErrorState(s.message, onRetry = { vm.loadAvail() }) }
            is Loadable.Ready -> {
                val a = s.data
                item(key = "global") {
                    EditorCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("Vérifier la disponibilité", style = MaterialTheme.typography.titleSmall)
                                Text(
                                    "Les clients demandent aux pharmacies partenaires si un médicament est disponible.",
                                    color = Somba.muted,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // The switch shows a.enabled as loaded and does not flip by itself; it
                            // changes only once vm.avail is updated.
                            Switch(
                                checked = a.enabled,
                                onCheckedChange = { vm.setAvailEnabled(it) },
                                modifier = Modifier.semantics { contentDescription = "Vérifier la disponibilité" },
                                colors = sombaSwitchColors(),
                            )
                        }
                        // Example: requests 12, unanswered 3 and ordered 5 give "12 demande(s) · 3
                        // sans réponse · 5 commandée(s)".
                        Text(
                            "${a.requests} demande(s) · ${a.unanswered} sans réponse · ${a.ordered} commandée(s)",
                            color = Somba.green,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
                // The sorted copy drives both the empty check and the list, so item indices below
                // refer to this order, not to the order of a.stores.
                val stores = a.stores.sortedWith(AvailNameComparator<Any>())
                // With no stores the hint item is added and items below is called with a count of
                // zero, so nothing follows the hint.
                if (stores.isEmpty()) item(key = "empty") {
                    Text(
                        "Aucune pharmacie dans vos villes pour l'instant. Ajoutez-en dans l'onglet Magasins (type Pharmacie).",
                        Modifier.padding(8.dp),
                        color = Somba.muted,
                    )
                }
                // Keys come from each store's id, so rows keep their identity when a reload
                // changes the sorted order.
                items(stores.size, key = AvailItemKey({ it.id }, stores), contentType = AvailItemContentType(AvailNullKey, stores)) {
                    AvailItemContent(stores, vm)(this, it)
                }
            }
        }
    }
}

/** Une pharmacie : ses demandes et son interrupteur de partenaire, bloqué pendant l'envoi. */
@Composable
internal fun PharmacyRow(store: AdminAvailStore, busy: Boolean, onToggle: (Boolean) -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(store.name, style = MaterialTheme.typography.titleSmall)
                // avgMinutes is optional. When present, toInt truncates it, so 12.8 shows as "12
                // min en moyenne"; when null, the segment is left out, e.g. "5 demande(s) · 3
                // répondue(s)".
                Text(
                    "${store.requests} demande(s) · ${store.answered} répondue(s)" +
                        (store.avgMinutes?.let { " · ${it.toInt()} min en moyenne" } ?: ""),
                    color = Somba.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(if (store.partner) "Partenaire" else "Retirée des partenaires", color = if (store.partner) Somba.green else Somba.muted, style = MaterialTheme.typography.labelMedium)
            }
            // While busy the switch ignores taps, and checked follows store.partner, so the shown
            // state changes only when the caller passes an updated store.
            Switch(
                checked = store.partner,
                onCheckedChange = onToggle,
                enabled = !busy,
                modifier = Modifier.semantics { contentDescription = "Partenaire ${store.name}" },
                colors = sombaSwitchColors(),
            )
        }
    }
}
