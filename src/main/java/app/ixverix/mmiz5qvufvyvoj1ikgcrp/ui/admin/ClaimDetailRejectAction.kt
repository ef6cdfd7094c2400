package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminReview
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig

internal suspend fun claimDetailRejectAction(
    model: AdminViewModel,
    review: AdminReview,
    error: MutableState<String?>,
) {
    // Failure only sets the error text; success changes nothing here.
    // Refusing closes the claim with the "none" solution ("Refusée"); the client is told.
    model.setClaimStatus(review, resolved = true, solution = SombaConfig.SOLUTION_NONE)
        .onFailure { error.value = it.message }
}
