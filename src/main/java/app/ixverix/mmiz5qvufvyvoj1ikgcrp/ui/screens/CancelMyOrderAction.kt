/*
 * Runs an injected suspend cancellation for one order, turns its Result into user feedback, then
 * releases the shared busy state.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

/**
 * Runs the cancellation, reports the outcome in a toast and clears the busy flag.
 */
class CancelMyOrderAction(
    private val onCancel: suspend () -> Result<Order>,
    private val context: Context,
    private val order: Order,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        val r = onCancel()
        if (r.isSuccess) {
            Toast.makeText(context, "Commande ${order.displayNumber} annulée", Toast.LENGTH_SHORT).show()
        }
        // A Result is either a success or a failure, so exactly one toast appears.
        r.exceptionOrNull()?.let { Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() }
        // Cleared after either outcome.
        busy.value = false
    }
}
