/*
 * Wraps a view model and one fixed order as a suspend function that delivers that order using a
 * given code.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

class DeliverOrderFunction(
    private val vm: DriverSpaceViewModel,
    private val order: Order,
) : suspend (String) -> Result<Order> {
    override suspend operator fun invoke(code: String): Result<Order> {
        return vm.deliver(order, code)
    }
}
