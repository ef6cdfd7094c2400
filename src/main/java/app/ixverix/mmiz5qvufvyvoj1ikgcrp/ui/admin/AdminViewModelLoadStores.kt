package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable

/** Chargement de la liste des boutiques (admin) avec état de chargement. */
internal suspend fun AdminViewModel.runLoadStores(pull: Boolean) {
    // A pull shows the refresh indicator instead of Loading, keeping ready data visible.
    if (pull) refreshing = true else if (stores !is Loadable.Ready) stores = Loadable.Loading
    runCatching { api.adminStores() }.onSuccess { stores = Loadable.Ready(it) }
        .onFailure { e -> if (stores !is Loadable.Ready) stores = Loadable.Failed(e.userMessage()) }
    // Reached after both success and failure, because runCatching catches the error.
    refreshing = false
}
