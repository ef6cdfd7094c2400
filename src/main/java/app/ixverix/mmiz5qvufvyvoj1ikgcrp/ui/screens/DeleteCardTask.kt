/*
 * Deletes one saved card through the view model inside a coroutine and, only on failure, posts an
 * error notice keyed by the card's store id, using a fallback message when the exception has none.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.runtime.MutableState

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyCard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel

internal class DeleteCardTask(
    private val vm: AppViewModel,
    private val card: LoyaltyCard,
    private val notice: MutableState<Pair<String, String>?>,
) {
    suspend fun run() {
        val result = vm.deleteLoyaltyCard(card.storeId)
        result.exceptionOrNull()?.let { e ->
            notice.value = card.storeId to (e.message ?: "Impossible de retirer la carte")
        }
    }
}
