package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Ad
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import kotlinx.coroutines.launch

class AdminViewModel : ViewModel() {

    val api: SombaApi = SombaApi

    // ── Portée & messages ────────────────────────
    var scope by mutableStateOf<Loadable<AdminScope>>(Loadable.Loading); internal set
    var message by mutableStateOf<String?>(null)
    fun clearMessage() { message = null }

    /** Message indiquant qu'un élément proposé attend la validation du responsable. */
    private fun proposedMessage(what: String): String =
        "$what proposé — en attente de validation du responsable"

    fun loadScope() {
        viewModelScope.launch {
            scope = runCatching { api.adminScope() }
                .fold({ Loadable.Ready(it) }) { Loadable.Failed(userMessage(it)) }
        }
    }

    // ── Flux & commandes ─────────────────────────
    var flow by mutableStateOf<Loadable<FlowSnapshot>>(Loadable.Loading); internal set
    var flowRefreshing by mutableStateOf(false); internal set

    fun loadFlow(pull: Boolean = false) {
        viewModelScope.launch {
            // A pull refresh keeps the current snapshot on screen and only raises flowRefreshing;
            // otherwise the screen goes back to Loading. Because runCatching catches failures,
            // flowRefreshing is cleared on both outcomes.
            if (pull) flowRefreshing = true else flow = Loadable.Loading
            val result = runCatching { api.adminFlow() }
            flow = result.fold({ Loadable.Ready(it) }) { Loadable.Failed(userMessage(it)) }
            flowRefreshing = false
        }
    }

    /**
     * Does nothing unless flow is Ready. The order keeps its position in the list.
     */
    private fun replaceOrder(updated: Order) {
        (flow as? Loadable.Ready)?.data?.let { current ->
            val orders = current.orders.map { if (it.id == updated.id) updated else it }
            flow = Loadable.Ready(current.copy(orders = orders))
        }
    }

    suspend fun updateOrder(orderId: Long, status: String? = null, driverId: Long? = null, clearDriver: Boolean = false): Result<Order> {
        val r = friendly(runCatching { api.updateOrder(orderId, status, driverId, clearDriver) })
        if (r.isSuccess) {
            // The local replace shows the change at once. loadFlow() without pull then sets flow
            // to Loading until the reload finishes.
            replaceOrder(r.getOrThrow()); loadFlow()
            message = if (clearDriver) "Livreur retiré" else "Commande mise à jour"
        }
        return r
    }

    /**
     * updateOrder has already set its own message and started a reload. On success this overrides
     * the message and starts a second reload. On failure it shows the raw exception message, or
     * the fallback when that is null.
     */
    suspend fun assignDriverForTest(orderId: Long, driverId: Long): Result<Order> {
        val r = updateOrder(orderId = orderId, driverId = driverId)
        r.onSuccess {
            message = "Livreur attribué"
            loadFlow()
        }.onFailure { message = it.message ?: "Impossible d'attribuer le livreur" }
        return r
    }

    suspend fun cancelOrder(order: Order, reason: String, note: String): Result<Order> {
        val r = friendly(runCatching { api.cancelOrder(order.id, reason, note) })
        if (r.isSuccess) {
            replaceOrder(r.getOrThrow())
            message = "${r.getOrThrow().displayNumber} annulée"
        }
        return r
    }

    /** Débloque le code de livraison pour que le livreur puisse réessayer. */
    suspend fun resetDeliveryCode(order: Order): Result<Order> {
        val r = friendly(runCatching { api.resetDeliveryCode(order.id) })
        if (r.isSuccess) {
            replaceOrder(r.getOrThrow())
            message = "Code de ${r.getOrThrow().displayNumber} débloqué : le livreur peut réessayer"
        }
        return r
    }

    // ── Campagnes ────────────────────────────────
    var ads by mutableStateOf<Loadable<List<Ad>>>(Loadable.Loading); internal set

    fun loadAds(pull: Boolean = false) {
        viewModelScope.launch {
            // A pull keeps the old list visible until the result arrives.
            if (!pull) ads = Loadable.Loading
            ads = runCatching { api.listAds() }
                .fold({ Loadable.Ready(it) }) { Loadable.Failed(userMessage(it)) }
        }
    }

    /**
     * Returns null while ads is not Ready or when no ad has that id.
     */
    fun adById(id: Long): Ad? = (ads as? Loadable.Ready)?.data?.find { it.id == id }

    /**
     * An unknown id is put at the front of the list. If ads is not Ready, the result is a one-item
     * list.
     */
    private fun replaceAd(ad: Ad) {
        val current = (ads as? Loadable.Ready)?.data.orEmpty()
        ads = Loadable.Ready(
            if (current.any { it.id == ad.id }) current.map { if (it.id == ad.id) ad else it }
            else listOf(ad) + current
        )
    }

    suspend fun saveAd(id: Long?, input: AdInput): Result<Ad> {
        val r = friendly(runCatching {
            if (id == null) api.createAd(input) else api.updateAd(id, input)
        })
        if (r.isSuccess) {
            val created = r.getOrThrow()
            replaceAd(created)
            // Une nouvelle campagne en attente d'approbation est annoncée comme proposée.
            message = when {
                id == null && created.approval == "pending" -> proposedMessage("Publicité")
                id == null -> "Campagne créée"
                else -> "Campagne enregistrée"
            }
            // Runs for both create and update whenever the saved ad is pending, so the scope is
            // reloaded.
            if (created.approval == "pending") loadScope()
        }
        return r
    }

    fun setAdSuspended(ad: Ad, suspended: Boolean) {
        viewModelScope.launch {
            val r = runCatching { api.setAdSuspended(ad.id, suspended) }
            if (r.isSuccess) {
                replaceAd(r.getOrThrow())
                message = if (suspended) "Campagne suspendue" else "Campagne reprise"
            }
            // Errors are only reported through message; the caller gets no Result.
            r.onFailure { message = userMessage(it) }
        }
    }

    // ── Utilisateurs ─────────────────────────────
    var users by mutableStateOf<Loadable<List<ManagedUser>>>(Loadable.Loading); internal set
}
