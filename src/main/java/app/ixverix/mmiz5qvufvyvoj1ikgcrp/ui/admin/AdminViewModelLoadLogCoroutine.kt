package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminLogPage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable

// Logê — the server's change history. Never filtered client-side:
// the server narrows by admin and city, and pagination is a cursor.
internal suspend fun AdminViewModel.loadLogPage(more: Boolean, before: Long?, current: AdminLogPage?) {
    // Loading more keeps the shown page; a first load shows Loading, and a reload over a ready
    // page keeps it.
    if (more) logMore = true else if (logPage !is Loadable.Ready) logPage = Loadable.Loading
    runCatching { api.adminLog(logAdmin, logCity, before) }
        .onSuccess { page ->
            logPage = Loadable.Ready(
                if (more && current != null) page.copy(entries = (current.entries + page.entries).distinctBy { it.id })
                else page,
            )
        }
        .onFailure {
            // Reads the live state, not the page passed in.
            val current = logPage
            if (current is Loadable.Ready)
                message = it.userMessage()
            else
                logPage = Loadable.Failed(it.userMessage())
        }
    logMore = false
}
