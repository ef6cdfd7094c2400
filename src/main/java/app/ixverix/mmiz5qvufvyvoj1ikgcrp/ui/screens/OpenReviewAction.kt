/*
 * Adapts the view model's review opener into a no-argument function bound to one order.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel

/**
 * `{ vm.openReview(order) }` — captures `vm`, `order`.
 */
class OpenReviewAction(private val vm: AppViewModel, private val order: Order) : () -> Unit {
    override fun invoke() { vm.openReview(order) }
}
