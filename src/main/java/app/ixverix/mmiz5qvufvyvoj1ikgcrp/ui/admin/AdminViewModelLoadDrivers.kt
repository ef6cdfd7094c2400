/*
 * Loads the drivers list into the view model's drivers state, keeping an already shown list when a
 * reload fails.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable

internal class AdminViewModelLoadDrivers(private val pull: Boolean, private val viewModel: AdminViewModel) {
    suspend fun run() {
        // A pull refresh uses the refreshing flag; Loading appears only before any list is ready.
        if (pull) viewModel.refreshing = true else if (viewModel.drivers !is Loadable.Ready) viewModel.drivers =
            Loadable.Loading
        runCatching { viewModel.api.drivers() }
            .onSuccess { viewModel.drivers = Loadable.Ready(it) }
            .onFailure { if (viewModel.drivers !is Loadable.Ready) viewModel.drivers = Loadable.Failed(it.userMessage()) }
        // Cleared after both success and failure.
        viewModel.refreshing = false
    }
}
