package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminReview

private suspend fun claimDetailReopenAction(
    model: AdminViewModel,
    review: AdminReview,
    error: MutableState<String?>,
) {
    // Same call as reject, but sendNotice is left at its default.
    model.setClaimStatus(review, approved = false).onFailure { error.value = it.message }
}
