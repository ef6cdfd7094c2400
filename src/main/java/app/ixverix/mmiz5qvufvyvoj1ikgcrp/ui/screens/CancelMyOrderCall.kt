/*
 * Binds one order to the view model's cancellation as an argument-free suspend call returning its
 * Result.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel

/** `{ vm.cancelMyOrder(order) }` — captures `vm`, `order`. */
class CancelMyOrderCall(private val vm: AppViewModel, private val order: Order) {
    suspend operator fun invoke(): Result<Order> = vm.cancelMyOrder(order)
}
