package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun AdminViewModel.loadFlowInBackground(pull: Boolean) {
    // The four lists load in parallel, and `orders` is unfiltered.
    // On a pull-to-refresh the data behind the spinner is already on screen,
    // so a fetch failure must not wipe it.
    if (pull) flowRefreshing = true
    runCatching {
        // One failed fetch cancels the other three and fails the whole snapshot, so the screen
        // never shows a partial mix.
        coroutineScope {
            val orders = async { api.adminOrders(null) }
            val stores = async { api.adminStores() }
            val admins = async { AdminViewModelLoadFlowStoreAccounts(this@loadFlowInBackground).run() }
            val drivers = async { AdminViewModelLoadFlowDrivers(this@loadFlowInBackground).run() }
            FlowSnapshot(orders.await(), stores.await(), admins.await(), drivers.await())
        }
    }
        .onSuccess { snapshot ->
            flow = Loadable.Ready(snapshot)
        }
        .onFailure {
            // Failure replaces the list only when nothing is shown; a background reload over ready
            // data fails silently.
            if (flow !is Loadable.Ready)
                flow = Loadable.Failed(it.userMessage())
            else if (pull)
                message = it.userMessage()
        }
    flowRefreshing = false
}
