/*
 * Turns the claim screen's shared state into a ClaimInput and sends it through onSubmit. On
 * success it fires a long-press haptic and sets done; on failure it stores the exception message
 * in error. Either way, sending ends false.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ClaimInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ClaimItem
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

internal class ClaimSubmitAction(
    private val issues: SnapshotStateList<String>,
    private val needsProducts: Boolean,
    private val picked: SnapshotStateMap<String, Int>,
    private val photos: SnapshotStateList<String>,
    private val onSubmit: suspend (ClaimInput) -> Result<Order>,
    private val comment: MutableState<String>,
    private val haptics: HapticFeedback,
    private val done: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val sending: MutableState<Boolean>,
) {
    /**
     * Products are included only when needsProducts is true; a picked map of {"a" to 2} becomes
     * one ClaimItem("a", 2).
     */
    suspend operator fun invoke() {
        // toList copies the lists, so edits after this point do not change the sent claim.
        val input = ClaimInput(
            issues = issues.toList(),
            items = if (needsProducts) picked.map { (id, n) -> ClaimItem(id, n) } else emptyList(),
            photos = photos.toList(),
            comment = comment.value.trim(),
        )
        // Failures must come back inside the Result, because a thrown exception would skip the
        // reset of sending below.
        onSubmit(input).onSuccess {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            done.value = true
        }.onFailure { error.value = it.message }
        // Runs after either outcome, so the sending flag clears on success and on failure.
        sending.value = false
    }
}
