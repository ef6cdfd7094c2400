/*
 * Keeps the driver screen's state in Compose snapshot properties and changes it through coroutines
 * in viewModelScope that call SombaApi. load() fetches open deliveries, reviews, earnings, support
 * settings and the driver's own orders, then compares order ids with the previous load to announce
 * new unfinished orders. accept, deliver and the photo methods each update one order inside the
 * Ready list and set a French text in message. busyPhotos, accepting and busyOrders hold keys for
 * calls in flight. The screen clears message with consumeMessage.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.DriverEarnings
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.OrderPhoto
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StaffReviews
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SupportSettings
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import kotlinx.coroutines.launch

/**
 * Detects and announces new deliveries on every refresh.
 */
class DriverSpaceViewModel : ViewModel() {

    /**
     * Starts as Loading; later failures never replace a Ready list, so the screen keeps showing
     * the last good data.
     */
    var orders by mutableStateOf<Loadable<List<Order>>>(Loadable.Loading)
        private set
    var refreshing by mutableStateOf(false)
        private set
    var busyOrders by mutableStateOf<Set<Long>>(emptySet())
        private set
    var message by mutableStateOf<String?>(null)
        private set
    /** Bumps every time a refresh finds an unfinished order that wasn't in
     *  the previous list. */
    var newOrderTick by mutableStateOf(0)
        private set
    /**
     * Ids from the last successful driverOrders call, or null before one succeeds, so the first
     * load announces nothing. With known {1, 2} and a load of unfinished orders 1, 2, 3, only
     * order 3 is fresh and the singular message is used; two fresh orders give "2 nouvelles
     * livraisons !".
     */
    private var knownIds: Set<Long>? = null

    var available by mutableStateOf<List<Order>>(emptyList())
        private set
    /**
     * Ids whose driverAccept call is still running; accept() returns early for an id already here.
     */
    var accepting by mutableStateOf<Set<Long>>(emptySet())
        private set

    /** Ticks on each acceptance. */
    var acceptedTick by mutableStateOf(0)
        private set
    var reviews by mutableStateOf<StaffReviews?>(null)
        private set
    var support by mutableStateOf<SupportSettings?>(null)
        private set
    var earnings by mutableStateOf<DriverEarnings?>(null)
        private set

    /** Photo jobs in flight (`"<orderId>:<kind>"` / `"<orderId>:rx"` /
     *  `"photo:<id>"`) : the same job can't be started twice while the
     *  server works. */
    var busyPhotos by mutableStateOf<Set<String>>(emptySet())
        private set

    private fun replaceOrder(updated: Order) {
        // If orders is Loading or Failed, the server's updated order is dropped instead of
        // creating a one-item list.
        val current = (orders as? Loadable.Ready<List<Order>>)?.data ?: return
        orders = Loadable.Ready(current.map { if (it.id == updated.id) updated else it })
    }

    /** Uploads a photo of the given kind for the order. `replace` lists
     *  the server's previous versions, deleted after the upload (re-shoot) —
     *  delete errors are swallowed. */
    fun uploadPhoto(
        order: Order,
        kind: String,
        jpeg: ByteArray,
        replace: List<OrderPhoto> = emptyList(),
    ) {
        // The key includes the kind, so different kinds for one order can upload at the same time
        // but the same kind cannot.
        val jobKey = "${order.id}:$kind"
        if (jobKey in busyPhotos) return
        busyPhotos = busyPhotos + jobKey
        viewModelScope.launch {
            runCatching {
                // Each successful delete returns the order, which replaces updated, so the result
                // shows the server state after the last delete that worked; a failed delete keeps
                // the previous value.
                var updated = SombaApi.uploadOrderPhoto(order.id, kind, jpeg)
                for (old in replace) {
                    runCatching { SombaApi.deleteOrderPhoto(order.id, old.id) }
                        .onSuccess { updated = it }
                }
                updated
            }.onSuccess { fresh ->
                replaceOrder(fresh)
                // A re-shoot takes priority over the kind, so a pickup re-shoot gets the generic
                // message rather than the store instruction.
                message = when {
                    replace.isNotEmpty() -> "Nouvelle photo enregistrée."
                    kind == "pickup" ->
                        "Photo enregistrée. Donnez le numéro ${order.displayNumber} au magasin."
                    else -> "Photo enregistrée. Demandez maintenant le code au client."
                }
            }.onFailure { message = it.userMessage() }
            // Runs after success or failure, so the same job can be retried.
            busyPhotos = busyPhotos - jobKey
        }
    }

    /** Uploads the original paper prescription for the order. */
    fun uploadRxOriginal(order: Order, jpeg: ByteArray) {
        val jobKey = "${order.id}:rx"
        if (jobKey in busyPhotos) return
        busyPhotos = busyPhotos + jobKey
        viewModelScope.launch {
            runCatching { SombaApi.uploadRxOriginal(order.id, jpeg) }
                .onSuccess { fresh ->
                    replaceOrder(fresh)
                    message = "Ordonnance originale enregistrée. Rendez-la au client."
                }
                .onFailure { message = it.userMessage() }
            busyPhotos = busyPhotos - jobKey
        }
    }

