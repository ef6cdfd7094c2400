/*
 * Renders one product search result by index, reporting any ad as seen and, on tap, recording the
 * click before opening the product.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusManager

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel

// Rend une ligne produit ; signale la publicité vue puis enregistre le clic avant
// d'ouvrir la fiche produit correspondante.
class ProductItemContent(
    private val items: List<Product>,
    private val focus: FocusManager,
    private val vm: AppViewModel,
    private val onOpenProduct: (String, String) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // Keyed on the ad id, so recomposition does not report the view again; products without an
        // ad report nothing.
        p.adId?.let { aid -> LaunchedEffect(aid) { vm.adSeen(aid) } }
        // Clears focus, logs any ad click with the store id, then opens the product by store id
        // and product id.
        ProductResultRow(p, onClick = {
            focus.clearFocus()
            p.adId?.let { vm.adClicked(it, p.storeId) }
            onOpenProduct(p.storeId, p.id)
        })
    }
}
