package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdBanner
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Cart
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.City
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Prefs
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SupportSettings
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.User
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds screen state as Compose state with private setters, so screens read it directly and change
 * it only through this class's methods.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = SombaApi
    private val prefs = Prefs(application)

    /** Last ad click, used to attribute orders to the ad (24h window). */
    private var lastAdClick: Triple<Long, String, Long>? = null // adId, storeId, atMillis

    private var searchJob: Job? = null

    /* ---------------- auth ---------------- */

    var user by mutableStateOf<User?>(prefs.user)
        private set

    var authBusy by mutableStateOf(false)
        private set

    var actAs by mutableStateOf<ActAs?>(null)
        private set

    /* ---------------- stores ---------------- */

    var stores by mutableStateOf<Loadable<List<Store>>>(Loadable.Loading)
        private set

    var refreshingStores by mutableStateOf(false)
        private set

    /* ---------------- ads ---------------- */

    var banners by mutableStateOf<List<AdBanner>>(emptyList())
        private set

    private val seenAds = mutableSetOf<Long>()

    var homePromos by mutableStateOf<List<Product>>(emptyList())
        private set

    /* ---------------- cities ---------------- */

    var cities by mutableStateOf(listOf(SombaConfig.FALLBACK_CITY))
        private set

    var cityId by mutableStateOf(prefs.cityId)
        private set

    var commune by mutableStateOf(prefs.commune)
        private set

    /* ---------------- search ---------------- */

    var searchQuery by mutableStateOf("")
        private set

    var searchResults by mutableStateOf<List<Product>>(emptyList())
        private set

    var searching by mutableStateOf(false)
        private set

    val products: SnapshotStateMap<String, Loadable<List<Product>>> = mutableStateMapOf()

    /* ---------------- cart & orders ---------------- */

    var cart by mutableStateOf(Cart())
        private set

    var pendingSwitch by mutableStateOf<PendingSwitch?>(null)
        private set

    var orders by mutableStateOf<Loadable<List<Order>>>(Loadable.Loading)
        private set

    var refreshingOrders by mutableStateOf(false)
        private set

    var placing by mutableStateOf(false)
        private set

    var reviewPrompt by mutableStateOf<Order?>(null)
        private set

    var claimPrompt by mutableStateOf<Order?>(null)
        private set

    var voucherBalance by mutableStateOf(0)
        private set

    var hours by mutableStateOf<SupportSettings?>(null)
        private set

    init {
        api.token = prefs.token
        // A stored user without a token is dropped, so isSignedIn is false whenever no token is
        // present.
        if (api.token == null) user = null

        // When the session expires, the same clearSession path is used as for a manual sign-out.
        api.onSessionExpired = { clearSession() }

        refreshHours()
        loadLegal()
        loadCities()
        loadStores()

        val t = api.token
        // Profile, push registration and orders are loaded only when a token exists.
        if (t != null) {
            refreshMe()
            registerPush()
            loadOrders(OrdersLoad.Silent)
        }
    }

    val isSignedIn: Boolean get() = user != null

    /* ---------------- ads ---------------- */

    /** Fire a single view event per ad for the lifetime of this view model. */
    fun adSeen(adId: Long) {
        // The id is marked seen before the request starts, so repeated calls never send a second
        // view, even if the first send fails.
        if (!seenAds.add(adId)) return
        viewModelScope.launch { api.adEvent(adId, "view", prefs.deviceId) }
    }

    /** Sends a click event and, when the ad leads to a store, records the click
     *  so that orders from that store within a day attribute back to the ad. */
    fun adClicked(adId: Long, storeId: String?) {
        // Only one click is kept. A later store click replaces it, and clicks without a store
        // leave the earlier one in place.
        if (storeId != null) lastAdClick = Triple(adId, storeId, System.currentTimeMillis())
        viewModelScope.launch { api.adEvent(adId, "click", prefs.deviceId) }
    }

    /** Id of the last clicked ad for this store, if the click is less than 24h old. */
    private fun adFor(storeId: String?): Long? =
        lastAdClick
            ?.takeIf { it.second == storeId && System.currentTimeMillis() - it.third < 24L * 3600 * 1000 }
            ?.first

    /** Loads banners and promos for the current city; results are dropped if the city changed meanwhile. */
    private fun loadBanners() {
        // The city is captured before launching so the request uses it and the check below can
        // compare it with the city selected when the reply arrives.
        val city = cityId
        viewModelScope.launch {
            // A failed request is ignored, so the previous banners and promos stay shown.
            runCatching { api.ads(city) }.onSuccess { feed ->
                if (city == cityId) {
                    banners = feed.banners
                    homePromos = feed.products
                }
            }
        }
    }

    /** The selected city, else the first active one, else the fallback city. */
    val city: City
        get() = cities.firstOrNull { it.id == cityId } ?: cities.firstOrNull { it.active } ?: SombaConfig.FALLBACK_CITY
}
