/*
 * Holds the state behind the administration screens and runs their server calls through the
 * SombaApi object. Each area (approvals, admin accounts, log, dashboard, orders, circuit test,
 * stores, availability, products, drivers, store accounts, reviews and claims, cities, settings,
 * ads and promos) pairs Compose snapshot state, usually a Loadable, with a loader that launches in
 * viewModelScope. Most loaders show Loading only before the first success, and they keep already
 * loaded data when a reload fails. Toggles patch the loaded list at once and restore the previous
 * item if the call fails. Suspend save and delete functions hand back a Result to the caller, and
 * outcomes are reported through the single message property. Several loaders are delegated to
 * helpers that receive this instance, so some setters are internal rather than private.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Ad
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdPrices
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAccount
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAccountInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAvail
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminCreated
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminDriverEarnings
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminLegal
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminLogPage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminReview
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ApiException
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ApprovalItem
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.City
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.CityInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ClaimItem
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ContactInfo
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Dashboard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Driver
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.DriverCreated
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.DriverInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LiveDriver
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ProductInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Promo
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.PromoInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreAccountCreated
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreAccountInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SupportSettings
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.User
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.loadResizedJpeg
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import java.io.IOException
import kotlinx.coroutines.launch

/** Source de vérité des écrans d’administration. */
class AdminViewModel : ViewModel() {

    /**
     * Nearly every request goes through this reference; setAvailPartner and setAvailEnabled name
     * the SombaApi object directly instead.
     */
    val api: SombaApi = SombaApi

    // ── Portée & messages ────────────────────────
    var message by mutableStateOf<String?>(null)
    /**
     * Clears the pending notice once it has been shown so it does not reappear on the next
     * recomposition; clearMessage has exactly the same effect.
     */
    fun consumeMessage() {
        message = null
    }
    fun clearMessage() { message = null }

    /** Same as assigning [message]; named apart from the property's own setter on the JVM. */
    @JvmName("postMessage")
    fun setMessage(text: String?) { message = text }

    /**
     * Stays null until loadScope succeeds; a failed request leaves the previous value in place.
     */
    var scope by mutableStateOf<AdminScope?>(null)
        private set
    /**
     * Both flags read false while scope is null; once a scope is loaded, at most one of them is
     * true.
     */
    val isSuper: Boolean get() = scope?.superAdmin == true
    val isCityAdmin: Boolean get() = scope?.superAdmin == false
    /**
     * The badge count has three sources: the scope response, a count of "pending" items in a
     * loaded approvals list, and the size of the queue returned by decide.
     */
    var pendingApprovals by mutableStateOf(0)
        private set

    /**
     * Notice used when a newly created store, ad or promo comes back with approval "pending"; the
     * argument only changes the leading noun of the fixed sentence.
     */
    private fun proposedMessage(what: String) = "$what envoyé au super-administrateur : visible des clients après sa validation"

    /**
     * Called again after saves that can change pending counts or the city perimeter; a failure is
     * dropped, so scope and pendingApprovals keep their last values.
     */
    fun loadScope() {
        viewModelScope.launch {
            runCatching { api.adminScope() }.onSuccess {
                scope = it
                pendingApprovals = it.pendingApprovals
            }
        }
    }

    // ----------------------------------------------------------------- Approvals

    var approvals by mutableStateOf<Loadable<List<ApprovalItem>>>(Loadable.Loading)
        private set
    /**
     * Stores the filter of the last request. It is the default argument of loadApprovals, so a
     * reload started by decide keeps whichever filter the screen last chose.
     */
    var showRefused by mutableStateOf(false)
        private set
    /**
     * Keys of decisions still in flight, in the form built by decide; a key present here makes
     * decide refuse a second submission.
     */
    var deciding by mutableStateOf<Set<String>>(emptySet())
        private set

    /**
     * The flag is written before the coroutine starts, so showRefused already reflects the new
     * filter while the request is pending.
     */
    fun loadApprovals(all: Boolean = showRefused) {
        showRefused = all
        viewModelScope.launch {
            // Loading is shown only before the first success; a reload leaves the current queue on
            // screen until the reply arrives.
            if (approvals !is Loadable.Ready) approvals = Loadable.Loading
            runCatching { api.approvals(all) }
                .onSuccess {
                    approvals = Loadable.Ready(it)
                    // Only items whose status is "pending" are counted, so with all = true the
                    // refused ones are excluded. For example, 3 pending and 2 refused items set
                    // the badge to 3.
                    pendingApprovals = it.count { a -> a.status == "pending" }
                }
                .onFailure { e ->
                    if (approvals !is Loadable.Ready) approvals = Loadable.Failed(e.userMessage())
                }
        }
    }

    // ── Décision sur les validations ──────────────────────────────────────

    suspend fun decide(item: ApprovalItem, approve: Boolean, reason: String = ""): Result<Unit> {
        // The kind is part of the key, so two items of different kinds that share an id do not
        // block each other. For example, kind "promo" with id 17 gives "promo:17".
        val key = "${item.kind}:${item.id}"
        // A repeated tap while the same item is being decided fails at once with "Patientez…" and
        // sends no request.
        if (key in deciding) return Result.failure(Exception("Patientez…"))
        deciding = deciding + key
        // On success the badge takes the size of the queue sent back by the server. The queue is
        // then reloaded with the current filter, and so is the list that the decided item belongs
        // to.
        val result = runCatching { api.decideApproval(item.kind, item.id, approve, reason) }
            .friendly().onSuccess { pending ->
                pendingApprovals = pending.items.size
                message = if (approve) "Validé : c'est maintenant visible des clients"
                else "Refusé : l'administrateur verra le motif"
                // La décision sort l'élément de la file : on recharge la file
                // et la liste du type concerné.
                loadApprovals()
                // Kind "store" reloads stores and "promo" reloads promos; any other kind,
                // including an unexpected value, reloads the ads list.
                when (item.kind) {
                    "store" -> loadStores()
                    "promo" -> loadPromos()
                    else -> loadAds()
                }
            }
        // The key is removed after both success and failure, because runCatching has already
        // caught any error. The caller only learns whether the decision went through, since the
        // value is mapped to Unit.
        deciding = deciding - key
        return result.map { }
    }

    // ── Comptes administrateurs ───────────────────────────────────────────

    var adminAccounts by mutableStateOf<Loadable<List<AdminAccount>>>(Loadable.Loading)
        private set
    /**
     * Ids of admin accounts whose active switch is waiting for the server; setAdminActive ignores
     * an id that is already in this set.
     */
    var togglingAdmins by mutableStateOf<Set<Long>>(emptySet())
        private set

    /** Same as assigning [adminAccounts]; named apart from the property's own setter on the JVM. */
    @JvmName("putAdminAccounts")
    private fun setAdminAccounts(value: Loadable<List<AdminAccount>>) { adminAccounts = value }

    /**
     * Follows the common loader pattern: Loading only before the first success, and a failed
     * reload keeps the loaded accounts and shows no error.
     */
    fun loadAdminAccounts() {
        viewModelScope.launch {
            if (adminAccounts !is Loadable.Ready) adminAccounts = Loadable.Loading
            runCatching { api.adminAccounts() }
                .onSuccess { adminAccounts = Loadable.Ready(it) }
                .onFailure { if (adminAccounts !is Loadable.Ready) adminAccounts = Loadable.Failed(it.userMessage()) }
        }
    }

    /**
     * Returns null while the list is not Ready or when no account has that id.
     */
    fun adminAccountById(id: Long): AdminAccount? =
        (adminAccounts as? Loadable.Ready)?.data?.firstOrNull { it.id == id }

    /**
     * Does nothing unless the list is Ready. The account is swapped in place and keeps its
     * position; an id that is not in the list is not inserted.
     */
    private fun replaceAdmin(account: AdminAccount) {
        val current = (adminAccounts as? Loadable.Ready)?.data ?: return
        adminAccounts = Loadable.Ready(current.map { if (it.id == account.id) account else it })
    }

