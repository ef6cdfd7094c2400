/*
 * Draws one lazy-list row for the ad at the given index: its approval tag above its card, 4 dp
 * apart, with a click on the card passing the ad's id to onOpen.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Ad
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.AdListCard

/**
 * Rendu de chaque élément de la liste des campagnes : statut de modération
 * puis carte de l'annonce.
 */
class AdCampaignsListItemContent(
    private val items: List<Ad>,
    private val onOpen: (Long) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // animateItem is an extension on LazyItemScope, so the scope must be the receiver here.
        with(scope) {
            // An index outside items throws.
            val ad = items[index]
            Column(
                modifier = Modifier.animateItem(),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                ApprovalTag(ad.approval, ad.refuseReason)
                AdListCard(ad, onClick = { onOpen(ad.id) })
            }
        }
    }
}
