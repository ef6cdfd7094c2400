/*
 * Renders the store at one lazy-list index as a clickable, full-width white card with 18dp rounded
 * corners, with the view model passed on to StoreCardContent.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store

@Composable
fun LazyItemScope.AdminStoresItemContent(
    items: List<Store>,
    onEdit: (Store) -> Unit,
    vm: AdminViewModel,
    index: Int,
) {
    val store = items[index]
    val shape = RoundedCornerShape(18.dp)
    val colors = CardDefaults.cardColors(
        containerColor = Color.White,
    )
    // animateItem lets the lazy list animate this card when items appear, disappear or move.
    val modifier = Modifier.fillMaxWidth().animateItem()
    // Remembered per callback and store, so recomposition reuses the same lambda; a click hands
    // this store to onEdit.
    val onClick = remember(onEdit, store) {
        { onEdit(store) }
    }
    Card(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        colors = colors,
    ) {
        StoreCardContent(store, vm)
    }
}
