/*
 * Click handler that opens editing for its card; it clears any pending notice first, so no stale
 * error stays shown beside the card being edited.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.runtime.MutableState

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyCard

internal class EditCardAction(
    private val card: LoyaltyCard,
    private val notice: MutableState<Pair<String, String>?>,
    private val editing: MutableState<LoyaltyCard?>,
) : () -> Unit {
    override fun invoke() {
        notice.value = null
        editing.value = card
    }
}
