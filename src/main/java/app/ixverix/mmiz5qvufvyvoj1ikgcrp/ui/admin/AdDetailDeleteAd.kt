/*
 * Deletes the ad through the view model, then goes back on success or posts the failure's message
 * to the view model, and finally clears the deleting flag.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Ad
import kotlinx.coroutines.CoroutineScope

/** Supprime l'annonce puis revient en arrière en cas de succès. */
internal class AdDetailDeleteAd(
    private val vm: AdminViewModel,
    private val ad: Ad,
    private val onBack: () -> Unit,
    private val deleting: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        vm.deleteAd(ad)
            .onSuccess { onBack() }
            .onFailure { vm.setMessage(it.message) }
        // Runs after either outcome of the returned Result.
        deleting.value = false
    }
}
