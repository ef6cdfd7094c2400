/*
 * Binds one store card to a pick callback, giving a no-argument click handler.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyCard

internal class PickStoreAction(
    private val onPick: (LoyaltyCard) -> Unit,
    private val store: LoyaltyCard,
) : () -> Unit {
    override fun invoke() {
        onPick(store)
    }
}
