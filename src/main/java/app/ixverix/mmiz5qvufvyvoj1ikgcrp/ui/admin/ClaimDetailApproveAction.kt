/*
 * Approves a claim from the admin detail screen by reading the form's state holders and marking
 * the claim resolved via setClaimStatus. On success it clears the error, hides validation errors
 * and plays a long-press haptic; on failure it shows the failure message.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminReview
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ClaimItem

internal suspend fun claimDetailApproveAction(
    model: AdminViewModel,
    review: AdminReview,
    needsAmount: Boolean,
    value: Int,
    isRefund: Boolean,
    picked: SnapshotStateMap<String, Int>,
    note: MutableState<String>,
    solution: MutableState<String>,
    refundMethod: MutableState<String>,
    refundReference: MutableState<String>,
    replyDraft: MutableState<String>,
    haptics: HapticFeedback,
    error: MutableState<String?>,
    showErrors: MutableState<Boolean>,
) {
    val resolution = note.value.trim()
    val chosenSolution = solution.value
    // The amount and picked items go out only when needsAmount; otherwise they are 0 and an empty
    // list.
    val refundAmount = if (needsAmount) value else 0
    // The refund method and reference stay blank unless isRefund.
    val method = if (isRefund) refundMethod.value else ""
    val reference = if (isRefund) refundReference.value.trim() else ""
    val picks = if (needsAmount) {
        // Each map entry becomes one ClaimItem of its key and value.
        picked.map { ClaimItem(it.key, it.value) }
    } else emptyList()
    val reply = replyDraft.value.trim()
    // The true argument marks the claim resolved.
    model.setClaimStatus(review, true, resolution, chosenSolution, refundAmount, method, reference, picks, reply)
        .onSuccess {
            error.value = null
            showErrors.value = false
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        }
        .onFailure { error.value = it.message }
}
