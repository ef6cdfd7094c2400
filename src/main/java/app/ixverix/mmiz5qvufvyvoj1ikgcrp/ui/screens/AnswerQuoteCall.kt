/*
 * Binds one order to the view model's quote answer, so callers pass only the accept flag.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel

/** `{ accept -> vm.answerQuote(order, accept) }` — captures `vm`, `order`. */
class AnswerQuoteCall(private val vm: AppViewModel, private val order: Order) {
    /**
     * The view model's Result passes through unchanged.
     */
    suspend operator fun invoke(accept: Boolean): Result<Order> = vm.answerQuote(order, accept)
}
