package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Cart
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.CartLine
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.CartRx
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.RxPhoto
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.loadResizedJpeg
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val api: SombaApi = SombaApi

    val products: SnapshotStateMap<String, Loadable<List<Product>>> = mutableStateMapOf()

    /** Loads the catalog of a store, unless it is already loaded and no reload is forced. */
    fun loadProducts(storeId: String, force: Boolean = false) {
        val existing = products[storeId]
        // Only a Ready catalog stops a new load unless forced. A Loading or Failed entry starts
        // another one.
        if (!force && existing is Loadable.Ready) return
        viewModelScope.launch {
            // Loading is set even over Ready data, so a forced reload shows progress before the
            // new result arrives.
            products[storeId] = Loadable.Loading
            products[storeId] = try {
                Loadable.Ready(api.products(storeId))
            } catch (e: Throwable) {
                Loadable.Failed(e.userMessage())
            }
        }
    }

    /** The cart holds only ONE store. Adding from another one asks before switching. */
    fun setQuantity(product: Product, storeName: String, quantity: Int) {
        // Out-of-range values are clamped, not rejected. For example, 150 becomes 99 and -3
        // becomes 0, which removes the line.
        val qty = quantity.coerceIn(0, 99)
        // A cart built from an offer can't be mixed with ordinary products:
        // adding one asks before switching, like a change of store.
        val leavingOfferCart = cart.availReplyId != null && !product.id.startsWith("avail-")
        // Setting zero or adding to an empty cart never asks to switch. Only adding to a non-empty
        // cart can conflict.
        if (qty > 0 && !cart.isEmpty && (cart.storeId != product.storeId || leavingOfferCart)) {
            pendingSwitch = PendingSwitch(product = product, storeName = storeName)
            return
        }
        val existing = cart.lines.find { it.product.id == product.id }
        val newLines = when {
            qty == 0 -> cart.lines.filterNot { it.product.id == product.id }
            existing != null -> cart.lines.map {
                if (it.product.id == product.id) it.copy(quantity = qty) else it
            }
            else -> cart.lines + CartLine(product, qty)
        }
        // A prescription stays attached only within the same store.
        val rx = if (cart.storeId == product.storeId) cart.rx else null
        // With no lines and no prescription, the cart goes back to a blank Cart(), so its store
        // fields are cleared too.
        cart = if (newLines.isEmpty() && rx == null) Cart()
        else newCart(product.storeId, storeName, newLines, rx)
    }

    private fun newCart(storeId: String, storeName: String,
                        lines: List<CartLine>, rx: CartRx? = null): Cart {
        val store = storeById(storeId)
        // An offer cart of the same store keeps its own terms while it still
        // holds offer lines, instead of the store's standard ones.
        val existing = cart
        val keepAvail = existing.availReplyId != null
            && existing.storeId == storeId
            && lines.any { it.product.id.startsWith("avail-") }
        // The copy keeps the existing availReplyId, deliveryFee and minOrder. Only the lines and
        // prescription change.
        if (keepAvail) return existing.copy(lines = lines, rx = rx)
        return Cart(
            storeId = storeId, storeName = storeName, lines = lines,
            deliveryFee = store?.deliveryFee ?: city.deliveryFee,
            minOrder = store?.minOrder ?: city.minOrder,
            rx = rx,
        )
    }

    fun confirmSwitch() {
        val switch = pendingSwitch ?: return
        val product = switch.product
        cart = if (product != null)
            // The confirmed product starts at quantity 1, whatever quantity was asked for.
            newCart(product.storeId, switch.storeName, listOf(CartLine(product, 1)))
        else
            // Switch asked for a prescription: the new cart starts without products.
            newCart(switch.storeId, switch.storeName, emptyList(), switch.rx)
        pendingSwitch = null
    }

    fun dismissSwitch() { pendingSwitch = null }

    /** Resizes the photo to a JPEG, then uploads it. Returns the uploaded
     *  photo; never fails silently. */
    suspend fun uploadRxPhoto(context: android.content.Context,
                              uri: android.net.Uri): Result<RxPhoto> =
        try {
            val jpeg = loadResizedJpeg(context, uri, 1600)
            Result.success(api.uploadRxPhoto(jpeg))
        } catch (e: Throwable) {
            // These two exception types get a fixed photo message. Every other failure uses
            // userMessage().
            Result.failure(
                Exception(
                    if (e is IllegalArgumentException || e is IllegalStateException)
                        "Impossible d'utiliser cette photo" else e.userMessage()
                )
            )
        }

    /** Attaches the prescription to the cart. Same one-store rule as products:
     *  another store asks before resetting the cart. */
    fun attachPrescription(store: Store, rx: CartRx) {
        val current = cart
        if (!current.isEmpty && current.storeId != store.id) {
            pendingSwitch = PendingSwitch(product = null, storeName = store.name,
                storeId = store.id, rx = rx)
            return
        }
        // An empty cart or one from the same store is reused directly. Its lines are kept only
        // when it is the same store.
        cart = newCart(store.id, store.name, if (current.storeId == store.id) current.lines else emptyList(), rx)
    }

    fun removePrescription() {
        val current = cart
        // A cart left with no lines and no prescription resets to blank, as in setQuantity.
        cart = if (current.lines.isEmpty()) Cart() else current.copy(rx = null)
    }

    /** Client's answer to a quote. On success the returned order replaces
     *  the old one in [orders], without refetching from the server. */
    suspend fun answerQuote(order: Order, accept: Boolean): Result<Order> =
        try {
            val updated = api.answerQuote(order.id, accept)
            val current = (orders as? Loadable.Ready)?.data ?: emptyList()
            // Only an order already in the list is replaced. A missing one is not added.
            orders = Loadable.Ready(current.map { if (it.id == updated.id) updated else it })
            Result.success(updated)
        } catch (e: Throwable) {
            Result.failure(Exception(e.userMessage()))
        }
}
