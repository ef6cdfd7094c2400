package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ClaimInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyCard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Prefs
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ReviewInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = SombaApi
    private val prefs = Prefs(application)
    private val products = mutableStateMapOf<String, Loadable<List<Product>>>()

    var loyaltyCards by mutableStateOf<List<LoyaltyCard>>(emptyList())
        private set

    var loyaltyLoading by mutableStateOf(false)
        private set

    var loyaltyError by mutableStateOf("")
        private set

    suspend fun cancelMyOrder(order: Order): Result<Order> =
        runCatching { api.cancelMyOrder(order.id) }.onSuccess { updated ->
            val cur = (orders as? Loadable.Ready)?.data.orEmpty()
            orders = Loadable.Ready(cur.map { if (it.id == updated.id) updated else it })
            // A voucher discount on the cancelled order changes the vouchers, so they are
            // reloaded.
            if (updated.voucherDiscount > 0) loadVouchers()
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(Exception(it.userMessage())) },
        )

    // MARK: Orders

    fun loadOrders(mode: OrdersLoad = OrdersLoad.Initial) {
        // Signed out: show an empty list and make no request.
        if (user == null) {
            orders = Loadable.Ready(emptyList())
            refreshingOrders = false
            return
        }
        viewModelScope.launch {
            // An initial load shows the spinner only when no list is ready yet, so existing orders
            // stay visible while reloading.
            if (mode == OrdersLoad.Initial && orders !is Loadable.Ready) orders = Loadable.Loading
            when (mode) {
                OrdersLoad.Pull -> refreshingOrders = true
                OrdersLoad.Initial -> refreshingOrders = false
                OrdersLoad.Quiet -> Unit
            }
            try {
                val loaded = if (actAs?.userId != null) api.storeOrders(actAs!!.storeId!!) else api.myOrders()
                orders = Loadable.Ready(loaded)
                maybePromptReview(loaded)
            } catch (e: Throwable) {
                when (mode) {
                    OrdersLoad.Initial -> orders = Loadable.Failed(e.userMessage())
                    OrdersLoad.Pull -> refreshAlert = e.userMessage()
                    OrdersLoad.Quiet -> Unit
                }
            }
            // Only Pull set the refresh flag above, so only Pull clears it here.
            if (mode == OrdersLoad.Pull) refreshingOrders = false
        }
    }

    private fun maybePromptReview(list: List<Order>) {
        // Skip the automatic prompt while one is already showing, while acting as another account,
        // or for store and driver users.
        if (reviewPrompt != null || actAs != null || user?.isStore == true || user?.isDriver == true) return
        val promptedReviews = prefs.promptedReviews
        // Pick the first reviewable order not yet prompted and record it before showing it, so
        // each order is prompted at most once.
        val pending = list.firstOrNull { it.canReview && it.id.toString() !in promptedReviews } ?: return
        prefs.promptedReviews = promptedReviews + pending.id.toString()
        reviewPrompt = pending
    }

    fun openReview(order: Order) {
        // Opening a review by hand also counts as prompted, so the automatic prompt won't repeat
        // it.
        prefs.promptedReviews = prefs.promptedReviews + order.id.toString()
        reviewPrompt = order
    }

    fun dismissReview() { reviewPrompt = null }

    suspend fun submitReview(order: Order, input: ReviewInput): Result<Order> =
        runCatching { api.reviewOrder(order.id, input) }.onSuccess { updated ->
            val cur = (orders as? Loadable.Ready)?.data.orEmpty()
            orders = Loadable.Ready(cur.map { if (it.id == updated.id) updated else it })
            // Drop this store's cached products so they reload with the new review.
            products.remove(updated.storeId)
            loadStores(pullToRefresh = true)
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(Exception(it.userMessage())) },
        )

    fun openClaim(order: Order) { claimPrompt = order }

    fun dismissClaim() { claimPrompt = null }

    suspend fun submitClaim(order: Order, input: ClaimInput): Result<Order> =
        runCatching { api.submitClaim(order.id, input) }.onSuccess { updated ->
            val cur = (orders as? Loadable.Ready)?.data.orEmpty()
            orders = Loadable.Ready(cur.map { if (it.id == updated.id) updated else it })
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(Exception(it.userMessage())) },
        )

    fun loyaltyCardFor(storeId: String?): LoyaltyCard? =
        loyaltyCards.firstOrNull { it.storeId == storeId && !it.code.isNullOrBlank() }
}