    fun deletePhoto(order: Order, photo: OrderPhoto) {
        // The key uses the photo id, so different photos of one order can be deleted in parallel.
        val jobKey = "photo:${photo.id}"
        if (jobKey in busyPhotos) return
        busyPhotos = busyPhotos + jobKey
        viewModelScope.launch {
            runCatching { SombaApi.deleteOrderPhoto(order.id, photo.id) }
                .onSuccess { fresh -> replaceOrder(fresh); message = "Photo supprimée" }
                .onFailure { message = it.userMessage() }
            busyPhotos = busyPhotos - jobKey
        }
    }

    /** Shows a photo error as a regular screen message. */
    fun reportPhotoError(text: String) {
        message = text
    }

    fun consumeMessage() {
        message = null
    }

    /** Refreshes the deliveries that are open for acceptance; errors are ignored. */
    private suspend fun loadAvailable() {
        // On failure, available keeps its previous list.
        runCatching { SombaApi.driverAvailable() }.onSuccess { available = it }
    }

    /** Accepts an available delivery. */
    fun accept(order: Order) {
        if (order.id in accepting) return
        accepting = accepting + order.id
        viewModelScope.launch {
            runCatching { SombaApi.driverAccept(order.id) }
                .onSuccess { accepted ->
                    available = available.filter { it.id != accepted.id }
                    // If orders was not Ready, the list becomes just the accepted order. Otherwise
                    // the accepted order is moved to the front, and any older copy is removed so
                    // it is not listed twice.
                    val current = (orders as? Loadable.Ready<List<Order>>)?.data.orEmpty()
                    orders = Loadable.Ready(listOf(accepted) + current.filterNot { it.id == accepted.id })
                    // Keep the new-delivery detector from announcing it too.
                    knownIds = knownIds?.plus(accepted.id)
                    message = "${accepted.displayNumber} acceptée. Allez la récupérer chez ${accepted.storeName}."
                    acceptedTick++
                }
                .onFailure {
                    message = it.userMessage()
                    // After a failed accept, the open list is fetched again from the server.
                    loadAvailable()
                }
            accepting = accepting - order.id
        }
    }

    fun load(mode: StaffLoad = StaffLoad.Initial) {
        viewModelScope.launch {
            when (mode) {
                // Initial shows the loader only when no list is ready yet; Silent changes no
                // indicator.
                StaffLoad.Initial -> if (orders !is Loadable.Ready) orders = Loadable.Loading
                StaffLoad.Pull -> refreshing = true
                StaffLoad.Silent -> Unit
            }
            // These calls run one after another; each failure is ignored and leaves that
            // property's previous value.
            loadAvailable()
            runCatching { SombaApi.driverReviews() }.onSuccess { reviews = it }
            runCatching { SombaApi.driverEarnings() }.onSuccess { earnings = it }
            if (support == null) {
                // Support settings are fetched on each load until one call succeeds, then never
                // again.
                runCatching { SombaApi.support() }.onSuccess { support = it }
            }
            runCatching { SombaApi.driverOrders() }
                .onSuccess { loaded ->
                    val known = knownIds
                    if (known != null) {
                        val fresh = loaded.filter { it.id !in known && !it.isFinished }
                        if (fresh.isNotEmpty()) {
                            message = if (fresh.size == 1) "Nouvelle livraison ${fresh.first().displayNumber} !"
                            else "${fresh.size} nouvelles livraisons !"
                            newOrderTick++
                        }
                    }
                    // Holds every loaded id, finished ones too, so a finished order is not
                    // announced later.
                    knownIds = loaded.map { it.id }.toSet()
                    orders = Loadable.Ready(loaded)
                }
                .onFailure {
                    // Failed replaces only a missing list; a Pull with a list already shown
                    // surfaces the error as a message; Initial or Silent with a list says nothing.
                    when {
                        orders !is Loadable.Ready ->
                            orders = Loadable.Failed(it.userMessage())
                        mode == StaffLoad.Pull -> message = it.userMessage()
                    }
                }
            // Resets the pull indicator whatever the outcome, including for modes that never set
            // it.
            refreshing = false
        }
    }

    /**
     * Suspends the caller for the server call while the order id is in busyOrders. Unlike the
     * photo jobs, it does not return early for an id already busy.
     */
    suspend fun deliver(order: Order, code: String): Result<Order> {
        busyOrders = busyOrders + order.id
        val result = runCatching { SombaApi.driverDeliver(order.id, code) }
        busyOrders = busyOrders - order.id
        return result
            .onSuccess { delivered ->
                val current = (orders as? Loadable.Ready<List<Order>>)?.data.orEmpty()
                // Unlike replaceOrder, a non-Ready state becomes an empty Ready list here.
                orders = Loadable.Ready(current.map { if (it.id == delivered.id) delivered else it })
                message = "${order.displayNumber} livrée. Bravo !"
                // Refresh the earnings after a delivery.
                viewModelScope.launch {
                    runCatching { SombaApi.driverEarnings() }.onSuccess { earnings = it }
                }
            }
            .onFailure { load(StaffLoad.Silent) }
            .recoverCatching { throw Exception(it.userMessage()) }
    }
}
