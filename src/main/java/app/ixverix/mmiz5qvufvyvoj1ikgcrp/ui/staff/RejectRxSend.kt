/*
 * Passes the order, the reason and the trimmed note to the view model's rejectRx. Success
 * dismisses the dialog, failure stores its message, and the sending flag is cleared afterwards.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.runtime.MutableState

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

internal suspend fun rejectRxSend(
    vm: StoreSpaceViewModel,
    order: Order,
    reason: MutableState<String>,
    note: MutableState<String>,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    sending: MutableState<Boolean>
) {
    vm.rejectRx(order, reason.value, note.value.trim())
        .onSuccess { onDismiss() }
        .onFailure {
            error.value = it.message
        }
    sending.value = false
}
