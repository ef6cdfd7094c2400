package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAccount
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAccountInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminCreated
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ApprovalItem
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import kotlinx.coroutines.launch

class AdminViewModel : ViewModel() {

    private val api = SombaApi

    // ── Décision sur les validations ──────────────────────────────────────

    suspend fun decide(item: ApprovalItem, approve: Boolean, reason: String = ""): Result<Unit> {
        // Kind and id together form the key, so equal ids of different kinds don't block each
        // other.
        val key = "${item.kind}:${item.id}"
        // A second decision on the same item fails at once while the first is still in flight, so
        // it is never sent twice.
        if (key in deciding) return Result.failure(Exception("Patientez…"))
        deciding = deciding + key
        val result = runCatching { api.decideApproval(item.kind, item.id, approve, reason) }
            .friendly().onSuccess { pending ->
                pendingApprovals = pending.items.size
                message = if (approve) "Validé : c'est maintenant visible des clients"
                else "Refusé : l'administrateur verra le motif"
                // La décision sort l'élément de la file : on recharge la file
                // et la liste du type concerné.
                loadApprovals()
                // Any kind other than "store" or "promo" reloads the ads.
                when (item.kind) {
                    "store" -> loadStores()
                    "promo" -> loadPromos()
                    else -> loadAds()
                }
            }
        // runCatching holds any API error, so the key is released after both success and failure.
        deciding = deciding - key
        // Callers only learn the outcome; the refreshed queue is discarded.
        return result.map { }
    }

    // ── Comptes administrateurs ───────────────────────────────────────────

    var adminAccounts by mutableStateOf<Loadable<List<AdminAccount>>>(Loadable.Loading)
        private set
    var togglingAdmins by mutableStateOf<Set<Long>>(emptySet())
        private set

    fun loadAdminAccounts() {
        viewModelScope.launch {
            // A list already shown stays visible during a reload, and a failed reload leaves it in
            // place.
            if (adminAccounts !is Loadable.Ready) adminAccounts = Loadable.Loading
            runCatching { api.adminAccounts() }
                .onSuccess { adminAccounts = Loadable.Ready(it) }
                .onFailure { if (adminAccounts !is Loadable.Ready) adminAccounts = Loadable.Failed(it.userMessage()) }
        }
    }

    fun adminAccountById(id: Long): AdminAccount? =
        (adminAccounts as? Loadable.Ready)?.data?.firstOrNull { it.id == id }

    private fun replaceAdmin(account: AdminAccount) {
        // Does nothing until the list is loaded.
        val current = (adminAccounts as? Loadable.Ready)?.data ?: return
        adminAccounts = Loadable.Ready(current.map { if (it.id == account.id) account else it })
    }

    /**
     * Suspendre ou rétablir le compte d'un administrateur. La bascule se voit
     * aussitôt et ne revient que si la plateforme refuse.
     */
    fun setAdminActive(a: AdminAccount, active: Boolean) {
        // Taps during a pending toggle for this account are ignored.
        if (a.id in togglingAdmins) return
        togglingAdmins = togglingAdmins + a.id
        // The list shows the new state before the server answers.
        replaceAdmin(a.copy(active = active))
        viewModelScope.launch {
            runCatching { api.setAdminAccountActive(a.id, active) }
                .onSuccess {
                    replaceAdmin(it)
                    message = if (active) "${a.name} peut de nouveau se connecter"
                    else "${a.name} est suspendu : il ne peut plus se connecter"
                }
                .onFailure {
                    // Restores the account as it was before the tap.
                    replaceAdmin(a)
                    message = it.userMessage()
                }
            // Cleared on both paths so the account can be toggled again.
            togglingAdmins = togglingAdmins - a.id
        }
    }

    /**
     * Créer un compte administrateur ; en cas de succès, la liste des comptes
     * et le périmètre sont rechargés.
     */
    suspend fun createAdmin(input: AdminAccountInput): Result<AdminCreated> =
        runCatching { api.createAdminAccount(input) }
            .friendly().onSuccess {
                loadAdminAccounts()
                loadScope()
            }
}
