/*
 * Click handler that puts its card into the shared removing state; it deletes nothing itself and
 * changes no other state.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.runtime.MutableState

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyCard

internal class RemoveCardAction(
    private val card: LoyaltyCard,
    private val removing: MutableState<LoyaltyCard?>,
) : () -> Unit {
    override fun invoke() {
        removing.value = card
    }
}
