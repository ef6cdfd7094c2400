package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Driver
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.DriverCreated
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.DriverInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.User
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import kotlinx.coroutines.launch

class AdminViewModel : ViewModel() {
    private val api = SombaApi

    var togglingDrivers by mutableStateOf(emptySet<Long>())
        private set

    var storeAccounts by mutableStateOf<Loadable<List<User>>>(Loadable.Loading)
        private set

    fun loadLiveDrivers() {
        viewModelScope.launch {
            // On failure the previous live drivers stay in place.
            runCatching { api.liveDrivers() }.onSuccess { liveDrivers = it }
        }
    }

    fun driverById(id: Long): Driver? {
        // Returns null while drivers are loading or failed, not only for an unknown id.
        val data = (drivers as? Loadable.Ready)?.data ?: return null
        return data.firstOrNull { it.id == id }
    }

    fun setDriverActive(driver: Driver, active: Boolean) {
        // Only one request per driver may be in flight; taps while one is pending are dropped, and
        // the id is cleared after success or failure.
        if (driver.id in togglingDrivers) return
        if (driver.active == active) return
        togglingDrivers = togglingDrivers + driver.id
        // Optimistic update, reverted if the request fails
        replaceDriver(driver.copy(active = active))
        viewModelScope.launch {
            runCatching { api.setDriverActive(driver.id, active) }
                .onSuccess { updated ->
                    replaceDriver(updated.copy(releasedOrders = 0))
                    message =
                        if (active) {
                            "${driver.name} est actif : il peut recevoir des commandes"
                        } else if (updated.releasedOrders > 0) {
                            "${driver.name} est désactivé. ${updated.releasedOrders} commande${if (updated.releasedOrders > 1) "s" else ""} à réattribuer"
                        } else {
                            "${driver.name} est désactivé : il ne reçoit plus de commandes"
                        }
                    // Orders are refreshed silently only when some were released and the order
                    // list is already loaded.
                    if (!active && updated.releasedOrders > 0 && orders is Loadable.Ready) {
                        loadOrders(silent = true)
                    }
                }
                .onFailure {
                    // Restores the driver as it was before the optimistic change.
                    replaceDriver(driver)
                    message = "Impossible de modifier ${driver.name} : ${userMessage(it)}"
                }
            togglingDrivers = togglingDrivers - driver.id
        }
    }

    fun toggleDriver(driver: Driver) {
        setDriverActive(driver, !driver.active)
    }

    private fun replaceDriver(driver: Driver) {
        // Does nothing when drivers are not loaded, so the optimistic change is not shown then.
        val list = (drivers as? Loadable.Ready)?.data ?: return
        drivers = Loadable.Ready(list.map { if (it.id == driver.id) driver else it })
    }

    suspend fun createDriver(input: DriverInput): Result<DriverCreated> {
        val result = runCatching { api.createDriver(input) }.friendly()
        result.onSuccess { loadDrivers() }
        return result
    }

    suspend fun updateDriver(id: Long, input: DriverInput): Result<Driver> {
        val result = runCatching { api.updateDriver(id, input) }.friendly()
        result.onSuccess {
            message = "Livreur enregistré"
            loadDrivers()
        }
        return result
    }
}
