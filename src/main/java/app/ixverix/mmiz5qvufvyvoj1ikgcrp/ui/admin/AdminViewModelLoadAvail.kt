/*
 * Loads availability into the view model's avail state; a failed reload keeps the shown data and
 * reports the error through message instead.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable

internal class AdminViewModelLoadAvail(private val silent: Boolean, private val viewModel: AdminViewModel) {
    suspend fun run() {
        // Silent loads, or loads with data already ready, never flash Loading.
        if (!silent && viewModel.avail !is Loadable.Ready) viewModel.avail = Loadable.Loading
        // Calls SombaApi directly rather than the view model's api.
        runCatching { SombaApi.adminAvail() }
            .onSuccess { viewModel.avail = Loadable.Ready(it) }
            .onFailure {
                // Failed only replaces avail when nothing was ready; otherwise the shown data
                // stays.
                if (viewModel.avail !is Loadable.Ready) viewModel.avail =
                    Loadable.Failed(it.userMessage())
                else viewModel.message = it.userMessage()
            }
    }
}
