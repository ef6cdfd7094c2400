/*
 * Wraps the view model's force-deliver call for one order as a suspend lambda returning its
 * Result.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

internal class AdminBlockedDeliveryForceAction(
    private val vm: AdminViewModel,
    private val order: Order,
) : suspend () -> Result<Order> {
    override suspend fun invoke(): Result<Order> = vm.forceDeliver(order)
}
