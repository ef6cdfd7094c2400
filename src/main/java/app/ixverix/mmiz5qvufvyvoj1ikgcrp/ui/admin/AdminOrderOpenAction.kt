/*
 * A click action that writes this order's id into shared state, replacing any id stored there
 * before.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

internal class AdminOrderOpenAction(
    private val order: Order,
    private val openIdDelegate: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        openIdDelegate.value = order.id
    }
}
