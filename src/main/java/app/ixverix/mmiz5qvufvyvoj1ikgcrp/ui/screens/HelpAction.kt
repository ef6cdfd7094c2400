/*
 * Turns a help callback that takes a string into a no-argument function fixed to one order's
 * display number.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

/**
 * `{ onHelp(order.displayNumber) }` — captures `onHelp` (lambda), `order`.
 */
class HelpAction(private val onHelp: (String) -> Unit, private val order: Order) : () -> Unit {
    override fun invoke() { onHelp(order.displayNumber) }
}
