/*
 * Holds the shared state of the store staff screens and feeds it through suspend calls on
 * SombaApi. Each call is wrapped in runCatching, so a failure becomes a user message instead of an
 * exception. load fetches reviews, ads and the order overview, and compares order ids with those
 * seen on the previous load to announce new orders; for a pharmacy it also polls availability
 * requests the same way. Each order or product action marks its id busy, calls the API, then swaps
 * the server's returned object into the loaded list. message is a one-shot notice that the UI
 * clears with consumeMessage.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Ad
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.QuoteLine
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StaffReviews
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreAvail
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreAvailAnswer
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreOverview
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import kotlinx.coroutines.launch

/**
 * Espace vendeur — état partagé entre les écrans (commandes, produits,
 * avis, publicités, demandes pharmacie).
 */
class StoreSpaceViewModel : ViewModel() {

    // ── Accueil : commandes + polling ───────────────────────────────────────
    var overview: Loadable<StoreOverview> by mutableStateOf(Loadable.Loading)
        internal set
    var refreshing by mutableStateOf(false)
        internal set
    /**
     * Stays null until the first successful overview, so the first load never announces existing
     * orders as new; later loads diff against it.
     */
    private var knownIds: Set<Long>? = null
    var message by mutableStateOf<String?>(null)
        internal set
    /**
     * Only ever incremented, once per batch of new orders or pharmacy requests, so observers can
     * react to its change.
     */
    var newOrderTick by mutableStateOf(0)
        internal set
    /**
     * Ids of orders with a request in flight; the set is replaced rather than mutated so the state
     * change is observed.
     */
    var busyOrders by mutableStateOf(setOf<Long>())
        private set

    // ── Onglet Produits ─────────────────────────────────────────────────────
    var products: Loadable<List<Product>> by mutableStateOf(Loadable.Loading)
        internal set
    var busyProducts by mutableStateOf(setOf<String>())
        private set
    var refreshingProducts by mutableStateOf(false)
        internal set

    // ── Commentaires clients du commerce (read-only) ────────────────────────
    var reviews: StaffReviews? by mutableStateOf(null)
        internal set

    // ── Publicités — bannières d'accueil du commerce ────────────────────────
    var ads: List<Ad>? by mutableStateOf(null)
        internal set

    // ── Nouveautés pharmacie — réponses à la recherche client ───────────────
    var avail: List<StoreAvail>? by mutableStateOf(null)
        private set
    /**
     * Reply ids already seen; null until the first successful pharmacy fetch.
     */
    private var knownAvail: Set<Long>? = null
    var busyAvail by mutableStateOf(setOf<Long>())
        private set

    /**
     * Initial shows Loading only when nothing is Ready yet, Pull turns on the refresh indicator,
     * and Silent touches no indicator; Silent is also used after a failed advance.
     */
    fun load(mode: StaffLoad = StaffLoad.Initial) {
        viewModelScope.launch {
            when (mode) {
                StaffLoad.Initial -> if (overview !is Loadable.Ready) overview = Loadable.Loading
                StaffLoad.Pull -> refreshing = true
                StaffLoad.Silent -> Unit
            }
            // Commentaires clients (secondaire, jamais bloquant).
            runCatching { SombaApi.storeReviews() }.onSuccess { reviews = it }
            // Bannières d'accueil du commerce (secondaire, jamais bloquant) :
            // le poll silencieux ne les recharge pas une fois connues.
            if (!(mode == StaffLoad.Silent && ads != null))
                runCatching { SombaApi.storeAds() }.onSuccess { ads = it }

            runCatching { SombaApi.storeOverview() }
                .onSuccess { data ->
                    val ids = data.orders.map { it.id }.toSet()
                    val known = knownIds
                    if (known != null) {
                        // Fresh means absent from the previous set and still "Reçue". Example:
                        // known {1,2}, now {1,2,3,4} with 3 "Reçue" and 4 "En préparation", so
                        // only order 3 is announced by its number.
                        val fresh = data.orders.filter { it.id !in known && it.status == "Reçue" }
                        if (fresh.isNotEmpty()) {
                            message = if (fresh.size == 1) "Nouvelle commande ${fresh.first().displayNumber} !"
                            else "${fresh.size} nouvelles commandes !"
                            newOrderTick++
                        }
                    }
                    // Replaced by the current ids, so ids that have left the list are forgotten.
                    knownIds = ids
                    overview = Loadable.Ready(data)
                    // Pharmacie → on guette aussi la liste des réponses à la
                    // recherche client (zéro impact sur un resto).
                    if (data.store.isPharmacy) loadAvail()
                }
                .onFailure {
                    // With no data ever loaded, the error replaces the screen. With data already
                    // shown, only a pull reports it as a message; Initial and Silent loads keep
                    // the stale data quietly.
                    when {
                        overview !is Loadable.Ready -> overview = Loadable.Failed(it.userMessage())
                        mode == StaffLoad.Pull -> message = it.userMessage()
                        // Le poll en arrière-plan se tait s'il retombe malade.
                    }
                }

            // Reset whatever the outcome, including when the overview call failed.
            refreshing = false
        }
    }

