/*
 * Converts the editor rows into quote lines and sends them with the unavailable names, the note
 * and the original flag through the view model. Success dismisses the editor, failure stores its
 * message, and the sending flag is cleared after either outcome.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.QuoteLine

internal suspend fun sendQuoteEditor(
    vm: StoreSpaceViewModel,
    order: Order,
    lines: SnapshotStateList<EditLine>,
    unavailable: SnapshotStateList<String>,
    note: MutableState<String>,
    needOriginal: MutableState<Boolean>,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    sending: MutableState<Boolean>
) {
    vm.sendQuote(
        order,
        lines.map {
            // An empty price becomes 0 and an empty quantity becomes 1.
            QuoteLine(
                it.name.trim(),
                it.priceInt ?: 0,
                it.qtyInt ?: 1,
                it.productId
            )
        },
        unavailable.toList(),
        note.value,
        needOriginal.value
    ).onSuccess { onDismiss() }
        .onFailure {
            error.value = it.message
        }
    sending.value = false
}
