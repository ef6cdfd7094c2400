package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAvail
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAvailStore
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import kotlinx.coroutines.launch

class AdminViewModel : ViewModel() {
    private val api = SombaApi

    /** "Vérifier la disponibilité" — état « dispo » des PHARMACIES PARTENAIRES.
     *  Clés de busy : l'[id] de la pharmacie, ou [AVAIL_GLOBAL] pour l'interrupteur global. */
    var avail by mutableStateOf<Loadable<AdminAvail>?>(null)
        private set
    var busyAvail by mutableStateOf<Set<String>>(emptySet())
        private set

    /** Charge l'état dispo des pharmacies partenaires. */
    fun loadAvail(silent: Boolean = false) {
        viewModelScope.launch {
            // A silent reload keeps the current data on screen instead of showing a spinner.
            if (!silent) avail = Loadable.Loading
            avail = runCatching { api.adminAvail() }
                .fold({ Loadable.Ready(it) }, { Loadable.Failed(it.userMessage()) })
        }
    }

    /** Ajoute ou retire une pharmacie des partenaires. Optimiste : l'état local est mis à
     *  jour TOUT DE SUITE, puis le serveur confirme (rollback + message si l'appel échoue). */
    fun setAvailPartner(storeId: String, partner: Boolean) {
        // Nothing is sent until the list has loaded.
        val a = (avail as? Loadable.Ready)?.data ?: return
        // Only one call per pharmacy may be in flight at a time. A second toggle before the first
        // returns is ignored, so a rollback never undoes a newer choice.
        if (storeId in busyAvail) return
        busyAvail = busyAvail + storeId
        avail = Loadable.Ready(
            a.copy(stores = a.stores.map { if (it.id == storeId) it.copy(partner = partner) else it })
        )
        // The rollback reads the state current at failure time, not the earlier snapshot. This
        // keeps any reload that landed meanwhile, and only the one switch is flipped back.
        viewModelScope.launch {
            runCatching { SombaApi.adminAvailPartner(storeId, partner) }
                .onSuccess { setMessage(if (partner) "Pharmacie ajoutée aux partenaires" else "Pharmacie retirée : elle ne reçoit plus de demandes") }
                .onFailure {
                    // Échec : on remet l'interrupteur à sa valeur précédente.
                    setMessage(it.userMessage())
                    (avail as? Loadable.Ready)?.data?.let { cur ->
                        avail = Loadable.Ready(cur.copy(stores = cur.stores.map { s -> if (s.id == storeId) s.copy(partner = !partner) else s }))
                    }
                }
            // Cleared after both success and failure, since runCatching catches the error;
            // otherwise the switch would stay locked.
            busyAvail = busyAvail - storeId
        }
    }

    /** Active / désactive « Vérifier la disponibilité » pour TOUTE l'appli (global).
     *  Même pattern optimiste + rollback-on-fail que pour une pharmacie. */
    fun setAvailEnabled(enabled: Boolean) {
        val a = (avail as? Loadable.Ready)?.data ?: return
        // The global switch has its own busy key, so it can change while pharmacy calls run.
        if (AVAIL_GLOBAL in busyAvail) return
        busyAvail = busyAvail + AVAIL_GLOBAL
        avail = Loadable.Ready(a.copy(enabled = enabled))
        viewModelScope.launch {
            runCatching { SombaApi.adminAvailEnabled(enabled) }
                .onSuccess { setMessage(if (enabled) "« Vérifier la disponibilité » est activé" else "« Vérifier la disponibilité » est désactivé pour tous les clients") }
                .onFailure {
                    setMessage(it.userMessage())
                    (avail as? Loadable.Ready)?.data?.let { cur -> avail = Loadable.Ready(cur.copy(enabled = !enabled)) }
                }
            busyAvail = busyAvail - AVAIL_GLOBAL
        }
    }

    fun toggleStore(store: Store) {
        val newActive = !store.active
        replaceStore(store.copy(active = newActive))
        viewModelScope.launch {
            // On success the server's store replaces the optimistic copy.
            runCatching { api.setStoreActive(store.id, newActive) }.fold(
                { saved ->
                    // Si le serveur ne renvoie pas le total d'articles, on conserve la valeur
                    // déjà chargée.
                    replaceStore(saved.copy(productCount = saved.productCount ?: store.productCount))
                    val name = store.name
                    setMessage("$name ${if (newActive) "est de nouveau visible" else "est masqué aux clients"}")
                },
                { e ->
                    replaceStore(store) // rollback
                    setMessage(e.userMessage())
                },
            )
        }
    }

    private fun replaceStore(updated: Store) {
        val list = (stores as? Loadable.Ready)?.data ?: return
        stores = Loadable.Ready(list.map { if (it.id == updated.id) updated else it })
    }
}

/** Clé de « busy » pour l'interrupteur GLOBAL (distincte d'un id de pharmacie). */
private const val AVAIL_GLOBAL = "__global"
