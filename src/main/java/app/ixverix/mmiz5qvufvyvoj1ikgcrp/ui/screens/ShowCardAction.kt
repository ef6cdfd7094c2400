/*
 * Click handler that stores its card in the shared showing state; it changes nothing else.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.runtime.MutableState

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyCard

internal class ShowCardAction(
    private val card: LoyaltyCard,
    private val showing: MutableState<LoyaltyCard?>,
) : () -> Unit {
    override fun invoke() {
        showing.value = card
    }
}
