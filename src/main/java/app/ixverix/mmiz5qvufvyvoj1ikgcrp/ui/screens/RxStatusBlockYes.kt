/*
 * Sends true to onAnswer, stores any failure message in error, then clears busy.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.runtime.MutableState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

internal suspend fun rxStatusBlockYes(
    onAnswer: suspend (status: Boolean) -> Result<Order>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    onAnswer(true).onFailure { error.value = it.message }
    // Cleared whether the Result succeeded or failed.
    busy.value = false
}
