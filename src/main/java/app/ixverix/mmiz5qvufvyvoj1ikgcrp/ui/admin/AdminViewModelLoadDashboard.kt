/*
 * Loads the dashboard for the selected period's start and the chosen city, with pull refreshes
 * driving the refreshing flag.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable

internal class AdminViewModelLoadDashboard(private val pull: Boolean, private val viewModel: AdminViewModel) {
    suspend fun run() {
        if (pull) {
            viewModel.refreshing = true
        } else if (viewModel.dashboard !is Loadable.Ready) {
            viewModel.dashboard = Loadable.Loading
        }
        // The period is turned into a start point with since() at call time.
        runCatching { viewModel.api.dashboard(viewModel.period.since(), viewModel.dashboardCity) }
            .onSuccess { viewModel.dashboard = Loadable.Ready(it) }
            .onFailure {
                // Ready data survives only a failed pull refresh; a failed non-pull reload, e.g.
                // pull=false with dashboard Ready, replaces it with Failed.
                if (viewModel.dashboard !is Loadable.Ready || !pull) {
                    viewModel.dashboard = Loadable.Failed(it.userMessage())
                }
            }
        // Cleared whether the request succeeded or failed.
        viewModel.refreshing = false
    }
}
