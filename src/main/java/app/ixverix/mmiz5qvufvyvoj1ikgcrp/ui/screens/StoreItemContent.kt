/*
 * Renders one store card by index with an icon chosen per store, reporting any ad as seen and, on
 * tap, recording the click before opening the store.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel

// Rend une carte boutique ; signale la publicité vue puis enregistre le clic avant
// d'ouvrir la fiche.
class StoreItemContent(
    private val items: List<Store>,
    private val vm: AppViewModel,
    private val focus: FocusManager,
    private val onOpenStore: (String) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // Suivi publicitaire : vue (affichage) puis clic.
        s.adId?.let { aid -> LaunchedEffect(aid) { vm.adSeen(aid) } }
        // Pharmacies always get their fixed icon; other stores use the featured entry for their
        // id, falling back to a default icon when there is none.
        val icon = if (s.isPharmacy) "\uD83D\uDC8A" else featured[s.id] ?: "\uD83D\uDED2"
        val commune = vm.commune
        // animateItem needs the LazyItemScope receiver, hence with(scope); the ad click is logged
        // against the store's own id.
        StoreCard(
            store = s,
            iconEmoji = icon,
            commune = commune,
            onClick = {
                focus.clearFocus()
                s.adId?.let { vm.adClicked(it, s.id) }
                onOpenStore(s.id)
            },
            modifier = with(scope) { Modifier.animateItem() },
        )
    }
}
