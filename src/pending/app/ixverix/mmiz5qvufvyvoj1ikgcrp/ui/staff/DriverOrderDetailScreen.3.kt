package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.dial
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.driverWhatsAppText
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.openWhatsApp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

// Reads and toggles whether the driver order's item list is expanded.
private fun itemsExpanded(state: MutableState<Boolean>): Boolean = state.value

/**
 * Assigning state.value makes Compose recompose readers such as this button's label and arrow.
 */
private fun setItemsExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun dialDriver(ctx: Context, order: Order) = dial(ctx, order.phone)
private fun whatsAppDriver(ctx: Context, order: Order) = openWhatsApp(ctx, order.phone, driverWhatsAppText(order))

@Composable
private fun RowScope.DriverOrderTextButtonContent(order: Order, expandedState: MutableState<Boolean>) {
    // Label and arrow both read expandedState, so they flip together; the item count shows only
    // while collapsed.
    Text(if (itemsExpanded(expandedState)) "Masquer les articles" else "Voir les articles (${order.itemCount})", color = Somba.green)
    // Null content description: the adjacent Text already names the action.
    Icon(if (itemsExpanded(expandedState)) Icons.Rounded.KeyboardArrowUp else Icons.Rounded.KeyboardArrowDown, null, tint = Somba.green)
}
