/*
 * A click handler that passes the id of the bound order to onOpenOrder.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

internal class OpenOrderAction(
  private val onOpenOrder: (Long) -> Unit,
  private val order: Order,
) : () -> Unit {
  override fun invoke() {
    onOpenOrder(order.id)
  }
}
