package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ApprovalItem
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import kotlinx.coroutines.launch

class AdminViewModel : ViewModel() {
    private var accountsStoreId: String? = null
    private val api: SombaApi = SombaApi

    var message by mutableStateOf<String?>(null)
    fun consumeMessage() {
        message = null
    }

    var scope by mutableStateOf<AdminScope?>(null)
        private set
    val isSuper: Boolean get() = scope?.superAdmin == true
    /**
     * Both flags are false until the scope loads.
     */
    val isCityAdmin: Boolean get() = scope?.superAdmin == false
    var pendingApprovals by mutableStateOf(0)
        private set

    fun loadScope() {
        viewModelScope.launch {
            // On failure the scope stays null.
            runCatching { api.adminScope() }.onSuccess {
                scope = it
                pendingApprovals = it.pendingApprovals
            }
        }
    }

    // ----------------------------------------------------------------- Approvals

    var approvals by mutableStateOf<Loadable<List<ApprovalItem>>>(Loadable.Loading)
        private set
    var showRefused by mutableStateOf(false)
        private set
    var deciding by mutableStateOf<Set<String>>(emptySet())
        private set

    /**
     * Defaults to the last choice, so a plain reload keeps the refused filter.
     */
    fun loadApprovals(all: Boolean = showRefused) {
        showRefused = all
        viewModelScope.launch {
            // Keep showing the current list while refreshing, and on failure too, so only a first
            // load shows the spinner or an error.
            if (approvals !is Loadable.Ready) approvals = Loadable.Loading
            runCatching { api.approvals(all) }
                .onSuccess {
                    approvals = Loadable.Ready(it)
                    // Count from the fetched list, which may include refused items when all is
                    // true; this replaces the figure taken from the scope.
                    pendingApprovals = it.count { a -> a.status == "pending" }
                }
                .onFailure { e ->
                    if (approvals !is Loadable.Ready) approvals = Loadable.Failed(userMessage(e))
                }
        }
    }

}
