package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminReview
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreAccountCreated
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreAccountInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.User
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import kotlinx.coroutines.launch

class AdminViewModel : ViewModel() {
    /** Magasin dont les comptes sont chargés. */
    private var accountsStoreId: String? = null

    private val api = SombaApi

    /** Charge les comptes d'un magasin. La liste affichée reste en place si c'est le même magasin. */
    fun loadStoreAccounts(storeId: String) {
        viewModelScope.launch {
            // The store id is recorded before the request is sent, so a reply for a previously
            // selected store fails the check in onSuccess. The list only falls back to Loading
            // when the store changes.
            if (accountsStoreId != storeId) {
                accountsStoreId = storeId
                storeAccounts = Loadable.Loading
            }
            val result = runCatching { api.storeAccounts(storeId) }
            result.onSuccess {
                // Ignore une réponse arrivée après un changement de magasin.
                if (accountsStoreId == storeId) storeAccounts = Loadable.Ready(it)
            }
                // Garde l'ancienne liste si elle est déjà chargée.
                .onFailure {
                    if (storeAccounts !is Loadable.Ready) {
                        storeAccounts = Loadable.Failed(it.userMessage())
                    }
                }
        }
    }

    fun storeAccountById(id: Long): User? {
        // Returns null while the list is not Ready or when no account has this id.
        return (storeAccounts as? Loadable.Ready)?.data?.firstOrNull { it.id == id }
    }

    private fun replaceAccount(updated: User) {
        // Does nothing while the list is loading or failed. An id not present in the list leaves
        // the list unchanged.
        val current = (storeAccounts as? Loadable.Ready)?.data ?: return
        storeAccounts = Loadable.Ready(current.map { if (it.id == updated.id) updated else it })
    }

    /** Active ou désactive un compte magasin, de façon optimiste. */
    fun toggleStoreAccount(account: User) {
        val newActive = !account.active
        // This happens before the request, so the switch flips at once. It has no visible effect
        // if the list is not Ready.
        replaceAccount(account.copy(active = newActive))
        // On remplace par la réponse exacte du serveur,
        // ou on restaure l'ancienne version si l'appel échoue.
        viewModelScope.launch {
            runCatching { api.setStoreAccountActive(account.id, newActive) }
                .onSuccess {
                    replaceAccount(it)
                    setMessage("Compte de ${account.name} ${if (newActive) "activé" else "désactivé"}")
                }.onFailure { replaceAccount(account); setMessage(it.userMessage()) }
        }
    }

    /**
     * Crée un compte magasin.
     * Le résultat est retourné à l'appelant.
     */
    suspend fun createStoreAccount(input: StoreAccountInput): Result<StoreAccountCreated> {
        val result = runCatching { api.createStoreAccount(input) }.friendly()
        // Recharge la liste pour afficher le compte créé dans le magasin courant.
        result.onSuccess {
            // If input.storeId differs from the open store, the accounts list switches to that
            // store and shows Loading.
            loadStoreAccounts(input.storeId)
            loadStores()
        }
        return result
    }

    /** Met à jour un compte magasin. */
    suspend fun updateStoreAccount(id: Long, input: StoreAccountInput): Result<User> {
        val result = runCatching { api.updateStoreAccount(id, input) }.friendly()
        result.onSuccess {
            setMessage("Compte magasin enregistré")
            loadStoreAccounts(input.storeId)
        }
        return result
    }

    /** Réinitialise le mot de passe d'un compte. */
    suspend fun resetPassword(userId: Long): Result<String> {
        val result = runCatching { api.resetPassword(userId) }.friendly()
        // Recharge les comptes du magasin ouvert.
        result.onSuccess { accountsStoreId?.let { loadStoreAccounts(it) } }
        return result
    }

    // === File de modération des avis ===

    var reviews by mutableStateOf<Loadable<List<AdminReview>>>(Loadable.Loading)
        private set

    /** Indique qu'un rechargement est en cours. */
    var reviewsRefreshing by mutableStateOf(false)
        private set

    /** Avis dont une action de modération est en cours. */
    var busyReviews by mutableStateOf<Set<Long>>(emptySet())
        private set

    var claims by mutableStateOf<Loadable<List<AdminReview>>>(Loadable.Loading)
        private set

    /**
     * Charge la file de modération.
     * @param pull vrai pour un tirer-pour-actualiser.
     */
    fun loadReviews(pull: Boolean = false) {
        viewModelScope.launch {
            if (pull) reviewsRefreshing = true
            runCatching { api.adminReviews() }
                .onSuccess { reviews = Loadable.Ready(it) }
                .onFailure {
                    if (reviews !is Loadable.Ready) {
                        reviews = Loadable.Failed(it.userMessage())
                    }
                }
            // Reset after both success and failure, so a failed pull does not leave the indicator
            // spinning.
            reviewsRefreshing = false
        }
    }
}
