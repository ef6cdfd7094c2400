package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminReview

private suspend fun claimDetailRejectAction(
    model: AdminViewModel,
    review: AdminReview,
    error: MutableState<String?>,
) {
    // Failure only sets the error text; success changes nothing here.
    model.setClaimStatus(review, approved = false, sendNotice = true)
        .onFailure { error.value = it.message }
}
