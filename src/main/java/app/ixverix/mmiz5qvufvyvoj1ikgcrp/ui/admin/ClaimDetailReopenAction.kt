package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminReview

internal suspend fun claimDetailReopenAction(
    model: AdminViewModel,
    review: AdminReview,
    error: MutableState<String?>,
) {
    // The claim goes back to "open", to be handled again.
    model.setClaimStatus(review, resolved = false).onFailure { error.value = it.message }
}