    private suspend fun loadAvail() {
        runCatching { SombaApi.storeAvail() }.onSuccess { list ->
            val waiting = list.filter { it.waiting }.map { it.replyId }.toSet()
            val known = knownAvail
            if (known != null) {
                // Example: known {5,6}, list has 6 and 7 waiting and 8 not waiting, so fresh is
                // {7} and the single-request message is shown.
                val fresh = (waiting - known)
                if (fresh.isNotEmpty()) {
                    message = if (fresh.size == 1) "💊 Nouvelle demande : un client cherche un médicament"
                    else "💊 ${fresh.size} nouvelles demandes de médicaments"
                    newOrderTick++
                }
            }
            // Accumulates every reply id seen, waiting or not, and never drops any, so a reply is
            // announced at most once; the first fetch only seeds it.
            knownAvail = (known ?: emptySet()) + list.map { it.replyId }
            avail = list
        }
    }

    /** Répond vite à une recherche client : dispo / pas dispo / équivalent. */
    fun answerAvail(replyId: Long, answer: StoreAvailAnswer) {
        // Ignores a second answer while one for the same reply is still in flight.
        if (replyId in busyAvail) return
        busyAvail = busyAvail + replyId
        viewModelScope.launch {
            runCatching { SombaApi.storeAvailAnswer(replyId, answer) }
                .onSuccess { updated ->
                    avail = avail?.map { if (it.replyId == replyId) updated else it }
                    // Any status other than "available" or "equivalent" gets the not-available
                    // text.
                    message = when (answer.status) {
                        "available" -> "Réponse envoyée : disponible"
                        "equivalent" -> "Équivalent proposé au client"
                        else -> "Réponse envoyée : pas disponible"
                    }
                }
                .onFailure { message = it.userMessage() }
            // Cleared after success and after failure alike.
            busyAvail = busyAvail - replyId
        }
    }

    fun consumeMessage() { message = null }

    /** Accueil / Commandes : étape suivante de la commande (si applicable). */
    fun advance(order: Order) {
        // Only "Reçue" to "En préparation" and "En préparation" to "Prête" advance; any other
        // status returns before the order is marked busy, so no request is sent.
        val next = when (order.status) {
            "Reçue" -> "En préparation"
            "En préparation" -> "Prête"
            else -> return
        }
        if (order.id in busyOrders) return
        busyOrders = busyOrders + order.id
        viewModelScope.launch {
            runCatching { SombaApi.storeSetStatus(order.id, next) }
                .onSuccess { replaceOrder(it) }
                .onFailure {
                    message = it.userMessage()
                    // Resyncs with the server silently after a rejected status change, so the list
                    // reflects the real status.
                    load(StaffLoad.Silent)
                }
            busyOrders = busyOrders - order.id
        }
    }

    /**
     * Crédite (ou décoche) les points fidélité de la commande — la réponse
     * remplace la commande dans la liste.
     */
    fun setLoyaltyCredited(order: Order, credited: Boolean) {
        // Shares busyOrders with advance, so the two actions on one order cannot overlap.
        if (order.id in busyOrders) return
        busyOrders = busyOrders + order.id
        viewModelScope.launch {
            runCatching { SombaApi.storeSetLoyaltyCredited(order.id, credited) }
                .onSuccess {
                    replaceOrder(it)
                    message = if (credited) "Points fidélité crédités pour ${it.displayNumber}"
                    else "Points décochés pour ${it.displayNumber}"
                }
                .onFailure { message = it.userMessage() }
            busyOrders = busyOrders - order.id
        }
    }

    /** Confirmation de remise — résultat pour la fiche. */
    suspend fun pickup(order: Order, number: String, noPhoto: Boolean = false): Result<Order> {
        // Unlike advance, there is no busy check here; the id is only marked for the duration of
        // the call, which suspends the caller.
        busyOrders = busyOrders + order.id
        val result = runCatching { SombaApi.storePickup(order.id, number, noPhoto) }
        busyOrders = busyOrders - order.id
        // Errors come back as an Exception carrying the user message so the sheet can show it; on
        // success the order is also replaced in the list.
        return result.fold(
            onSuccess = {
                replaceOrder(it)
                message = "${it.displayNumber} remise à ${it.driver?.name ?: "au livreur"}" +
                    if (it.handoverNoPhoto) " · sans photo (signalé à l'administrateur)" else ""
                Result.success(it)
            },
            onFailure = { Result.failure(Exception(it.userMessage())) },
        )
    }

