/*
 * Submits the code held in Compose state through an injected suspend delivery function, then
 * writes the outcome back into that state and plays a haptic. submit only ever sets sendingState
 * to false and never clears errorState on success, so the caller handles both.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

class DeliveryCodeSubmitAction(
    private val onDeliver: suspend (String) -> Result<Order>,
    private val codeState: MutableState<String>,
    private val haptics: HapticFeedback,
    private val errorState: MutableState<String>,
    private val sendingState: MutableState<Boolean>,
) {
    // Sends the entered code; on failure shows the error and clears the code, then ends the sending state.
    suspend fun submit() {
        val result = onDeliver(codeState.value)
        if (result.isSuccess) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        } else {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            // If the exception or its message is null, the fixed generic text is shown.
            errorState.value = result.exceptionOrNull()?.message ?: "Une erreur est survenue"
            codeState.value = ""
        }
        sendingState.value = false
    }
}
