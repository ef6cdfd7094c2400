/*
 * Runs an admin order cancellation with the given reason and note as a suspend action taking a
 * coroutine scope, then reports the outcome through shared Compose state.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

import kotlinx.coroutines.CoroutineScope

internal class AdminOrderCancelAction(
    private val vm: AdminViewModel,
    private val order: Order,
    private val reason: String,
    private val note: String,
    private val haptics: HapticFeedback,
    private val errorDelegate: MutableState<String?>,
    private val busyDelegate: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        val result = vm.cancelOrder(order, reason, note)
        // A long-press haptic plays only on success; on failure the exception's message goes into
        // the error state instead.
        if (result.isSuccess) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        }
        result.exceptionOrNull()?.let { exception ->
            errorDelegate.value = exception.message
        }
        // Cleared on both outcomes, after the result is applied, so the busy indicator ends either
        // way.
        busyDelegate.value = false
    }
}
