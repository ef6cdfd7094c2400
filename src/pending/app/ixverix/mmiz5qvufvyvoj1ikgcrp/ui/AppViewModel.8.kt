/*
 * Loads the order list for the signed-in user, or for the store being acted on, into the orders
 * state. The mode decides what the user sees. Initial may show a spinner and reports a failure in
 * the list itself. Pull drives the refresh flag and reports a failure as an alert. Quiet touches
 * neither the spinner nor the flag and drops failures.
 */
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
    fun loadOrders(mode: OrdersLoad = OrdersLoad.Initial) {
        // Signed out: show an empty list and make no request.
        if (user == null) {
            orders = Loadable.Ready(emptyList())
            // This also clears the refresh flag, which the early return would otherwise leave as
            // an earlier pull set it.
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
                val actingStoreId = actAs?.storeId
                // Store orders are fetched only when both actAs.userId and actAs.storeId are
                // non-null. Any other case, including no actAs, falls back to the user's own
                // orders.
                val loaded = if (actAs?.userId != null && actingStoreId != null) api.storeOrders(actingStoreId) else api.myOrders()
                orders = Loadable.Ready(loaded)
                // maybePromptReview runs only after a successful load, with the freshly loaded
                // list.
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
}
