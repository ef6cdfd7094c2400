package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import kotlinx.coroutines.launch

/** Source de vérité des écrans d’administration. */
class AdminViewModel : ViewModel() {

    private val api = SombaApi

    /** Statut filtré dans la liste des commandes (null = toutes). */
    var orderFilter by mutableStateOf<String?>(null)
        private set

    var orders by mutableStateOf<Loadable<List<Order>>>(Loadable.Loading)
        private set

    /** Nombre de commandes actuellement bloquées (alerte en temps réel). */
    var blockedCount by mutableStateOf(0)
        private set

    var stores by mutableStateOf<Loadable<List<Store>>>(Loadable.Loading)
        private set

    /** Solde les gains d’un livreur et remonte la situation. */
    fun settleDriver(id: Long, name: String) {
        // The settling set stops a second tap from starting a duplicate settlement for the same
        // driver while one is running.
        if (id in settling) return
        settling = settling + id
        viewModelScope.launch {
            runCatching { api.settleDriver(id) }.onSuccess {
                message = "Compte de $name réglé"
            }.onFailure { message = it.userMessage() }
            // Recharge les revenus des livreurs pour la période affichée.
            runCatching { api.adminDriverEarnings(period.since(), dashboardCity) }
                .onSuccess { driverEarnings = it }
            // The id is released only after the earnings reload, whatever the outcome, so a new
            // settlement waits for fresh figures.
            settling = settling - id
        }
    }

    fun filterOrders(status: String?) {
        orderFilter = status
        orders = Loadable.Loading
        loadOrders()
    }

    fun loadBlockedCount() {
        viewModelScope.launch {
            // On failure the previous count is kept rather than reset to zero.
            runCatching { api.adminOrders("blocked") }
                .onSuccess { blockedCount = it.size }
        }
    }

    /** Remplace une commande modifiée dans la liste affichée. */
    private fun replaceOrder(updated: Order) {
        (orders as? Loadable.Ready)?.data?.let { list ->
            orders = Loadable.Ready(list.map { if (it.id == updated.id) updated else it })
        }
        // The edited order may have entered or left the blocked state, so the alert count is
        // refreshed.
        loadBlockedCount()
    }

    suspend fun forceDeliver(order: Order): Result<Order> {
        val result = runCatching { api.forceDeliver(order.id) }.friendly()
        result.onSuccess {
            replaceOrder(it)
            message = "${it.displayNumber} validée comme livrée"
        }
        return result
    }

    fun loadOrders(pull: Boolean = false, silent: Boolean = false) {
        loadBlockedCount()
        viewModelScope.launch {
            // A pull or silent refresh keeps the current list on screen; silent also hides load
            // errors.
            if (!pull && !silent) orders = Loadable.Loading
            runCatching { api.adminOrders(orderFilter) }
                .onSuccess { orders = Loadable.Ready(it) }
                .onFailure { if (!silent) message = it.userMessage() }
        }
    }

    suspend fun updateOrder(
        id: Long,
        status: String? = null,
        driverId: Long? = null,
        clearDriver: Boolean = false,
    ): Result<Order> {
        val result = runCatching { api.updateOrder(id, status, driverId, clearDriver) }.friendly()
        result.onSuccess { updated ->
            (orders as? Loadable.Ready)?.data?.let { list ->
                val filter = orderFilter
                // Une commande qui ne correspond plus au filtre disparaît de la liste.
                orders = Loadable.Ready(list.mapNotNull {
                    // With a "blocked" filter, or none, the updated order always stays in the
                    // list. Any other filter drops it once its new status no longer equals the
                    // filter.
                    if (it.id != updated.id) it
                    else if (filter != null && filter != "blocked" && updated.status != filter) null
                    else updated
                })
                // Drivers are reloaded only if their list was already loaded.
                if (drivers is Loadable.Ready) loadDrivers()
            }
        }
        return result
    }

    fun loadStores(pull: Boolean = false) {
        viewModelScope.launch {
            if (!pull) stores = Loadable.Loading
            runCatching { api.adminStores() }
                .onSuccess { stores = Loadable.Ready(it) }
                .onFailure { message = it.userMessage() }
        }
    }

    /**
     * Returns null while stores are not loaded or when no store has this id.
     */
    fun storeById(id: String): Store? =
        (stores as? Loadable.Ready)?.data?.firstOrNull { it.id == id }

}
