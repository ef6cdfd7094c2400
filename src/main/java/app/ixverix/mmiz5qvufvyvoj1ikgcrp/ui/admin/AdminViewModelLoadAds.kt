/*
 * Loads the admin ads into the view model's ads state, keeping the list already shown when a
 * reload fails.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable

internal class AdminViewModelLoadAds(private val pull: Boolean, private val viewModel: AdminViewModel) {
    suspend fun run() {
        // A pull refresh only raises the refreshing flag; otherwise Loading shows just when
        // nothing is ready yet.
        if (pull) viewModel.refreshing = true else if (viewModel.ads !is Loadable.Ready) viewModel.ads =
            Loadable.Loading
        runCatching { viewModel.api.adminAds() }
            .onSuccess { viewModel.ads = Loadable.Ready(it) }
            .onFailure { if (viewModel.ads !is Loadable.Ready) viewModel.ads = Loadable.Failed(it.userMessage()) }
        // Cleared on success and failure alike.
        viewModel.refreshing = false
    }
}
