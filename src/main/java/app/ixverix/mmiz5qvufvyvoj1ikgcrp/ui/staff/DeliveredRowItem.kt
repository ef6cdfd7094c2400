/*
 * Renders the delivered row at a given index of a lazy list, pairing that order with an action
 * that opens it by id.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

class DeliveredRowItem(
	private val items: List<Order>,
	private val onOpenOrder: (Long) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
	@Composable
	override fun invoke(scope: LazyItemScope, index: Int) {
		val order = items[index]
		DeliveredRow(
			order,
			OpenDeliveredOrderAction(onOpenOrder, order),
			with(scope) { Modifier.animateItem() },
		)
	}
}
