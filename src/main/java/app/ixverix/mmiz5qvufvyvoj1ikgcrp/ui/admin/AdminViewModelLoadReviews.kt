/*
 * Fetches admin reviews and claims at the same time and stores the results as Loadable states on
 * the view model. A pull refresh keeps the lists already shown. A failure replaces both lists only
 * when reviews are not yet ready.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Chargement des avis et des réclamations avec gestion d’erreur. */
internal suspend fun AdminViewModel.runLoadReviews(pull: Boolean) {
    if (pull) reviewsRefreshing = true else if (reviews !is Loadable.Ready) {
        reviews = Loadable.Loading; claims = Loadable.Loading
    }
    runCatching {
        // Les deux appels en parallèle : avis (reviews) et réclamations (claims).
        coroutineScope {
            val r = async { api.adminReviews() }
            val c = async { api.adminClaims(null) }
            // If either call fails, coroutineScope cancels the other, and runCatching receives
            // that failure.
            r.await() to c.await()
        }
    }.onSuccess { (r, c) ->
        reviews = Loadable.Ready(r)
        claims = Loadable.Ready(c)
        syncOpenClaims()
    }.onFailure { e ->
        if (reviews !is Loadable.Ready) {
            reviews = Loadable.Failed(e.userMessage()); claims = Loadable.Failed(e.userMessage())
        } else if (pull) message = e.userMessage()
    }
    // This runs after success or failure, so the refresh indicator always stops.
    reviewsRefreshing = false
}
