/*
 * Builds a review from Compose form state, submits it, and writes the outcome back into the same
 * state holders. Driver rating, tip and driver tags are sent only when a driver exists, issue
 * products only when productIssue is set, and the photo URL only when orderIssue is set.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.OrderDriver
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ProductRating
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ReviewInput

/**
 * Собирает отзыв из состояния формы и отправляет его через [onSubmit].
 */
internal suspend fun sendReview(
    driver: OrderDriver?,
    productRatings: SnapshotStateMap<String, Int>,
    driverTags: SnapshotStateList<String>,
    storeTags: SnapshotStateList<String>,
    orderTags: SnapshotStateList<String>,
    productIssue: Boolean,
    issueProducts: SnapshotStateList<String>,
    orderIssue: Boolean,
    onSubmit: suspend (ReviewInput) -> Result<Order>,
    storeRating: MutableIntState,
    storeComment: MutableState<String>,
    driverRating: MutableIntState,
    driverComment: MutableState<String>,
    tip: MutableIntState,
    photoUrl: MutableState<String?>,
    haptics: HapticFeedback,
    done: MutableState<Order?>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    // Arguments are positional, so their order must match the ReviewInput constructor. Comments
    // are trimmed, and toList copies each snapshot list as it stands at submit time.
    val input = ReviewInput(
        storeRating.intValue,
        storeComment.value.trim(),
        if (driver != null) driverRating.intValue else null,
        driverComment.value.trim(),
        if (driver != null) tip.intValue else null,
        productRatings.map { ProductRating(it.key, it.value) },
        if (driver != null) driverTags.toList() else emptyList(),
        storeTags.toList(),
        orderTags.toList(),
        if (productIssue) issueProducts.toList() else emptyList(),
        if (orderIssue) photoUrl.value else null,
    )
    val result = onSubmit(input)
    // On success a long-press haptic fires before the returned order is stored in done.
    result.onSuccess { order ->
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        done.value = order
    }
    result.onFailure { e -> error.value = e.message }
    // Runs after either branch, so the sending flag clears on success and on failure alike.
    sending.value = false
}
