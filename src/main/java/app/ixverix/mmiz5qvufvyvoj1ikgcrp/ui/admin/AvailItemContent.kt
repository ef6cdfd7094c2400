/*
 * Renders the list row at an index as a PharmacyRow, and marks it busy while the view model's
 * busyAvail set contains the store's id.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAvailStore

/**
 * Contenu d'une ligne de la liste de disponibilité des pharmacies.
 */
internal class AvailItemContent(
    private val items: List<AdminAvailStore>,
    private val vm: AdminViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val store = items[index]
        // Keyed on vm and store, so the same toggle instance survives recomposition until either
        // one changes.
        val onToggle = remember(vm, store) { AvailPharmacyToggle(vm, store) }
        PharmacyRow(
            store = store,
            busy = vm.busyAvail.contains(store.id),
            onToggle = onToggle,
        )
    }
}