    /** Envoie un devis au client. */
    suspend fun sendQuote(
        order: Order, lines: List<QuoteLine>, unavailable: List<String>,
        note: String, needOriginal: Boolean,
    ): Result<Order> {
        // No busy marking here; the caller suspends until the quote request finishes.
        val result = runCatching {
            SombaApi.storeQuote(order.id, lines, unavailable, note, needOriginal)
        }
        return result.fold(
            onSuccess = {
                replaceOrder(it)
                message = "Devis envoyé au client pour ${it.displayNumber}"
                Result.success(it)
            },
            onFailure = { Result.failure(Exception(it.userMessage())) },
        )
    }

    /** Refus de l'ordonnance (commande annulée). */
    suspend fun rejectRx(order: Order, reason: String, note: String): Result<Order> {
        // The returned order, cancelled by the server, replaces the old one so the list shows its
        // new state.
        val result = runCatching { SombaApi.storeRejectRx(order.id, reason, note) }
        return result.fold(
            onSuccess = {
                replaceOrder(it)
                message = "Ordonnance refusée · ${it.displayNumber} annulée"
                Result.success(it)
            },
            onFailure = { Result.failure(Exception(it.userMessage())) },
        )
    }

    private fun replaceOrder(updated: Order) {
        // Does nothing unless the overview is Ready with data; an order id not in the list leaves
        // the list unchanged.
        val current = overview as? Loadable.Ready<StoreOverview> ?: return
        val data = current.data ?: return
        overview = Loadable.Ready(
            data.copy(orders = data.orders.map { if (it.id == updated.id) updated else it }),
        )
    }

    // ── Produits ────────────────────────────────────────────────────────────

    fun loadProducts(pull: Boolean = false) {
        viewModelScope.launch {
            // A pull keeps the current list visible with a refresh indicator; otherwise Loading is
            // shown only if nothing is Ready yet.
            if (pull) refreshingProducts = true
            else if (products !is Loadable.Ready) products = Loadable.Loading
            runCatching { SombaApi.storeProducts() }
                .onSuccess { products = Loadable.Ready(it) }
                .onFailure {
                    // Once a list is shown, a failure becomes a message instead of replacing it.
                    if (products !is Loadable.Ready) products = Loadable.Failed(it.userMessage())
                    else message = it.userMessage()
                }
            refreshingProducts = false
        }
    }

    private fun replaceProduct(updated: Product) {
        // Does nothing unless products is Ready with data; an unknown id leaves the list
        // unchanged.
        val current = products as? Loadable.Ready<List<Product>> ?: return
        val list = current.data ?: return
        products = Loadable.Ready(list.map { if (it.id == updated.id) updated else it })
    }

    /** Bascule la disponibilité — optimiste, ré-applique l'état serveur. */
    fun setStock(product: Product, inStock: Boolean) {
        if (product.id in busyProducts) return
        // Optimistic: the toggle shows at once, before the request is sent.
        replaceProduct(product.copy(inStock = inStock))
        busyProducts = busyProducts + product.id
        viewModelScope.launch {
            runCatching { SombaApi.storeUpdateProduct(product.id, inStock = inStock) }
                .onSuccess {
                    // The server's product then replaces the optimistic copy.
                    replaceProduct(it)
                    message = if (inStock) "« ${it.fullName} » est de nouveau en stock"
                    else "« ${it.fullName} » est en rupture de stock"
                }
                .onFailure {
                    // Restores the snapshot passed in, which is the product as it was before the
                    // toggle.
                    replaceProduct(product) // remet l'état d'avant
                    message = it.userMessage()
                }
            busyProducts = busyProducts - product.id
        }
    }

    /** Met à jour le prix — résultat pour la fiche produit. */
    suspend fun setPrice(product: Product, price: Int): Result<Product> {
        // No optimistic change here; the list is updated only from the server's response.
        busyProducts = busyProducts + product.id
        val result = runCatching { SombaApi.storeUpdateProduct(product.id, price = price) }
        busyProducts = busyProducts - product.id
        return result.fold(
            onSuccess = {
                replaceProduct(it)
                message = "Nouveau prix enregistré"
                Result.success(it)
            },
            onFailure = { Result.failure(Exception(it.userMessage())) },
        )
    }

}
