package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAccount
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminDriverEarnings
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminLogPage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Dashboard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import kotlinx.coroutines.launch

class AdminViewModel : ViewModel() {
    private val api = SombaApi
    private val _logPage = mutableStateOf<Loadable<AdminLogPage>>(Loadable.Loading); var logPage: Loadable<AdminLogPage> get() = _logPage.value; internal set(v) { _logPage.value = v }
    private val _logAdmin = mutableStateOf<Long?>(null); var logAdmin: Long? get() = _logAdmin.value; private set(v) { _logAdmin.value = v }
    private val _logCity = mutableStateOf<String?>(null); var logCity: String? get() = _logCity.value; private set(v) { _logCity.value = v }
    // True while an older page of the log is being appended.
    private val _logMore = mutableStateOf(false); var logMore: Boolean get() = _logMore.value; internal set(v) { _logMore.value = v }

    private val _period = mutableStateOf(Period.values().first()); var period: Period get() = _period.value; private set(v) { _period.value = v }
    /**
     * Resetting to Loading makes the next load replace the list instead of appending to entries
     * from the old filter.
     */
    fun filterLog(adminId: Long?, city: String?) { logAdmin = adminId; logCity = city; logPage = Loadable.Loading; loadLog() }

    fun loadLog(more: Boolean = false) {
        val data = (logPage as? Loadable.Ready)?.data
        // Only paging further back needs the id of the last loaded entry.
        val before = if (more) data?.entries?.lastOrNull()?.id else null
        // Paging stops when no entry is loaded yet or an append is already running, so repeated
        // scroll triggers send one request at a time.
        if (more && (before == null || logMore)) return
        viewModelScope.launch {
            if (more) logMore = true
            // An appended page is merged after the loaded entries, and entries already shown are
            // dropped by id. A failed append keeps the current list on screen.
            runCatching { api.adminLog(before, logAdmin, logCity) }.onSuccess { page ->
                logPage = Loadable.Ready(
                    if (more && data != null) page.copy(
                        entries = (data.entries.orEmpty() + page.entries.orEmpty()).distinctBy { it.id }
                    ) else page
                )
            }.onFailure { if (!more) logPage = Loadable.Failed(it.friendlyError()) }
            // Cleared after both success and failure, so paging can be tried again.
            logMore = false
        }
    }
    private val _dashboard = mutableStateOf<Loadable<Dashboard>>(Loadable.Loading); var dashboard: Loadable<Dashboard> get() = _dashboard.value; internal set(v) { _dashboard.value = v }
    private val _refreshing = mutableStateOf(false); var refreshing: Boolean get() = _refreshing.value; internal set(v) { _refreshing.value = v }
    private val _dashboardCity = mutableStateOf<String?>(null); var dashboardCity: String? get() = _dashboardCity.value; private set(v) { _dashboardCity.value = v }
    private val _driverEarnings = mutableStateOf<AdminDriverEarnings?>(null); var driverEarnings: AdminDriverEarnings? get() = _driverEarnings.value; private set(v) { _driverEarnings.value = v }
    private val _settling = mutableStateOf<Set<Long>>(emptySet()); var settling: Set<Long> get() = _settling.value; private set(v) { _settling.value = v }

    private fun proposedMessage(what: String) = "$what envoyé au super-administrateur : visible des clients après sa validation"
    suspend fun updateAdmin(id: Long, name: String, phone: String, email: String, cityIds: List<String>) =
        runCatching { api.updateAdminAccount(id, name, phone, email, cityIds) }.friendly().onSuccess {
            replaceAdmin(it)
            setMessage("Administrateur enregistré")
            loadScope()
        }

    suspend fun resetAdminPassword(id: Long) = runCatching { api.resetAdminPassword(id) }.friendly()

    suspend fun deleteAdmin(a: AdminAccount) = runCatching { api.deleteAdminAccount(a.id) }.friendly().onSuccess {
        // The deleted admin is removed from the loaded list instead of reloading every account.
        setAdminAccounts(Loadable.Ready((adminAccounts as? Loadable.Ready)?.data.orEmpty().filterNot { n -> n.id == a.id }))
        setMessage("${a.name} supprimé")
        loadScope()
    }

    fun selectPeriod(p: Period) { period = p; loadDashboard() }

    fun selectDashboardCity(id: String?) { dashboardCity = id; loadDashboard() }

    fun loadDashboard(pull: Boolean = false) {
        if (cities !is Loadable.Ready) loadCities()
        if (scope == null || pull) loadScope()
        viewModelScope.launch {
            // A pull refresh keeps the current dashboard on screen and shows only the refreshing
            // indicator.
            if (!pull) dashboard = Loadable.Loading
            else refreshing = true
            // A failure replaces the dashboard only when nothing is loaded yet, so a failed
            // refresh leaves the old figures visible.
            runCatching { api.dashboard(period.since(), dashboardCity) }
                .onSuccess { dashboard = Loadable.Ready(it) }
                .onFailure { if (dashboard !is Loadable.Ready) dashboard = Loadable.Failed(it.friendlyError()) }
            refreshing = false
        }
        // Earnings load in parallel with the same period and city. A failure keeps the previous
        // value.
        loadDriverEarnings()
    }

    fun loadDriverEarnings() {
        viewModelScope.launch {
            runCatching { api.adminDriverEarnings(period.since(), dashboardCity) }
                .onSuccess { driverEarnings = it }
        }
    }

}
