package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminReview
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.City
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ClaimItem
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import kotlinx.coroutines.launch

class AdminViewModel : ViewModel() {
    private val api = SombaApi

    // ── Liste des villes chargée par loadCities().
    var cities by mutableStateOf<Loadable<List<City>>>(Loadable.Loading)
        private set

    /**
     * Résout l'avis d'une réclamation depuis ce qui est déjà chargé :
     * d'abord les réclamations, puis les avis.
     */
    fun claimById(id: Long): AdminReview? =
        (claims as? Loadable.Ready)?.data?.firstOrNull { it.id == id }
            ?: (reviews as? Loadable.Ready)?.data?.firstOrNull { it.id == id }

    /**
     * Prendre en charge (`processing`), traiter ou rouvrir une réclamation.
     * `processing` prime sur `resolved` : la prise en charge n'est ni l'un ni
     * l'autre.
     */
    suspend fun setClaimStatus(
        claim: AdminReview,
        resolved: Boolean,
        note: String? = null,
        solution: String? = null,
        amount: Int? = null,
        refundMethod: String? = null,
        reference: String? = null,
        items: List<ClaimItem>? = null,
        reply: String? = null,
        processing: Boolean = false,
    ): Result<AdminReview> {
        // Only one status change per review at a time; a second call while the first is pending
        // fails at once instead of racing it.
        if (claim.id in busyReviews) return Result.failure(Exception("Patientez…"))
        busyReviews = busyReviews + claim.id
        // Processing is checked first, so it wins even when resolved is also true.
        val status = when {
            processing -> "processing"
            resolved -> "resolved"
            else -> "open"
        }
        val result = runCatching {
            api.setClaimStatus(claim.id, status, note, solution, amount, refundMethod, reference, items, reply)
        }.friendly()
        result.onSuccess {
            replaceReview(it)
            setMessage(
                when {
                    processing -> "Réclamation ${it.number} prise en charge · le client est prévenu"
                    resolved -> {
                        val label = SombaConfig.solutionLabel(it.claimSolution)
                        when {
                            // A positive refund names the amount; with no refund, the solution
                            // label is shown only if it is non-blank.
                            it.claimRefund > 0 -> "Réclamation ${it.number} traitée · $label de ${fc(it.claimRefund)}"
                            label.isNotBlank() -> "Réclamation ${it.number} traitée · $label"
                            else -> "Réclamation ${it.number} marquée traitée"
                        }
                    }
                    else -> "Réclamation ${it.number} de nouveau à traiter"
                },
            )
        }
        // Runs after both success and failure, so a failed request does not leave the review
        // locked.
        busyReviews = busyReviews - claim.id
        return result
    }

    private fun syncOpenClaims() {
        // Leaves the count unchanged unless both the claims and the dashboard are loaded.
        val list = (claims as? Loadable.Ready)?.data ?: return
        val dash = (dashboard as? Loadable.Ready)?.data ?: return
        dashboard = Loadable.Ready(dash.copy(openClaims = list.count { it.isClaimOpen }))
    }

    /**
     * Masquer (ou rétablir) un avis : il ne compte plus dans les notes.
     * Optimiste, avec retour arrière en cas d'échec.
     */
    fun setReviewHidden(review: AdminReview, hidden: Boolean) {
        if (review.id in busyReviews) return
        busyReviews = busyReviews + review.id
        // The list shows the new state before the server answers; the buttons stay blocked until
        // it does.
        replaceReview(review.copy(hidden = hidden))
        viewModelScope.launch {
            runCatching { api.setReviewHidden(review.id, hidden) }
                .onSuccess {
                    replaceReview(it)
                    setMessage(
                        if (hidden) "Avis masqué : il ne compte plus dans les notes"
                        else "Avis de nouveau visible",
                    )
                }
                .onFailure {
                    // Puts back the review as it was before the optimistic copy.
                    replaceReview(review)
                    setMessage(it.userMessage())
                }
            busyReviews = busyReviews - review.id
        }
    }

    private fun replaceReview(review: AdminReview) {
        // On remplace l'avis dans les avis comme dans les réclamations ; une
        // liste qui n'est pas chargée n'est pas touchée.
        (reviews as? Loadable.Ready)?.data?.let { list ->
            reviews = Loadable.Ready(list.map { if (it.id == review.id) review else it })
        }
        (claims as? Loadable.Ready)?.data?.let { list ->
            claims = Loadable.Ready(list.map { if (it.id == review.id) review else it })
            // Keeps the dashboard's open-claim count equal to the loaded claims after each
            // replacement.
            syncOpenClaims()
        }
    }

    /** Charge les villes ; en cas d'échec, l'erreur ne remplace pas une liste déjà chargée. */
    fun loadCities() {
        viewModelScope.launch {
            // A list already shown stays on screen during a reload rather than flashing back to
            // Loading.
            if (cities !is Loadable.Ready) cities = Loadable.Loading
            cities = runCatching { api.adminCities() }
                .fold({ Loadable.Ready(it) }, { if (cities !is Loadable.Ready) Loadable.Failed(it.userMessage()) else cities })
        }
    }

}
