/*
 * Saves a new code and format for one card through the view model, then reports the outcome as a
 * notice keyed by the card's store id, with a long-press haptic on success.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyCard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel

internal class SaveCardTask(
    private val vm: AppViewModel,
    private val card: LoyaltyCard,
    private val code: String,
    private val format: String,
    private val haptics: HapticFeedback,
    private val notice: MutableState<Pair<String, String>?>,
    private val busyStore: MutableState<String?>,
) {
    suspend fun run() {
        val result = vm.saveLoyaltyCard(card.storeId, code, format)
        if (result.isSuccess) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            notice.value = card.storeId to "Carte mise à jour ✓"
        }
        // Runs only on failure, overwriting nothing since success was handled above, so exactly
        // one notice is set.
        result.exceptionOrNull()?.let { e ->
            notice.value = card.storeId to (e.message ?: "Enregistrement impossible")
        }
        // Cleared on both outcomes, so the card stops showing as busy even when saving fails.
        busyStore.value = null
    }
}