    /**
     * Suspendre ou rétablir le compte d'un administrateur. La bascule se voit
     * aussitôt et ne revient que si la plateforme refuse.
     */
    fun setAdminActive(a: AdminAccount, active: Boolean) {
        // A second switch of the same account is dropped while the first request is still pending.
        if (a.id in togglingAdmins) return
        togglingAdmins = togglingAdmins + a.id
        // The new state is shown before the request starts. On success the server's copy replaces
        // it, and on failure the original object a is put back.
        replaceAdmin(a.copy(active = active))
        viewModelScope.launch {
            runCatching { api.setAdminAccountActive(a.id, active) }
                .onSuccess {
                    // The entry is replaced with the account returned by the server rather than
                    // the local copy, so any fields the server changed show up.
                    replaceAdmin(it)
                    message = if (active) "${a.name} peut de nouveau se connecter"
                    else "${a.name} est suspendu : il ne peut plus se connecter"
                }
                .onFailure {
                    // Rollback to the object passed in, and the error text becomes the notice.
                    replaceAdmin(a)
                    message = it.userMessage()
                }
            // Runs after either branch, which allows the account to be switched again.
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
                // Both reloads are launched without waiting, so the Result reaches the caller
                // before the new list arrives.
                loadAdminAccounts()
                loadScope()
            }

    /**
     * The server's version of the account replaces the entry in place instead of reloading the
     * whole list. The scope is reloaded because the list of assigned cities may have changed.
     */
    suspend fun updateAdmin(id: Long, name: String, phone: String, email: String, cityIds: List<String>) =
        runCatching { api.updateAdminAccount(id, name, phone, email, cityIds) }.friendly().onSuccess {
            replaceAdmin(it)
            setMessage("Administrateur enregistré")
            loadScope()
        }

    /**
     * Changes no state here; the outcome is passed on to the caller.
     */
    suspend fun resetAdminPassword(id: Long) = runCatching { api.resetAdminPassword(id) }.friendly()

    /**
     * The account is removed locally by id rather than reloaded, and the scope is refreshed
     * afterwards.
     */
    suspend fun deleteAdmin(a: AdminAccount) = runCatching { api.deleteAdminAccount(a.id) }.friendly().onSuccess {
        setAdminAccounts(Loadable.Ready((adminAccounts as? Loadable.Ready)?.data.orEmpty().filterNot { n -> n.id == a.id }))
        setMessage("${a.name} supprimé")
        loadScope()
    }

    // ── Journal ───────────────────────────────────────────────────────────

    private val _logPage = mutableStateOf<Loadable<AdminLogPage>>(Loadable.Loading); var logPage: Loadable<AdminLogPage> get() = _logPage.value; internal set(v) { _logPage.value = v }
    /**
     * The log filters are written only through filterLog, whose private setters keep screens from
     * changing them directly.
     */
    private val _logAdmin = mutableStateOf<Long?>(null); var logAdmin: Long? get() = _logAdmin.value; private set(v) { _logAdmin.value = v }
    private val _logCity = mutableStateOf<String?>(null); var logCity: String? get() = _logCity.value; private set(v) { _logCity.value = v }
    // True while an older page of the log is being appended.
    private val _logMore = mutableStateOf(false); var logMore: Boolean get() = _logMore.value; internal set(v) { _logMore.value = v }

    /**
     * The page is reset to Loading before the request, so entries matching the old filter are
     * never shown under the new one.
     */
    fun filterLog(adminId: Long?, city: String?) { logAdmin = adminId; logCity = city; logPage = Loadable.Loading; loadLog() }

    /**
     * With more = false the first page is fetched again. With more = true an older page is
     * requested, using the last loaded entry as the cursor.
     */
    fun loadLog(more: Boolean = false) {
        // This snapshot of the current page is passed along so the loader can append to it.
        val data = (logPage as? Loadable.Ready)?.data
        // Only paging further back needs the id of the last loaded entry.
        val before = if (more) data?.entries?.lastOrNull()?.id else null
        // Paging further back stops when no entries are loaded yet or an append is already
        // running. For example, more = true on a Ready page with no entries gives a null before,
        // so nothing is sent.
        if (more && (before == null || logMore)) return
        // The request itself, and how it merges with data, are handled by loadLogPage with the
        // cursor computed above.
        viewModelScope.launch { loadLogPage(more, before, data) }
    }

    // ── Tableau de bord ───────────────────────────────────────────────────

    private val _period = mutableStateOf(Period.values().first()); var period: Period get() = _period.value; private set(v) { _period.value = v }
    /**
     * Its internal setter lets the delegated dashboard loader write it; syncOpenClaims also
     * patches its open-claims count.
     */
    private val _dashboard = mutableStateOf<Loadable<Dashboard>>(Loadable.Loading); var dashboard: Loadable<Dashboard> get() = _dashboard.value; internal set(v) { _dashboard.value = v }
    /**
     * Shared by the list loaders and the dashboard; only a pull sets it, and any of those loads
     * clears it when it ends.
     */
    private val _refreshing = mutableStateOf(false); var refreshing: Boolean get() = _refreshing.value; internal set(v) { _refreshing.value = v }
    /**
     * Passed with the period to the earnings request; selectDashboardCity changes it and reloads
     * both the dashboard and the earnings.
     */
    private val _dashboardCity = mutableStateOf<String?>(null); var dashboardCity: String? get() = _dashboardCity.value; private set(v) { _dashboardCity.value = v }
    /**
     * Null until the first successful earnings request; later failures keep the last figures.
     */
    private val _driverEarnings = mutableStateOf<AdminDriverEarnings?>(null); var driverEarnings: AdminDriverEarnings? get() = _driverEarnings.value; private set(v) { _driverEarnings.value = v }
    /**
     * Ids of drivers whose settlement is in flight; settleDriver ignores an id that is already
     * present.
     */
    private val _settling = mutableStateOf<Set<Long>>(emptySet()); var settling: Set<Long> get() = _settling.value; private set(v) { _settling.value = v }

    /**
     * Reloading the dashboard also reloads driver earnings, so both follow the new period.
     */
    fun selectPeriod(p: Period) { period = p; loadDashboard() }

    fun selectDashboardCity(id: String?) { dashboardCity = id; loadDashboard() }

    /**
     * Starts up to four independent coroutines that run side by side rather than one after
     * another: cities if not yet Ready, the scope if missing or on a pull, the dashboard itself,
     * and the driver earnings.
     */
    fun loadDashboard(pull: Boolean = false) {
        if (cities !is Loadable.Ready) loadCities()
        if (scope == null || pull) loadScope()
        // Passes this@AdminViewModel because inside launch, this refers to the coroutine scope.
        viewModelScope.launch { AdminViewModelLoadDashboard(pull, this@AdminViewModel).run() }
        loadDriverEarnings()
    }

    /**
     * Period and city are read when the coroutine runs. A failure is ignored and leaves
     * driverEarnings unchanged.
     */
    fun loadDriverEarnings() {
        viewModelScope.launch {
            runCatching { api.adminDriverEarnings(period.since(), dashboardCity) }
                .onSuccess { driverEarnings = it }
        }
    }

    /** Solde les gains d’un livreur et remonte la situation. */
    fun settleDriver(id: Long, name: String) {
        // A repeated tap while a settlement is pending sends nothing.
        if (id in settling) return
        settling = settling + id
        // The earnings are fetched again whether or not the settlement succeeded, so the figures
        // shown match the server either way.
        viewModelScope.launch {
            runCatching { api.settleDriver(id) }.onSuccess {
                message = "Compte de $name réglé"
            }.onFailure { message = it.userMessage() }
            // Recharge les revenus des livreurs pour la période affichée.
            runCatching { api.adminDriverEarnings(period.since(), dashboardCity) }
                .onSuccess { driverEarnings = it }
            // Cleared only after the earnings refresh has finished, so the button stays busy until
            // the new figures are in.
            settling = settling - id
        }
    }

    // ── Commandes ─────────────────────────────────────────────────────────

    /** Statut filtré dans la liste des commandes (null = toutes). */
    var orderFilter by mutableStateOf<String?>(null)
        private set

    var orders by mutableStateOf<Loadable<List<Order>>>(Loadable.Loading)
        private set

    /** Nombre de commandes actuellement bloquées (alerte en temps réel). */
    var blockedCount by mutableStateOf(0)
        private set

    /**
     * The list is set to Loading first so orders of the previous status do not stay on screen
     * under the new filter.
     */
    fun filterOrders(status: String?) {
        orderFilter = status
        orders = Loadable.Loading
        loadOrders()
    }

    /**
     * The badge counts the orders returned for status "blocked". It runs with each order list load
     * and after each order change, and a failure keeps the previous count.
     */
    fun loadBlockedCount() {
        viewModelScope.launch {
            runCatching { api.adminOrders("blocked") }
                .onSuccess { blockedCount = it.size }
        }
    }

    /** Remplace une commande modifiée dans la liste affichée et dans le test du circuit. */
    private fun replaceOrder(updated: Order) {
        (orders as? Loadable.Ready)?.data?.let { list ->
            orders = Loadable.Ready(list.map { if (it.id == updated.id) updated else it })
        }
        // The flow snapshot is patched only when Ready. The order keeps its position in the list.
        (flow as? Loadable.Ready)?.data?.let { current ->
            val orders = current.orders.map { if (it.id == updated.id) updated else it }
            // Only the orders inside the snapshot are replaced; the rest of the snapshot is kept
            // through copy.
            flow = Loadable.Ready(current.copy(orders = orders))
        }
        // Any order change can move an order into or out of the blocked state, so the badge is
        // fetched again.
        loadBlockedCount()
    }

    /**
     * On success the returned order replaces the old one in the list and in the circuit test, and
     * the notice uses its display number.
     */
    suspend fun forceDeliver(order: Order): Result<Order> {
        val result = runCatching { api.forceDeliver(order.id) }.friendly()
        result.onSuccess {
            replaceOrder(it)
            message = "${it.displayNumber} validée comme livrée"
        }
        return result
    }

    /** A failed reload keeps already loaded data instead of showing the error. */
    fun loadOrders(pull: Boolean = false, silent: Boolean = false) {
        // The blocked badge is refreshed in parallel with every list load and does not wait for
        // it.
        loadBlockedCount()
        viewModelScope.launch {
            // A pull turns on the shared refreshing flag and leaves the list in place. Silent mode
            // never shows Loading. Otherwise Loading appears only before the first success.
            if (pull) {
                refreshing = true
            } else if (!silent && orders !is Loadable.Ready) {
                orders = Loadable.Loading
            }
            runCatching { api.adminOrders(orderFilter) }
                .onSuccess { orders = Loadable.Ready(it) }
                .onFailure {
                    // With no data yet, the error replaces the list. With data loaded, a visible
                    // reload reports it as a notice, and a silent one drops it without a trace.
                    if (orders !is Loadable.Ready) orders = Loadable.Failed(it.userMessage())
                    else if (!silent) message = it.userMessage()
                }
            refreshing = false
        }
    }

    /**
     * A field left at its default is passed as null; clearDriver is sent separately from driverId,
     * and its value also picks the notice text.
     */
    suspend fun updateOrder(
        id: Long,
        status: String? = null,
        driverId: Long? = null,
        clearDriver: Boolean = false,
    ): Result<Order> {
        val result = runCatching { api.updateOrder(id, status, driverId, clearDriver) }.friendly()
        // The list is patched twice: first here with the filter check, then by replaceOrder. Its
        // plain map cannot bring back an order dropped here, so a dropped order stays out until
        // the next load.
        result.onSuccess { updated ->
            (orders as? Loadable.Ready)?.data?.let { list ->
                val filter = orderFilter
                // Une commande qui ne correspond plus au filtre disparaît de la liste.
                orders = Loadable.Ready(list.mapNotNull {
                    // With filter "pending" and an updated status of "delivered", the order is
                    // removed. With no filter, or with filter "blocked", it is kept and replaced,
                    // because "blocked" is exempt from the status comparison.
                    if (it.id != updated.id) it
                    else if (filter != null && filter != "blocked" && updated.status != filter) null
                    else updated
                })
                // Drivers are reloaded only if they are already loaded, and only when the orders
                // list itself is Ready, since this line sits inside that branch.
                if (drivers is Loadable.Ready) loadDrivers()
            }
            // The local replace shows the change at once in the circuit test, which then reloads.
            replaceOrder(updated)
            // The circuit test is refetched only when it is already loaded; otherwise the local
            // replace is its only update.
            if (flow is Loadable.Ready) loadFlow()
            message = if (clearDriver) "Livreur retiré" else "Commande mise à jour"
        }
        return result
    }

    /**
     * This wraps updateOrder, so that function's "Commande mise à jour" notice is overwritten at
     * once. The circuit test is reloaded even when it was not loaded, which updateOrder itself
     * skips.
     */
    suspend fun assignDriverForTest(orderId: Long, driverId: Long): Result<Order> {
        val r = updateOrder(id = orderId, driverId = driverId)
        r.onSuccess {
            message = "Livreur attribué"
            loadFlow()
        }.onFailure { message = it.message ?: "Impossible d'attribuer le livreur" }
        return r
    }

    /**
     * The cancelled order replaces the old one by a plain map, so it stays in a filtered list
     * whatever its new status.
     */
    suspend fun cancelOrder(order: Order, reason: String, note: String): Result<Order> {
        val r = runCatching { api.cancelOrder(order.id, reason, note) }.friendly()
        if (r.isSuccess) {
            replaceOrder(r.getOrThrow())
            message = "${r.getOrThrow().displayNumber} annulée"
        }
        return r
    }

    /** Débloque le code de livraison pour que le livreur puisse réessayer. */
    suspend fun resetDeliveryCode(order: Order): Result<Order> {
        // Same flow as cancelOrder: the returned order is swapped into the list and the circuit
        // test, and the blocked badge is refreshed.
        val r = runCatching { api.resetDeliveryCode(order.id) }.friendly()
        if (r.isSuccess) {
            replaceOrder(r.getOrThrow())
            message = "Code de ${r.getOrThrow().displayNumber} débloqué : le livreur peut réessayer"
        }
        return r
    }

    // ── Test du circuit ───────────────────────────

    internal var flow by mutableStateOf<Loadable<FlowSnapshot>>(Loadable.Loading)
    /**
     * Not assigned anywhere in this class; its internal setter allows writes from elsewhere in the
     * module.
     */
    var flowRefreshing by mutableStateOf(false); internal set

    /**
     * Only launches the work; the pull flag is passed to loadFlowInBackground unchanged.
     */
    fun loadFlow(pull: Boolean = false) {
        viewModelScope.launch { loadFlowInBackground(pull) }
    }

    // --- Boutiques ---------------------------------------------------------

    var stores by mutableStateOf<Loadable<List<Store>>>(Loadable.Loading)
        internal set

    /**
     * The loading logic, including how pull is handled, lives in runLoadStores.
     */
    fun loadStores(pull: Boolean = false) {
        viewModelScope.launch { runLoadStores(pull) }
    }

    /**
     * Returns null until the stores list is Ready, or when no store has that id.
     */
    fun storeById(id: String): Store? =
        (stores as? Loadable.Ready)?.data?.firstOrNull { it.id == id }

    /** Crée ([id] null) ou met à jour une boutique. */
    suspend fun saveStore(id: String?, input: StoreInput): Result<Store> = runCatching {
        // A null id means create; any other id updates that store.
        if (id == null) api.createStore(input) else api.updateStore(id, input)
    }.friendly().onSuccess { store ->
        setMessage(
            when {
                // For a new store with approval "pending" the notice says it was sent for
                // validation. A new store that is not pending gets "Magasin ajouté", and any
                // update gets "Magasin enregistré".
                id == null && store.approval == "pending" -> proposedMessage("Magasin")
                id == null -> "Magasin ajouté"
                else -> "Magasin enregistré"
            }
        )
        // The list is reloaded rather than patched, so a created store shows up in it.
        loadStores()
        // Une boutique en attente de validation : on recharge l'espace.
        if (store.approval == "pending") loadScope()
    }

    /**
     * The switch is shown at once. On success the server's store replaces it; on failure the
     * original object is put back and the error becomes the notice.
     */
    fun toggleStore(store: Store) {
        val newActive = !store.active
        replaceStore(store.copy(active = newActive))
        viewModelScope.launch {
            runCatching { api.setStoreActive(store.id, newActive) }.fold(
                { saved ->
                    // Si le serveur ne renvoie pas le total d'articles, on conserve la valeur
                    // déjà chargée.
                    replaceStore(saved.copy(productCount = saved.productCount ?: store.productCount))
                    // The name and the new state come from the arguments, not from the server's
                    // reply.
                    val name = store.name
                    setMessage("$name ${if (newActive) "est de nouveau visible" else "est masqué aux clients"}")
                },
                { e ->
                    replaceStore(store) // rollback
                    // The error text is shown only after the original store has been restored.
                    setMessage(e.userMessage())
                },
            )
        }
    }

    /**
     * Does nothing unless the list is Ready. The store keeps its position, and an id that is not
     * in the list is not inserted.
     */
    private fun replaceStore(updated: Store) {
        val list = (stores as? Loadable.Ready)?.data ?: return
        stores = Loadable.Ready(list.map { if (it.id == updated.id) updated else it })
    }

    /** "Vérifier la disponibilité" — état « dispo » des PHARMACIES PARTENAIRES.
     *  Clés de busy : l'[id] de la pharmacie, ou [AVAIL_GLOBAL] pour l'interrupteur global. */
    var avail by mutableStateOf<Loadable<AdminAvail>?>(null)
        internal set
    /**
     * Holds store ids while their partner switch is pending, plus AVAIL_GLOBAL while the global
     * switch is pending, so one set covers both kinds of switch.
     */
    var busyAvail by mutableStateOf<Set<String>>(emptySet())
        private set

    /** Charge l'état dispo des pharmacies partenaires. */
    fun loadAvail(silent: Boolean = false) {
        // Delegated with the silent flag; the helper writes avail through its internal setter.
        viewModelScope.launch { AdminViewModelLoadAvail(silent, this@AdminViewModel).run() }
    }

    /** Ajoute ou retire une pharmacie des partenaires. Optimiste : l'état local est mis à
     *  jour TOUT DE SUITE, puis le serveur confirme (rollback + message si l'appel échoue). */
    fun setAvailPartner(storeId: String, partner: Boolean) {
        // With avail null or not Ready there is nothing to show optimistically, so no request is
        // sent.
        val a = (avail as? Loadable.Ready)?.data ?: return
        // A repeated switch on the same pharmacy is ignored while its request is pending.
        if (storeId in busyAvail) return
        busyAvail = busyAvail + storeId
        // The pharmacy's partner flag flips locally before the server answers.
        avail = Loadable.Ready(
            a.copy(stores = a.stores.map { if (it.id == storeId) it.copy(partner = partner) else it })
        )
        viewModelScope.launch {
            // On failure the flag is flipped back on whatever avail holds at that moment, rather
            // than by restoring the earlier object, so any reload that landed in between is kept.
            runCatching { SombaApi.adminAvailPartner(storeId, partner) }
                .onSuccess { setMessage(if (partner) "Pharmacie ajoutée aux partenaires" else "Pharmacie retirée : elle ne reçoit plus de demandes") }
                .onFailure {
                    // Échec : on remet l'interrupteur à sa valeur précédente.
                    setMessage(it.userMessage())
                    (avail as? Loadable.Ready)?.data?.let { cur ->
                        avail = Loadable.Ready(cur.copy(stores = cur.stores.map { s -> if (s.id == storeId) s.copy(partner = !partner) else s }))
                    }
                }
            // The store id is released after success or failure.
            busyAvail = busyAvail - storeId
        }
    }

    /** Active / désactive « Vérifier la disponibilité » pour TOUTE l'appli (global).
     *  Même pattern optimiste + rollback-on-fail que pour une pharmacie. */
    fun setAvailEnabled(enabled: Boolean) {
        // Same guard as for a pharmacy: nothing happens unless the availability data is Ready.
        val a = (avail as? Loadable.Ready)?.data ?: return
        // Only one global switch can be in flight, tracked under AVAIL_GLOBAL.
        if (AVAIL_GLOBAL in busyAvail) return
        busyAvail = busyAvail + AVAIL_GLOBAL
        // The global flag changes locally at once; on failure it is set back to !enabled on the
        // current data.
        avail = Loadable.Ready(a.copy(enabled = enabled))
        viewModelScope.launch {
            runCatching { SombaApi.adminAvailEnabled(enabled) }
                .onSuccess { setMessage(if (enabled) "« Vérifier la disponibilité » est activé" else "« Vérifier la disponibilité » est désactivé pour tous les clients") }
                .onFailure {
                    setMessage(it.userMessage())
                    (avail as? Loadable.Ready)?.data?.let { cur -> avail = Loadable.Ready(cur.copy(enabled = !enabled)) }
                }
            // The global key is released in both outcomes.
            busyAvail = busyAvail - AVAIL_GLOBAL
        }
    }

    // --- Produits ----------------------------------------------------------

    /** Magasin dont on affiche les produits (null = tous les magasins). */
    var productStore: String? by mutableStateOf(null)
        private set

    /**
     * Plain public state; nothing else in this class reads or writes it.
     */
    var productQuery: String by mutableStateOf("")

    var products: Loadable<List<Product>> by mutableStateOf(Loadable.Loading)
        private set

    /**
     * The list is cleared to Loading so products from the previously selected store are not shown
     * under the new choice.
     */
    fun filterProducts(storeId: String?) {
        productStore = storeId
        products = Loadable.Loading
        loadProducts()
    }

    /** Charge les produits du magasin sélectionné. [pull] = rafraîchissement manuel. */
    fun loadProducts(pull: Boolean = false) {
        // Same flow as loadOrders, except that a failed reload is reported as a notice only on a
        // pull; any other reload keeps the list and stays quiet.
        viewModelScope.launch {
            if (pull) {
                refreshing = true
            } else if (products !is Loadable.Ready) {
                products = Loadable.Loading
            }
            runCatching { api.adminProducts(productStore) }
                .onSuccess { products = Loadable.Ready(it) }
                .onFailure { if (products !is Loadable.Ready) products = Loadable.Failed(it.userMessage()) else if (pull) setMessage(it.userMessage()) }
            // Cleared whether or not this load was a pull, because the flag is shared with the
            // other loaders.
            refreshing = false
        }
    }

    /**
     * Returns null while the products are not Ready or when no product has that id.
     */
    fun productById(id: String): Product? =
        (products as? Loadable.Ready)?.data?.firstOrNull { it.id == id }

    /** Bascule la dispo du produit [product] de façon optimiste. */
    fun toggleStock(product: Product) {
        // The stock flag flips locally at once; the server's product replaces it on success, and
        // the original product returns on failure.
        val next = !product.inStock
        replaceProduct(product.copy(inStock = next))
        viewModelScope.launch {
            runCatching { api.setProductStock(product.id, next) }
                .onSuccess { saved ->
                    replaceProduct(saved)
                    // The name in the notice comes from the product passed in, and the state from
                    // the local flip, not from the reply.
                    setMessage("${product.name} : ${if (next) "en stock" else "rupture de stock"}")
                }
                .onFailure {
                    // The original object is restored, which also undoes any other field the local
                    // copy changed.
                    replaceProduct(product) // annuler l'optimisme
                    setMessage(it.userMessage())
                }
        }
    }

    /**
     * Does nothing unless the list is Ready. An id that is not in the list is not inserted.
     */
    private fun replaceProduct(product: Product) {
        val list = (products as? Loadable.Ready)?.data ?: return
        products = Loadable.Ready(list.map { if (it.id == product.id) product else it })
    }

    /** Crée ([id] null) ou met à jour un produit. */
    suspend fun saveProduct(id: String?, input: ProductInput): Result<Product> = runCatching {
        // A null id creates the product; any other id updates it.
        if (id == null) api.createProduct(input) else api.updateProduct(id, input)
    }.friendly().onSuccess {
        // The list is reloaded afterwards, so a newly created product appears in it.
        setMessage(if (id == null) "Produit ajouté" else "Produit enregistré")
        // Not a pull: the list shown stays in place while it reloads.
        loadProducts()
    }

    /**
     * The product is removed locally by id with no reload; if the list is not Ready, only the
     * notice changes.
     */
    suspend fun deleteProduct(id: String): Result<Unit> = runCatching { api.deleteProduct(id) }
        .friendly()
        .onSuccess {
            (products as? Loadable.Ready)?.data?.let { list ->
                products = Loadable.Ready(list.filterNot { it.id == id })
            }
            // The notice is set even when there was no loaded list to remove the product from.
            setMessage("Produit supprimé")
        }

    // ---------------- Catalogue d'une boutique ----------------

    suspend fun productsOf(storeId: String): Result<List<Product>> =
        runCatching { api.adminProducts(storeId) }.friendly()

    // --- Livreurs ----------------------------------------------------------

    var drivers: Loadable<List<Driver>> by mutableStateOf(Loadable.Loading)
        internal set

    /**
     * Ids of drivers whose active switch is pending; busy reads this set, and setDriverActive
     * refuses ids already in it.
     */
    var togglingDrivers by mutableStateOf(emptySet<Long>())
        private set

    /** True while an active switch of [d] is on its way to the server. */
    fun busy(d: Driver): Boolean = d.id in togglingDrivers

    /**
     * The loading logic, including pull handling, is in the helper that receives this instance.
     */
    fun loadDrivers(pull: Boolean = false) {
        viewModelScope.launch { AdminViewModelLoadDrivers(pull, this@AdminViewModel).run() }
    }

    // --- Suivi en direct ---------------------------------------------------

    /** Snapshot des livreurs actifs. */
    var liveDrivers: List<LiveDriver> by mutableStateOf(emptyList())
        private set

    /**
     * No Loading or Failed state here: the list starts empty, and a failed request keeps the last
     * snapshot.
     */
    fun loadLiveDrivers() {
        viewModelScope.launch {
            runCatching { api.liveDrivers() }.onSuccess { liveDrivers = it }
        }
    }

    /**
     * Returns null while drivers are not Ready or when no driver has that id.
     */
    fun driverById(id: Long): Driver? {
        val data = (drivers as? Loadable.Ready)?.data ?: return null
        return data.firstOrNull { it.id == id }
    }

    /**
     * Calls are ignored while this driver's switch is pending, and also when the driver already
     * has the requested state, so no request is sent that would change nothing.
     */
    fun setDriverActive(driver: Driver, active: Boolean) {
        if (driver.id in togglingDrivers) return
        if (driver.active == active) return
        // Registered before the optimistic swap, so a second tap is refused even before the
        // request leaves.
        togglingDrivers = togglingDrivers + driver.id
        // Optimistic update, reverted if the request fails
        replaceDriver(driver.copy(active = active))
        viewModelScope.launch {
            runCatching { api.setDriverActive(driver.id, active) }
                .onSuccess { updated ->
                    replaceDriver(updated.copy(releasedOrders = 0))
                    // The stored driver has releasedOrders reset to 0, but the notice reads the
                    // server's value. For example, 1 gives "1 commande à réattribuer" and 3 gives
                    // "3 commandes à réattribuer".
                    message =
                        if (active) {
                            "${driver.name} est actif : il peut recevoir des commandes"
                        } else if (updated.releasedOrders > 0) {
                            "${driver.name} est désactivé. ${updated.releasedOrders} commande${if (updated.releasedOrders > 1) "s" else ""} à réattribuer"
                        } else {
                            "${driver.name} est désactivé : il ne reçoit plus de commandes"
                        }
                    // Released orders change the order list, so it is refetched silently, and only
                    // if it is already loaded.
                    if (!active && updated.releasedOrders > 0 && orders is Loadable.Ready) {
                        loadOrders(silent = true)
                    }
                }
                .onFailure {
                    // Rollback to the driver passed in; the notice names the driver and adds the
                    // error text.
                    replaceDriver(driver)
                    message = "Impossible de modifier ${driver.name} : ${it.userMessage()}"
                }
            // Released in both outcomes so the driver can be switched again.
            togglingDrivers = togglingDrivers - driver.id
        }
    }

    /**
     * Calls setDriverActive with the opposite of the current flag, so it inherits that function's
     * guards.
     */
    fun toggleDriver(driver: Driver) {
        setDriverActive(driver, !driver.active)
    }

    /**
     * Does nothing unless the drivers list is Ready. An id that is not in the list is not
     * inserted.
     */
    private fun replaceDriver(driver: Driver) {
        val list = (drivers as? Loadable.Ready)?.data ?: return
        drivers = Loadable.Ready(list.map { if (it.id == driver.id) driver else it })
    }

    /**
     * Sets no notice; the Result goes back to the caller, and the driver list is reloaded in the
     * background on success.
     */
    suspend fun createDriver(input: DriverInput): Result<DriverCreated> {
        val result = runCatching { api.createDriver(input) }.friendly()
        result.onSuccess { loadDrivers() }
        return result
    }

    /**
     * On success a notice is set and the whole list is reloaded rather than patched.
     */
    suspend fun updateDriver(id: Long, input: DriverInput): Result<Driver> {
        val result = runCatching { api.updateDriver(id, input) }.friendly()
        result.onSuccess {
            message = "Livreur enregistré"
            loadDrivers()
        }
        return result
    }

    // --- Comptes magasin ---------------------------------------------------

    /** Magasin dont les comptes sont chargés. */
    private var accountsStoreId: String? = null

    /**
     * Belongs to the store recorded in accountsStoreId; a request for another store resets it to
     * Loading.
     */
    var storeAccounts by mutableStateOf<Loadable<List<User>>>(Loadable.Loading)
        private set

    /** Charge les comptes d'un magasin. La liste affichée reste en place si c'est le même magasin. */
    fun loadStoreAccounts(storeId: String) {
        viewModelScope.launch {
            // Reloading the same store keeps the list on screen; switching stores clears it so one
            // store's accounts never appear under another.
            if (accountsStoreId != storeId) {
                accountsStoreId = storeId
                storeAccounts = Loadable.Loading
            }
            // The store id given to this call is captured, so the check below can compare it with
            // the store selected when the reply arrives.
            val result = runCatching { api.storeAccounts(storeId) }
            // If the user has switched stores meanwhile, accountsStoreId no longer matches and the
            // late reply is discarded.
            result.onSuccess {
                // Ignore une réponse arrivée après un changement de magasin.
                if (accountsStoreId == storeId) storeAccounts = Loadable.Ready(it)
            }
                // Garde l'ancienne liste si elle est déjà chargée.
                .onFailure {
                    // Unlike success, this branch does not check the store id: a failure for a
                    // store no longer selected can still mark the current, not yet loaded list as
                    // Failed.
                    if (storeAccounts !is Loadable.Ready) {
                        storeAccounts = Loadable.Failed(it.userMessage())
                    }
                }
        }
    }

    /**
     * Returns null while the accounts are not Ready or when no account has that id.
     */
    fun storeAccountById(id: Long): User? {
        return (storeAccounts as? Loadable.Ready)?.data?.firstOrNull { it.id == id }
    }

    /**
     * Does nothing unless the list is Ready. An account that is not in the list is not inserted.
     */
    private fun replaceAccount(updated: User) {
        val current = (storeAccounts as? Loadable.Ready)?.data ?: return
        storeAccounts = Loadable.Ready(current.map { if (it.id == updated.id) updated else it })
    }

    /** Active ou désactive un compte magasin, de façon optimiste. */
    fun toggleStoreAccount(account: User) {
        // The new state is shown at once; the server's account replaces it on success, and the
        // original returns on failure.
        val newActive = !account.active
        replaceAccount(account.copy(active = newActive))
        // On remplace par la réponse exacte du serveur,
        // ou on restaure l'ancienne version si l'appel échoue.
        viewModelScope.launch {
            // Sends the value computed from the account passed in, not from what the list shows
            // now.
            runCatching { api.setStoreAccountActive(account.id, newActive) }
                .onSuccess {
                    replaceAccount(it)
                    // The notice uses the name from the account passed in.
                    setMessage("Compte de ${account.name} ${if (newActive) "activé" else "désactivé"}")
                }.onFailure { replaceAccount(account); setMessage(it.userMessage()) }
        }
    }

    /**
     * Crée un compte magasin.
     * Le résultat est retourné à l'appelant.
     */
    suspend fun createStoreAccount(input: StoreAccountInput): Result<StoreAccountCreated> {
        // On success the caller gets the created result, while the lists are refreshed in the
        // background.
        val result = runCatching { api.createStoreAccount(input) }.friendly()
        // Recharge la liste pour afficher le compte créé dans le magasin courant.
        result.onSuccess {
            // Loading the input's store also makes it the current accounts store, dropping the
            // list of any other store shown before.
            loadStoreAccounts(input.storeId)
            // Stores are reloaded too, since the store list is refetched after an account is
            // added.
            loadStores()
        }
        return result
    }

    /** Met à jour un compte magasin. */
    suspend fun updateStoreAccount(id: Long, input: StoreAccountInput): Result<User> {
        // On success the accounts of the input's store are reloaded, not only the single entry.
        val result = runCatching { api.updateStoreAccount(id, input) }.friendly()
        result.onSuccess {
            setMessage("Compte magasin enregistré")
            // As in createStoreAccount, this makes input.storeId the current accounts store.
            loadStoreAccounts(input.storeId)
        }
        return result
    }

    /** Réinitialise le mot de passe d'un compte. */
    suspend fun resetPassword(userId: Long): Result<String> {
        // On success the accounts of the store currently open are reloaded; with no store opened
        // yet, nothing is reloaded.
        val result = runCatching { api.resetPassword(userId) }.friendly()
        // Recharge les comptes du magasin ouvert.
        result.onSuccess { accountsStoreId?.let { loadStoreAccounts(it) } }
        return result
    }

    // === File de modération des avis ===

    var reviews by mutableStateOf<Loadable<List<AdminReview>>>(Loadable.Loading)
        internal set

    /** Indique qu'un rechargement est en cours. */
    var reviewsRefreshing by mutableStateOf(false)
        internal set

    /** Avis dont une action de modération est en cours. */
    var busyReviews by mutableStateOf<Set<Long>>(emptySet())
        private set

    /**
     * Uses the same AdminReview type as reviews, so one item can appear in both lists, and
     * replaceReview updates both.
     */
    var claims by mutableStateOf<Loadable<List<AdminReview>>>(Loadable.Loading)
        internal set

    /**
     * Charge la file de modération : les avis et les réclamations.
     * @param pull vrai pour un tirer-pour-actualiser.
     */
    fun loadReviews(pull: Boolean = false) {
        // Fetches both the reviews and the claims through runLoadReviews with the pull flag.
        viewModelScope.launch { runLoadReviews(pull) }
    }

    /**
     * Résout l'avis d'une réclamation depuis ce qui est déjà chargé :
     * d'abord les réclamations, puis les avis.
     */
    fun claimById(id: Long): AdminReview? =
        (claims as? Loadable.Ready)?.data?.firstOrNull { it.id == id }
            ?: (reviews as? Loadable.Ready)?.data?.firstOrNull { it.id == id }

    /**
     * Prendre en charge (`processing`), traiter ou rouvrir une réclamation.
     * `processing` prime sur `resolved` : la prise en charge n'est ni l'un ni
     * l'autre.
     */
    suspend fun setClaimStatus(
        claim: AdminReview,
        resolved: Boolean,
        note: String? = null,
        solution: String? = null,
        amount: Int? = null,
        refundMethod: String? = null,
        reference: String? = null,
        items: List<ClaimItem>? = null,
        reply: String? = null,
        processing: Boolean = false,
    ): Result<AdminReview> {
        // A second action on the same claim is refused at once with "Patientez…" while one is in
        // flight.
        if (claim.id in busyReviews) return Result.failure(Exception("Patientez…"))
        busyReviews = busyReviews + claim.id
        // Processing wins over resolved when both are true, so processing = true with resolved =
        // true sends "processing", and neither flag sends "open".
        val status = when {
            processing -> "processing"
            resolved -> "resolved"
            else -> "open"
        }
        // All optional fields are sent as given; null values are passed through unchanged.
        val result = runCatching {
            api.setClaimStatus(claim.id, status, note, solution, amount, refundMethod, reference, items, reply)
        }.friendly()
        // The returned claim replaces the old one in reviews and in claims, which also refreshes
        // the open-claims count on the dashboard.
        result.onSuccess {
            replaceReview(it)
            setMessage(
                when {
                    processing -> "Réclamation ${it.number} prise en charge · le client est prévenu"
                    resolved -> {
                        // The label is computed from the solution code on the returned claim, not
                        // from the solution argument.
                        val label = SombaConfig.solutionLabel(it.claimSolution)
                        when {
                            // A positive refund puts the label and the amount, formatted by fc,
                            // into the notice; a zero refund falls through to the label-only or
                            // plain wording.
                            it.claimRefund > 0 -> "Réclamation ${it.number} traitée · $label de ${fc(it.claimRefund)}"
                            // Used when there is no refund but the label is not blank; a blank
                            // label gives "marquée traitée".
                            label.isNotBlank() -> "Réclamation ${it.number} traitée · $label"
                            else -> "Réclamation ${it.number} marquée traitée"
                        }
                    }
                    else -> "Réclamation ${it.number} de nouveau à traiter"
                },
            )
        }
        // The id is released only after the notice is set, in both outcomes.
        busyReviews = busyReviews - claim.id
        return result
    }

    /**
     * Recomputes dashboard.openClaims by counting the loaded claims for which isClaimOpen is true,
     * for example 2 out of 5. It does nothing unless both the claims and the dashboard are Ready.
     */
    internal fun syncOpenClaims() {
        val list = (claims as? Loadable.Ready)?.data ?: return
        val dash = (dashboard as? Loadable.Ready)?.data ?: return
        dashboard = Loadable.Ready(dash.copy(openClaims = list.count { it.isClaimOpen }))
    }

    /**
     * Masquer (ou rétablir) un avis : il ne compte plus dans les notes.
     * Optimiste, avec retour arrière en cas d'échec.
     */
    fun setReviewHidden(review: AdminReview, hidden: Boolean) {
        // Shares busyReviews with setClaimStatus, so a claim and its review cannot be acted on
        // twice at the same time.
        if (review.id in busyReviews) return
        busyReviews = busyReviews + review.id
        // The new hidden state shows at once; the server's review replaces it on success, and the
        // original returns on failure.
        replaceReview(review.copy(hidden = hidden))
        viewModelScope.launch {
            runCatching { api.setReviewHidden(review.id, hidden) }
                .onSuccess {
                    replaceReview(it)
                    setMessage(
                        if (hidden) "Avis masqué : il ne compte plus dans les notes"
                        else "Avis de nouveau visible",
                    )
                }
                .onFailure {
                    replaceReview(review)
                    setMessage(it.userMessage())
                }
            // Released after either outcome.
            busyReviews = busyReviews - review.id
        }
    }

    /**
     * Patches the review wherever it is loaded, by id and in place, and never inserts a missing
     * item.
     */
    private fun replaceReview(review: AdminReview) {
        // On remplace l'avis dans les avis comme dans les réclamations ; une
        // liste qui n'est pas chargée n'est pas touchée.
        (reviews as? Loadable.Ready)?.data?.let { list ->
            reviews = Loadable.Ready(list.map { if (it.id == review.id) review else it })
        }
        (claims as? Loadable.Ready)?.data?.let { list ->
            claims = Loadable.Ready(list.map { if (it.id == review.id) review else it })
            // Only a change in claims can change the open count, so the dashboard is synced from
            // this branch alone.
            syncOpenClaims()
        }
    }

    // ── Liste des villes chargée par loadCities().
    var cities by mutableStateOf<Loadable<List<City>>>(Loadable.Loading)
        private set

    /** Charge les villes ; en cas d'échec, l'erreur ne remplace pas une liste déjà chargée. */
    fun loadCities() {
        viewModelScope.launch {
            // Loading only before the first success, as in the other loaders.
            if (cities !is Loadable.Ready) cities = Loadable.Loading
            // A failed reload returns the current Ready list unchanged, so only a first failed
            // load becomes Failed.
            cities = runCatching { api.adminCities() }
                .fold({ Loadable.Ready(it) }, { if (cities !is Loadable.Ready) Loadable.Failed(it.userMessage()) else cities })
        }
    }

    // Loaded cities, or the fallback city when none are ready yet
    val cityList: List<City> get() = cities.let { if (it is Loadable.Ready && it.data.isNotEmpty()) it.data else listOf(SombaConfig.FALLBACK_CITY) }
    /**
     * While no cities are loaded, or the list is empty, only the fallback city can be found.
     */
    fun cityById(id: String?): City? = cityList.find { it.id == id }

    /**
     * The city is removed from a Ready list at once and the list is then reloaded.
     */
    suspend fun deleteCity(city: City): Result<Unit> =
        runCatching { api.deleteCity(city.id) }.friendly().also {
            if (it.isSuccess) {
                message = "Ville ${city.name} supprimée"
                (cities as? Loadable.Ready)?.let { cities = Loadable.Ready(it.data.filter { c -> c.id != city.id }) }
                // Reloaded after the local removal, so the list matches the server afterwards.
                loadCities()
            }
        }

    // Creates a city when id is null, otherwise updates it
    suspend fun saveCity(id: String?, input: CityInput): Result<City> =
        runCatching { if (id == null) api.createCity(input) else api.updateCity(id, input) }.friendly().also {
            // The notice uses the name from the server's reply, so it shows the name as saved.
            if (it.isSuccess) { message = "Ville ${it.getOrThrow().name} ${if (id == null) "ajoutée" else "enregistrée"}"; loadCities() }
        }

    // === Contact ===
    var contact by mutableStateOf<Loadable<ContactInfo>>(Loadable.Loading)
        private set
    /**
     * Same keep-on-failure rule as the other loaders, written with exceptionOrNull instead of
     * onFailure.
     */
    fun loadContact() {
        viewModelScope.launch {
            if (contact !is Loadable.Ready) contact = Loadable.Loading
            // The result is kept in a variable so that the success and failure checks below both
            // read the same outcome.
            val value = runCatching { api.adminContact() }
            value.onSuccess { contact = Loadable.Ready(it) }
            // A failure on reload keeps the loaded contact and shows no notice.
            value.exceptionOrNull()?.let { if (contact !is Loadable.Ready) contact = Loadable.Failed(it.userMessage()) }
        }
    }
    /**
     * The server's reply replaces the shown contact with no reload; a failure changes nothing
     * here.
     */
    suspend fun saveContact(info: ContactInfo): Result<ContactInfo> =
        runCatching { api.saveContact(info) }.friendly().also {
            if (it.isSuccess) { contact = Loadable.Ready(it.getOrThrow()); message = "Contact et réseaux enregistré" }
        }

    // === Support ===
    var support by mutableStateOf<Loadable<SupportSettings>>(Loadable.Loading)
        private set
    /**
     * Same first-load and keep-on-failure rules as loadContact.
     */
    fun loadSupport() {
        viewModelScope.launch {
            if (support !is Loadable.Ready) support = Loadable.Loading
            val value = runCatching { api.adminSupport() }
            value.onSuccess { support = Loadable.Ready(it) }
            value.exceptionOrNull()?.let { if (support !is Loadable.Ready) support = Loadable.Failed(it.userMessage()) }
        }
    }

    /**
     * The saved settings from the reply become the shown state without a reload.
     */
    suspend fun saveSupport(settings: SupportSettings): Result<SupportSettings> =
        runCatching { api.updateSupport(settings) }
            .friendly()
            .onSuccess { saved ->
                support = Loadable.Ready(saved)
                message = "Service client enregistré"
            }

    /**
     * The whole current object is sent with only photoRequired changed, so every other field takes
     * the caller's copy.
     */
    suspend fun savePhotoRequired(current: SupportSettings, on: Boolean): Result<SupportSettings> =
        runCatching { api.updateSupport(current.copy(photoRequired = on)) }
            .friendly()
            .onSuccess { saved ->
                support = Loadable.Ready(saved)
                message = if (on) "Photo du sac obligatoire"
                else "Photo du sac facultative : numéro et code suffisent"
            }

    /**
     * Like savePhotoRequired, this sends the caller's full settings with just the cash fields
     * replaced.
     */
    suspend fun saveCashSettings(
        current: SupportSettings, on: Boolean, max: Int,
    ): Result<SupportSettings> =
        runCatching {
            // max is stored as cashMax, the cash ceiling in FC.
            api.updateSupport(
                current.copy(cashEnabled = on, cashMax = max)
            )
        }
            .friendly()
            .onSuccess { saved ->
                support = Loadable.Ready(saved)
                // The notice depends only on the flag; the ceiling is not shown in it.
                message = if (on) "Cash à la livraison activé"
                else "Cash à la livraison désactivé"
            }

    // === Textes légaux ===

    var legal by mutableStateOf<Loadable<AdminLegal>>(Loadable.Loading)
        private set

    /**
     * Same first-load and keep-on-failure rules as the other settings loaders.
     */
    fun loadLegal() {
        viewModelScope.launch {
            if (legal !is Loadable.Ready) legal = Loadable.Loading
            runCatching { api.adminLegal() }
                .onSuccess { legal = Loadable.Ready(it) }
                .onFailure { if (legal !is Loadable.Ready) legal = Loadable.Failed(it.userMessage()) }
        }
    }

    /**
     * Both texts are sent together. The publish flag decides the notice, and the version number in
     * it comes from the reply.
     */
    suspend fun saveLegal(terms: String, privacy: String, publish: Boolean): Result<AdminLegal> =
        runCatching { api.updateLegal(terms, privacy, publish) }
            .friendly()
            .onSuccess { data ->
                legal = Loadable.Ready(data)
                // A publish says that everyone must accept the new version; otherwise the save is
                // announced as corrections to the current version.
                message = if (publish) "Version ${data.version} publiée : chacun devra l'accepter"
                else "Corrections enregistrées (version ${data.version})"
            }

    // ── Campagnes ────────────────────────────────
    var ads by mutableStateOf<Loadable<List<Ad>>>(Loadable.Loading); internal set

    /**
     * Public state with a public setter; nothing else in this class reads it.
     */
    var adsTab by mutableStateOf(0)

    /**
     * Loaded by loadAdPrices and replaced by the reply of saveAdPrices.
     */
    var adPrices: Loadable<AdPrices> by mutableStateOf(Loadable.Loading)
        private set

    /**
     * Delegated to a helper that writes ads through its internal setter.
     */
    fun loadAds(pull: Boolean = false) {
        viewModelScope.launch { AdminViewModelLoadAds(pull, this@AdminViewModel).run() }
    }

    /**
     * Returns null while ads are not Ready or when no campaign has that id.
     */
    fun adById(id: Long): Ad? = (ads as? Loadable.Ready)?.data?.find { it.id == id }

    /**
     * An upsert: a known id is replaced in place, and an unknown id is put first. If ads is not
     * Ready it counts as empty, so the result is a Ready list holding just this ad.
     */
    private fun replaceAd(ad: Ad) {
        val current = (ads as? Loadable.Ready)?.data.orEmpty()
        ads = Loadable.Ready(
            if (current.any { it.id == ad.id }) current.map { if (it.id == ad.id) ad else it }
            else listOf(ad) + current
        )
    }

    /**
     * A null id creates the campaign; otherwise it is updated.
     */
    suspend fun saveAd(id: Long?, input: AdInput): Result<Ad> {
        val r = runCatching {
            if (id == null) api.createAd(input) else api.updateAd(id, input)
        }.friendly()
        if (r.isSuccess) {
            val created = r.getOrThrow()
            // A new campaign appears at the top of the list through the upsert, with no reload.
            replaceAd(created)
            // Une nouvelle campagne en attente d'approbation est annoncée comme proposée.
            message = when {
                // Same three-way wording as stores: a pending creation, a plain creation, or an
                // update.
                id == null && created.approval == "pending" -> proposedMessage("Publicité")
                id == null -> "Campagne créée"
                else -> "Campagne enregistrée"
            }
            // A pending campaign changes the approval count, so the scope is reloaded.
            if (created.approval == "pending") loadScope()
        }
        return r
    }

    /**
     * Not optimistic: the list changes only when the server answers, and a failure only sets the
     * notice.
     */
    fun setAdSuspended(ad: Ad, suspended: Boolean) {
        viewModelScope.launch {
            val r = runCatching { api.setAdSuspended(ad.id, suspended) }
            if (r.isSuccess) {
                replaceAd(r.getOrThrow())
                message = if (suspended) "Campagne suspendue" else "Campagne reprise"
            }
            r.onFailure { message = it.userMessage() }
        }
    }

    /**
     * Shows the new paid flag at once and restores the original ad if the call fails.
     */
    fun setAdPaid(ad: Ad, paid: Boolean) {
        // Optimistic update; the original ad is restored if the call fails.
        replaceAd(ad.copy(paid = paid))
        viewModelScope.launch {
            runCatching { api.setAdPaid(ad.id, paid) }
                .onSuccess {
                    replaceAd(it)
                    message = if (paid) "Marquée comme payée" else "Marquée comme non payée"
                }
                .onFailure { e ->
                    replaceAd(ad)
                    message = e.userMessage()
                }
        }
    }

    /**
     * The push count comes from the returned campaign. For example, 0 gives "Aucun client à
     * prévenir pour l'instant" and 4 gives "Notification envoyée à 4 client(s)".
     */
    suspend fun sendAdPush(ad: Ad): Result<Ad> =
        runCatching { api.sendAdPush(ad.id) }.friendly()
            .onSuccess {
                replaceAd(it)
                message = if (it.pushCount == 0) "Aucun client à prévenir pour l'instant"
                else "Notification envoyée à ${it.pushCount} client(s)"
            }

    /**
     * Removed locally by id with no reload; a list that is not Ready becomes an empty Ready list.
     */
    suspend fun deleteAd(ad: Ad): Result<Unit> =
        runCatching { api.deleteAd(ad.id) }.friendly()
            .onSuccess {
                val current = (ads as? Loadable.Ready)?.data ?: emptyList()
                ads = Loadable.Ready(current.filter { it.id != ad.id })
                message = "Campagne supprimée"
            }

    /**
     * Same first-load and keep-on-failure rules as the other loaders.
     */
    fun loadAdPrices() {
        viewModelScope.launch {
            if (adPrices !is Loadable.Ready) adPrices = Loadable.Loading
            runCatching { api.adPrices() }
                .onSuccess { adPrices = Loadable.Ready(it) }
                .onFailure { e -> if (adPrices !is Loadable.Ready) adPrices = Loadable.Failed(e.userMessage()) }
        }
    }

    /**
     * The saved prices from the reply replace the shown ones without a reload.
     */
    suspend fun saveAdPrices(prices: AdPrices): Result<AdPrices> =
        runCatching { api.saveAdPrices(prices) }.friendly()
            .onSuccess {
                adPrices = Loadable.Ready(it)
                message = "Tarifs enregistrés"
            }

    // ---------------- Codes promo ----------------

    var promos: Loadable<List<Promo>> by mutableStateOf(Loadable.Loading)
        private set

    /**
     * Unlike the other loaders, a pull resets the list to Loading, so a failed pull finds no Ready
     * data and shows Failed instead of keeping the old codes.
     */
    fun loadPromos(pull: Boolean = false) {
        viewModelScope.launch {
            if (promos !is Loadable.Ready || pull) promos = Loadable.Loading
            runCatching { api.adminPromos() }
                .onSuccess { promos = Loadable.Ready(it) }
                .onFailure { e -> if (promos !is Loadable.Ready) promos = Loadable.Failed(e.userMessage()) }
        }
    }

    /**
     * Returns null while promos are not Ready or when no code has that id.
     */
    fun promoById(id: Long): Promo? = (promos as? Loadable.Ready)?.data?.firstOrNull { it.id == id }

    /**
     * The same upsert as replaceAd: an unknown id is put first, and a list that is not Ready
     * counts as empty.
     */
    private fun replacePromo(p: Promo) {
        val current = (promos as? Loadable.Ready<List<Promo>>)?.data.orEmpty()
        promos = Loadable.Ready(
            if (current.any { it.id == p.id }) current.map { if (it.id == p.id) p else it }
            else listOf(p) + current
        )
    }

    /**
     * A null id creates the code and any other id updates it; the reply goes into the list by
     * upsert, with no reload.
     */
    suspend fun savePromo(id: Long?, input: PromoInput): Result<Promo> =
        runCatching { if (id == null) api.createPromo(input) else api.updatePromo(id, input) }.friendly().also {
            it.onSuccess { p ->
                replacePromo(p)
                // Same three-way wording as stores and campaigns: pending creation, plain
                // creation, or update.
                message = if (id == null && p.approval == "pending") proposedMessage("Code promo")
                else if (id == null) "Code promo créé" else "Code promo enregistré"
                // Code promo en attente de validation : on recharge le périmètre.
                if (p.approval == "pending") loadScope()
            }
        }

    /**
     * Not optimistic: the list changes only when the server confirms, and a failure only sets the
     * notice.
     */
    fun setPromoSuspended(p: Promo, suspended: Boolean) {
        viewModelScope.launch {
            runCatching { api.setPromoSuspended(p.id, suspended) }
                .onSuccess { replacePromo(it); message = if (suspended) "Code promo suspendu" else "Code promo repris" }
                .onFailure { message = it.userMessage() }
        }
    }

    /**
     * Removed locally by id with no reload; a list that is not Ready becomes an empty Ready list.
     */
    suspend fun deletePromo(p: Promo): Result<Unit> =
        runCatching { api.deletePromo(p.id) }.friendly().onSuccess {
            val current = (promos as? Loadable.Ready<List<Promo>>)?.data.orEmpty()
            promos = Loadable.Ready(current.filter { it.id != p.id })
            message = "Code promo supprimé"
        }

    // ---------------- Photos ----------------

    suspend fun uploadPhoto(context: Context, uri: Uri): Result<String> = runCatching {
        // The photo is read and resized from the uri before upload, so an error reading the file
        // also ends in the recovery branch below.
        val bytes = loadResizedJpeg(context, uri)
        // The string returned by the upload becomes the success value handed to the caller.
        api.uploadImage(bytes)
    }.recoverCatching { err ->
        // ApiException ou IOException : on remonte son message ; sinon message générique.
        throw when (err) {
            is ApiException, is IOException -> Exception(err.userMessage())
            else -> Exception("Impossible d'utiliser cette photo")
        }
    }
}

/** Clé de « busy » pour l'interrupteur GLOBAL (distincte d'un id de pharmacie). */
private const val AVAIL_GLOBAL = "__global"
