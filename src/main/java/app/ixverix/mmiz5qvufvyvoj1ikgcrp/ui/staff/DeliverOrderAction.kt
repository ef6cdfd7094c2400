/*
 * Binds one order to the view model so that a single string argument is enough to deliver it,
 * returning the view model's result.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

internal class DeliverOrderAction(
  private val vm: DriverSpaceViewModel,
  private val order: Order,
) : suspend (String) -> Result<Order> {
  override suspend fun invoke(value: String): Result<Order> = vm.deliver(order, value)
}
