package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminOrder
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminPromo
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminReview
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class AdminViewModel(private val api: SombaApi) : ViewModel() {

    var orders by mutableStateOf<Loadable<List<AdminOrder>>>(Loadable.Loading)

    var products by mutableStateOf<Loadable<List<Product>>>(Loadable.Loading)

    var promos by mutableStateOf<Loadable<List<AdminPromo>>>(Loadable.Loading)

    /** All reviews paired with the claimed ones. */
    var reviews by mutableStateOf<Loadable<Pair<List<AdminReview>, List<AdminReview>>>>(Loadable.Loading)

    /**
     * Shared by the order, product and promo loaders; only a pull sets it, and any of those loads
     * clears it when it ends.
     */
    var refreshing by mutableStateOf(false)

    /**
     * Read when loadOrders sends its request, so a change takes effect on the next load.
     */
    var orderFilter by mutableStateOf<String?>(null)

    /**
     * Read by loadProducts at request time; set it before reloading.
     */
    var productStore by mutableStateOf<String?>(null)

    // ---- Orders ----
    /** A failed reload keeps already loaded data instead of showing the error. */
    fun loadOrders(pull: Boolean, silent: Boolean) {
        viewModelScope.launch {
            if (pull) {
                refreshing = true
            } else if (!silent && orders !is Loadable.Ready) {
                orders = Loadable.Loading
            }
            runCatching { api.adminOrders(orderFilter) }
                .onSuccess { orders = Loadable.Ready(it) }
                .onFailure { if (orders !is Loadable.Ready) orders = Loadable.Failed(it.userMessage()) }
            // runCatching holds the error, so this runs after success or failure, and a failed
            // pull still ends the refresh while keeping old data.
            refreshing = false
        }
    }

    // ---- Products ----
    fun loadProducts(pull: Boolean) {
        viewModelScope.launch {
            if (pull) {
                refreshing = true
            } else if (products !is Loadable.Ready) {
                products = Loadable.Loading
            }
            runCatching { api.adminProducts(productStore) }
                .onSuccess { products = Loadable.Ready(it) }
                .onFailure { if (products !is Loadable.Ready) products = Loadable.Failed(it.userMessage()) }
            refreshing = false
        }
    }

    // ---- Promos ----
    fun loadPromos(pull: Boolean) {
        viewModelScope.launch {
            if (pull) {
                refreshing = true
            } else if (promos !is Loadable.Ready) {
                promos = Loadable.Loading
            }
            runCatching { api.adminPromos() }
                .onSuccess { promos = Loadable.Ready(it) }
                .onFailure { if (promos !is Loadable.Ready) promos = Loadable.Failed(it.userMessage()) }
            refreshing = false
        }
    }

    // ---- Reviews ----
    /** Fetches all reviews and the claimed ones in parallel. */
    fun loadReviews() {
        viewModelScope.launch {
            val r = runCatching {
                // coroutineScope ties both requests together: if either fails, the other is
                // cancelled and its error reaches runCatching, so reviews becomes Ready only with
                // both lists.
                coroutineScope {
                    val all = async { api.adminReviews() }
                    val c = async { api.adminClaims(null) }
                    all.await() to c.await()
                }
            }
            // Unlike the other loaders, this never sets Loading or refreshing.
            r.onSuccess { reviews = Loadable.Ready(it) }
                .onFailure { if (reviews !is Loadable.Ready) reviews = Loadable.Failed(it.userMessage()) }
        }
    }
}
