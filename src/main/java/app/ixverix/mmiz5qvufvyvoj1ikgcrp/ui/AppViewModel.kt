/*
 * Holds the app-wide state that Compose screens read (session, city and commune, stores, catalogs,
 * search, cart, orders, availability requests, loyalty cards, vouchers) and drives every server
 * call through SombaApi in viewModelScope. A session lives in three places kept in step:
 * api.token, prefs.token/prefs.user and the user state, set together by startSession and cleared
 * together by clearSession. The cart only ever holds one store, so adding from another store or
 * mixing an offer with ordinary products goes through pendingSwitch until confirmSwitch or
 * dismissSwitch runs. Suspend actions return a Result whose failure already carries a user-facing
 * message. Background loaders ignore their errors and keep the previous state.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdBanner
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AvailReply
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AvailRequest
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Cart
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.CartLine
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.CartRx
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.City
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ClaimInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Driver
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.GeoPoint
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LegalTexts
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyCard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.NewAvailRequest
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.NewOrder
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.NewOrderItem
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.NewPrescription
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Prefs
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.PromoCheck
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ReviewInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.RxPhoto
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SupportSettings
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.User
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.loadResizedJpeg
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.push.Push
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** How an orders load shows itself: spinner on a first load, pull-to-refresh, or nothing. */
enum class OrdersLoad { Initial, Pull, Silent }

/** A product or a prescription from another store, waiting for the customer to confirm the switch. */
data class PendingSwitch(
    val product: Product?,
    val storeName: String,
    val storeId: String = product?.storeId ?: "",
    val rx: CartRx? = null,
)

/** The stores and drivers an admin can open as a space. */
data class SpaceChoices(val stores: List<Store>, val drivers: List<Driver>)

/**
 * Created with the Application so Prefs can be built from it; init runs last and depends on every
 * property above it already being initialised.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The shared API singleton; its token and act-as ids are global, so every call made here
     * reflects the session and space set on this view model.
     */
    internal val api = SombaApi
    private val prefs = Prefs(application)

    /** Last ad click, used to attribute orders to the ad (24h window). */
    private var lastAdClick: Triple<Long, String, Long>? = null // adId, storeId, atMillis

    /**
     * The pending debounced search, so each keystroke can cancel the previous query before it
     * reaches the server.
     */
    private var searchJob: Job? = null

    /* ---------------- auth ---------------- */

    var user by mutableStateOf<User?>(prefs.user)
        /**
         * Restored from prefs at construction; init clears it again when no token was saved.
         */
        private set

    /**
     * True only while login or register waits for the server, for the screens to disable their
     * form.
     */
    var authBusy by mutableStateOf(false)
        private set

    /**
     * The store or driver space an admin is viewing; non-null only through openAs, and reset by
     * clearActAs and clearSession.
     */
    var actAs by mutableStateOf<ActAs?>(null)
        private set

    /* ---------------- stores ---------------- */

    var stores by mutableStateOf<Loadable<List<Store>>>(Loadable.Loading)
        /**
         * Written by the store loader outside this class, hence internal.
         */
        internal set

    var refreshingStores by mutableStateOf(false)
        internal set

    /* ---------------- ads ---------------- */

    var banners by mutableStateOf<List<AdBanner>>(emptyList())
        private set

    /**
     * Kept only in memory, so a view is reported once per view model, not once per install.
     */
    private val seenAds = mutableSetOf<Long>()

    var homePromos by mutableStateOf<List<Product>>(emptyList())
        private set

    /* ---------------- cities ---------------- */

    var cities by mutableStateOf(listOf(SombaConfig.FALLBACK_CITY))
        /**
         * Starts with the fallback city so city and the screens have a value before loadCities
         * answers.
         */
        private set

    /**
     * Persisted in prefs alongside commune; both are sent when registering for push.
     */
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

    /**
     * One catalog per store id; an entry stays Ready until force, invalidateCatalog or a review on
     * that store drops it.
     */
    val products: SnapshotStateMap<String, Loadable<List<Product>>> = mutableStateMapOf()

    /* ---------------- cart & orders ---------------- */

    var cart by mutableStateOf(Cart())
        /**
         * An empty Cart() stands for no cart; storeId stays null until something is added.
         */
        private set

    /**
     * Set instead of changing the cart when an addition would replace another store's cart; the UI
     * asks, then calls confirmSwitch or dismissSwitch.
     */
    var pendingSwitch by mutableStateOf<PendingSwitch?>(null)
        private set

    var orders by mutableStateOf<Loadable<List<Order>>>(Loadable.Loading)
        /**
         * Written by the orders loader outside this class, hence internal.
         */
        internal set

    var refreshingOrders by mutableStateOf(false)
        internal set

    var placing by mutableStateOf(false)
        private set

    /**
     * Set by maybePromptReview or openReview; the UI shows the review sheet while it is non-null.
     */
    var reviewPrompt by mutableStateOf<Order?>(null)
        private set

    var claimPrompt by mutableStateOf<Order?>(null)
        private set

    /**
     * Voucher balance from the server, lowered locally after an order uses a discount, so it is
     * only exact after the next loadVouchers.
     */
    var voucherBalance by mutableStateOf(0)
        private set

    var hours by mutableStateOf<SupportSettings?>(null)
        private set


    /**
     * Signed in means a user is held; an expired session clears it through onSessionExpired.
     */
    val isSignedIn: Boolean get() = user != null

    /* ---------------- ads ---------------- */

    /** Fire a single view event per ad for the lifetime of this view model. */
    fun adSeen(adId: Long) {
        // add returns false when the id is already in the set, so repeated calls for the same ad
        // send nothing.
        if (!seenAds.add(adId)) return
        viewModelScope.launch { api.adEvent(adId, "view", prefs.deviceId) }
    }

    /** Sends a click event and, when the ad leads to a store, records the click
     *  so that orders from that store within a day attribute back to the ad. */
    fun adClicked(adId: Long, storeId: String?) {
        // Only clicks that lead to a store are recorded; a newer click replaces the older one, so
        // only the last ad can be credited.
        if (storeId != null) lastAdClick = Triple(adId, storeId, System.currentTimeMillis())
        viewModelScope.launch { api.adEvent(adId, "click", prefs.deviceId) }
    }

    /** Id of the last clicked ad for this store, if the click is less than 24h old. */
    private fun adFor(storeId: String?): Long? =
        lastAdClick
            ?.takeIf { it.second == storeId && System.currentTimeMillis() - it.third < 24L * 3600 * 1000 }
            ?.first

    /** Loads banners and promos for the current city; results are dropped if the city changed meanwhile. */
    internal fun loadBanners() {
        // The city is captured first so the reply can be compared with cityId once it arrives; a
        // feed for a city the user has since left is thrown away.
        val city = cityId
        viewModelScope.launch {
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


    // ── Legal (CGU / Confidentialité) ──
    var legal by mutableStateOf<LegalTexts?>(null)
        /**
         * Null until loadLegal succeeds; needsTermsAcceptance and acceptTerms both need it.
         */
        private set

    /** Vrai une fois le profil de la session vérifié ; conditionne needsTermsAcceptance. */
    private var meChecked by mutableStateOf(false)

    // ── Legal ────────────────────────────────────────────────────────────────

    fun loadLegal() {
        // Failures are ignored; legal stays as it was and is loaded again on the next call, such
        // as after a failed acceptTerms or register.
        viewModelScope.launch { runCatching { api.legal() }.onSuccess { legal = it } }
    }

    /**
     * Accepts the version that is currently loaded; the user returned by the server replaces both
     * the state and the prefs copy, so needsTermsAcceptance turns false once its termsVersion
     * reaches that version.
     */
    suspend fun acceptTerms(): Result<User> {
        val version = legal?.version ?: return Result.failure(Exception("Textes non chargés. Réessayez."))
        return runCatching { api.acceptTerms(version) }.fold(
            onSuccess = { user = it; prefs.user = it; Result.success(it) },
            onFailure = { loadLegal(); Result.failure(Exception(it.userMessage())) }
        )
    }

    // ── Suppression du compte ────────────────────────────────────────────────

    suspend fun deleteAccount(password: String): Result<Unit> {
        // The session is only dropped after the server confirmed the deletion; on failure the user
        // stays signed in and gets the server's message.
        runCatching { api.deleteAccount(password) }.onFailure { return Result.failure(Exception(it.userMessage())) }
        // Retire le token push avant de jeter la session.
        Push.token()?.let { runCatching { api.removePushToken(it) } }
        // On jette la session, puis on efface le nom/téléphone mémorisés
        // (données personnelles).
        clearSession()
        // Wiped only here; on a plain logout the name and phone stay in prefs to prefill the next
        // checkout.
        prefs.name = ""
        prefs.phone = ""
        return Result.success(Unit)
    }

    // ── Support hours ────────────────────────────────────────────────────────

    fun refreshHours() {
        // Also called after a failed order, so the shown opening hours are current when the user
        // reads the error.
        viewModelScope.launch {
            runCatching { api.support() }.onSuccess { hours = it }
        }
    }

    // ── Session lifecycle ────────────────────────────────────────────────────

    private fun clearSession() {
        // Clearing the act-as ids first means no later call goes out as another store or driver
        // once the token is gone.
        clearActAs()
        api.token = null
        prefs.token = null
        prefs.user = null
        user = null
        // Reset so needsTermsAcceptance stays false until the next session's profile is confirmed.
        meChecked = false
        // Ready with an empty list rather than Loading, so signed-out screens show no orders
        // instead of a spinner.
        orders = Loadable.Ready(emptyList())
        loyaltyCards = emptyList()
    }

    /**
     * Shared by login and register; the server's user counts as checked, so terms acceptance can
     * be demanded right away.
     */
    private fun startSession(newToken: String, newUser: User) {
        api.token = newToken
        prefs.token = newToken
        prefs.user = newUser
        user = newUser
        meChecked = true
        if (legal == null) loadLegal()
        // Checkout fields left blank are filled from the account; values the user already typed
        // are kept.
        if (prefs.name.isBlank()) prefs.name = newUser.name
        if (prefs.phone.isBlank()) prefs.phone = newUser.phone
        // Orders from any previous session are replaced by Loading before the silent load starts.
        orders = Loadable.Loading
        loadOrders(OrdersLoad.Silent)
        registerPush()
    }

    // ── Derived state ────────────────────────────────────────────────────────

    val needsTermsAcceptance: Boolean
        get() {
            // False while signed out or while the texts are unknown; e.g. termsVersion 2 against
            // legal version 3 needs acceptance once meChecked is true.
            val u = user ?: return false
            val l = legal ?: return false
            return meChecked && u.termsVersion < l.version
        }


    /** Inscrit ce téléphone auprès du serveur pour les notifications push. */
    private fun registerPush() {
        // Does nothing when the device has no push token; registration failures are ignored and it
        // is tried again on the next city or commune change or session start.
        viewModelScope.launch {
            val token = Push.token() ?: return@launch
            runCatching {
                api.registerPushToken(
                    pushToken = token,
                    session = api.token,
                    cityId = cityId,
                    commune = commune,
                )
            }
        }
    }

    /**
     * Runs at startup with a saved token to swap the stored user for the server's current profile.
     */
    private fun refreshMe() {
        viewModelScope.launch {
            runCatching { api.me() }
                .onSuccess {
                    user = it
                    prefs.user = it
                    meChecked = true
                }
            // Échec : on garde la session locale ; meChecked reste faux.
        }
    }

    // ═════════════════════════════════════════════════════════ auth

    /** Connexion. Retourne l'ok + le message d'erreur à afficher. */
    suspend fun login(phone: String, password: String): kotlin.Result<User> {
        // authBusy is reset before the result is handled, on success and on failure.
        authBusy = true
        val res = runCatching { api.login(phone.trim(), password, prefs.deviceId) }
        authBusy = false
        return res.fold(
            onSuccess = { startSession(it.token, it.user); kotlin.Result.success(it.user) },
            onFailure = { kotlin.Result.failure(Exception(it.userMessage())) },
        )
    }

    suspend fun register(name: String, phone: String, password: String): kotlin.Result<User> {
        // The loaded legal version, possibly null, is sent so the server can record the terms
        // accepted on sign-up.
        authBusy = true
        val res = runCatching {
            api.register(name.trim(), phone.trim(), password, prefs.deviceId, legal?.version)
        }
        // On failure the legal texts are reloaded, so the next attempt sends the version the
        // server currently has.
        authBusy = false
        return res.fold(
            onSuccess = { startSession(it.token, it.user); kotlin.Result.success(it.user) },
            onFailure = { loadLegal(); kotlin.Result.failure(Exception(it.userMessage())) },
        )
    }

    /** Change le mot de passe ; recharge la session depuis la réponse. */
    suspend fun changePassword(current: String, next: String): kotlin.Result<User> {
        // Only the stored user is replaced; the token and the rest of the session stay as they
        // are.
        val res = runCatching { api.changePassword(current, next) }
        return res.fold(
            onSuccess = {
                user = it
                prefs.user = it
                kotlin.Result.success(it)
            },
            onFailure = { kotlin.Result.failure(Exception(it.userMessage())) },
        )
    }

    /**
     * Both lists must load; a failure of either call fails the whole result with one user message.
     */
    suspend fun loadSpaceChoices(): Result<SpaceChoices> = runCatching {
        SpaceChoices(stores = api.adminStores(), drivers = api.drivers())
    }.fold(
        onSuccess = { Result.success(it) },
        onFailure = { Result.failure(Exception(it.userMessage())) }
    )

    /**
     * Ignored when signed out or when the user is not an admin. Store and driver ids are
     * exclusive: setting one always clears the other on the API.
     */
    fun openAs(target: ActAs) {
        val currentUser = user ?: return
        if (!currentUser.isAdmin) return
        when (target) {
            is ActAs.StoreSpace -> {
                api.actAsStoreId = target.storeId
                api.actAsDriverId = null
            }
            is ActAs.DriverSpace -> {
                api.actAsDriverId = target.driverId
                api.actAsStoreId = null
            }
        }
        actAs = target
    }

    /**
     * Also used by clearSession, so a logout never keeps an admin inside a space.
     */
    fun clearActAs() {
        api.actAsStoreId = null
        api.actAsDriverId = null
        actAs = null
    }

    /**
     * The push token is removed while the session token is still valid, then the server session is
     * closed, and only then is the local session cleared.
     */
    fun logout() {
        viewModelScope.launch {
            val token = Push.token()
            if (token != null) {
                api.removePushToken(token)
            }
            api.logout()
            clearSession()
        }
    }

    /**
     * Delegates to the loader that takes this view model and writes stores and refreshingStores.
     */
    fun loadStores(pullToRefresh: Boolean = false) {
        viewModelScope.launch { loadStores(pullToRefresh, this@AppViewModel) }
    }

    /**
     * Drops every cached catalog, not only one store's, and reloads the stores with the
     * pull-to-refresh indicator.
     */
    fun invalidateCatalog() { products.clear(); loadStores(pullToRefresh = true) }

    /**
     * Push is re-registered only when the commune really changed and someone is signed in, since
     * the registration carries the commune.
     */
    fun selectCommune(value: String) {
        val changed = value != commune
        commune = value
        prefs.commune = value
        if (changed && user != null) {
            registerPush()
        }
    }

    /**
     * A failed call or an empty list keeps the current cities. If the selected city is missing or
     * inactive, the first active one is chosen; otherwise a commune that the city does not list is
     * replaced by its first commune.
     */
    fun loadCities() {
        viewModelScope.launch {
            runCatching { api.cities() }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { items ->
                cities = items
                val current = items.firstOrNull { it.id == cityId && it.active }
                if (current == null) {
                    items.firstOrNull { it.active }?.let { selectCity(it.id) }
                } else if (current.communes.isNotEmpty() && commune !in current.communes) {
                    selectCommune(current.communes.first())
                }
            }
        }
    }

    /**
     * Unknown or inactive ids are ignored. The commune is fixed even when the city did not change;
     * stores, banners and promos are only reset and reloaded on a real change.
     */
    fun selectCity(id: String) {
        val city = cities.find { it.id == id } ?: return
        if (!city.active) return
        val changed = id != cityId
        cityId = id
        prefs.cityId = id
        if (commune !in city.communes) city.communes.firstOrNull()?.let { selectCommune(it) }
        if (!changed) return
        stores = Loadable.Loading; banners = emptyList(); homePromos = emptyList()
        loadStores()
        if (user != null) registerPush()
    }

    /**
     * Null while stores are not Ready, which makes fees and minimums fall back to the city's in
     * newCart.
     */
    fun storeById(id: String): Store? = (stores as? Loadable.Ready)?.data?.find { it.id == id }

    /**
     * Typing "a" clears results at once; " ab " is trimmed to "ab" and searched 300 ms after the
     * last keystroke, because each call cancels the previous job during its delay.
     */
    fun updateSearch(query: String) {
        searchQuery = query
        searchJob?.cancel()
        val terms = query.trim()
        if (terms.length < 2) { searchResults = emptyList(); searching = false; return }
        searchJob = viewModelScope.launch {
            searching = true
            // Debounce typing before querying the server.
            kotlinx.coroutines.delay(300)
            val s = terms
            // A failed search shows no results rather than an error.
            searchResults = runCatching { api.search(s) }.getOrElse { emptyList() }
            searching = false
        }
    }

    /** Loads the catalog of a store, unless it is already loaded and no reload is forced. */
    fun loadProducts(storeId: String, force: Boolean = false) {
        // The check runs before launching, so a catalog already Ready is not requested again
        // unless force is set.
        val existing = products[storeId]
        if (!force && existing is Loadable.Ready) return
        viewModelScope.launch {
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
        // Quantities are clamped, e.g. 150 becomes 99 and -3 becomes 0; zero removes the line.
        val qty = quantity.coerceIn(0, 99)
        // A cart built from an offer can't be mixed with ordinary products:
        // adding one asks before switching, like a change of store.
        val leavingOfferCart = cart.availReplyId != null && !product.id.startsWith("avail-")
        // Removing (qty 0) never asks; neither does adding to an empty cart, which simply takes
        // the new store.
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
        cart = if (newLines.isEmpty() && rx == null) Cart()
        else newCart(product.storeId, storeName, newLines, rx)
    }

    /**
     * Builds the cart for a store with that store's fee and minimum, else the city's when the
     * store is not loaded.
     */
    private fun newCart(storeId: String, storeName: String,
                        lines: List<CartLine>, rx: CartRx? = null): Cart {
        val store = storeById(storeId)
        // An offer cart of the same store keeps its own terms while it still
        // holds offer lines, instead of the store's standard ones.
        val existing = cart
        // Offer lines are recognised by the "avail-" id prefix that orderFromAvail gives them;
        // once the last such line is gone, the cart falls back to standard terms.
        val keepAvail = existing.availReplyId != null
            && existing.storeId == storeId
            && lines.any { it.product.id.startsWith("avail-") }
        if (keepAvail) return existing.copy(lines = lines, rx = rx)
        return Cart(
            storeId = storeId, storeName = storeName, lines = lines,
            deliveryFee = store?.deliveryFee ?: city.deliveryFee,
            minOrder = store?.minOrder ?: city.minOrder,
            rx = rx,
        )
    }

    /**
     * A product switch starts the new cart with one unit of that product; the prescription of the
     * old cart is not carried over.
     */
    fun confirmSwitch() {
        val switch = pendingSwitch ?: return
        val product = switch.product
        cart = if (product != null)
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
            // Any error while reading, resizing or uploading ends in the catch below, so the
            // caller always gets a Result.
            val jpeg = loadResizedJpeg(context, uri, 1600)
            Result.success(api.uploadRxPhoto(jpeg))
        } catch (e: Throwable) {
            // These two exception types are reported with a fixed photo message; every other error
            // uses its user message.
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
        // An empty cart of any store, or a cart of the same store, takes the prescription
        // directly.
        val current = cart
        if (!current.isEmpty && current.storeId != store.id) {
            pendingSwitch = PendingSwitch(product = null, storeName = store.name,
                storeId = store.id, rx = rx)
            return
        }
        // Lines are kept only when the cart already belongs to this store; otherwise the cart
        // starts empty with just the prescription.
        cart = newCart(store.id, store.name, if (current.storeId == store.id) current.lines else emptyList(), rx)
    }

    fun removePrescription() {
        val current = cart
        // With no lines left, removing the prescription leaves nothing worth keeping, so the cart
        // is reset.
        cart = if (current.lines.isEmpty()) Cart() else current.copy(rx = null)
    }

    /** Client's answer to a quote. On success the returned order replaces
     *  the old one in [orders], without refetching from the server. */
    suspend fun answerQuote(order: Order, accept: Boolean): Result<Order> =
        try {
            // Only the server's updated order is swapped in by id. If orders were not Ready, they
            // become Ready with an empty list.
            val updated = api.answerQuote(order.id, accept)
            val current = (orders as? Loadable.Ready)?.data ?: emptyList()
            orders = Loadable.Ready(current.map { if (it.id == updated.id) updated else it })
            Result.success(updated)
        } catch (e: Throwable) {
            Result.failure(Exception(e.userMessage()))
        }

    /**
     * The user's request that is still open, as the server last reported it.
     */
    private val availCurrentState = mutableStateOf<AvailRequest?>(null)
    private fun setAvailCurrent(r: AvailRequest?) { availCurrentState.value = r }
    val availCurrent: AvailRequest? get() = availCurrentState.value

    /**
     * The request whose screen is shown; it can differ from availCurrent, e.g. one that was
     * answered or cancelled and is still displayed.
     */
    private val availOpenState = mutableStateOf<AvailRequest?>(null)
    private fun setAvailOpen(r: AvailRequest?) { availOpenState.value = r }
    val availOpen: AvailRequest? get() = availOpenState.value

    /** Rafraîchit la demande ouverte de l'utilisateur. */
    fun refreshAvailCurrent() {
        // Signed out means no request; the server is not asked.
        if (user == null) { setAvailCurrent(null); return }
        viewModelScope.launch {
            runCatching { api.availCurrent() }.onSuccess { setAvailCurrent(it) }
        }
    }

    fun showAvail(r: AvailRequest) { setAvailOpen(r) }

    suspend fun createAvail(name: String, dosage: String, quantity: Int, photoId: String?): Result<AvailRequest> {
        // The pin lookup happens outside the caught block: its errors propagate.
        val pt = prefs.deliveryPin(false) ?: SombaConfig.cityCenter(cityId)
        return runCatching {
            api.availCreate(
                NewAvailRequest(name.trim(), dosage.trim(), quantity, photoId, cityId, pt.lat, pt.lng)
            )
        }.fold(
            onSuccess = { setAvailOpen(it); setAvailCurrent(it); Result.success(it) },
            onFailure = { Result.failure(Exception(it.userMessage())) }
        )
    }

    suspend fun reloadAvail(): Result<AvailRequest> {
        // Each request action works on the shown request and fails with a local message when none
        // is shown.
        val cur = availOpen ?: return Result.failure(IllegalStateException("Aucune demande"))
        // The shown request is only replaced if it is still the same one; availCurrent keeps the
        // reply only while its status is "open".
        return runCatching { api.availGet(cur.id) }.fold(
            onSuccess = {
                if (availOpen?.id == it.id) setAvailOpen(it)
                setAvailCurrent(if (it.status == "open") it else null)
                Result.success(it)
            },
            onFailure = { Result.failure(Exception(it.userMessage())) }
        )
    }

    suspend fun cancelAvail(): Result<AvailRequest> {
        val cur = availOpen ?: return Result.failure(IllegalStateException("Aucune demande"))
        // After a cancel the request stays on screen with its new state, but is no longer the
        // current one.
        return runCatching { api.availCancel(cur.id) }.fold(
            onSuccess = {
                setAvailOpen(it); setAvailCurrent(null)
                Result.success(it)
            },
            onFailure = { Result.failure(Exception(it.userMessage())) }
        )
    }

    /** Refuse un équivalent proposé. */
    suspend fun refuseEquivalent(reply: AvailReply): Result<AvailRequest> {
        val cur = availOpen ?: return Result.failure(IllegalStateException("Aucune demande"))
        // Only the shown request is updated; availCurrent keeps its earlier value.
        return runCatching { api.availRefuse(cur.id, reply.id) }.fold(
            onSuccess = { setAvailOpen(it); Result.success(it) },
            onFailure = { Result.failure(Exception(it.userMessage())) }
        )
    }

    /**
     * Replies without a price cannot be ordered, so the call does nothing.
     */
    fun orderFromAvail(request: AvailRequest, reply: AvailReply, rxPhotoIds: List<String>) {
        // An "equivalent" reply is ordered under the proposed name; any other status uses the
        // request's own label.
        val price = reply.price ?: return
        val name = if (reply.status == "equivalent") reply.equivalentName else request.label
        // Une ligne synthétique tirée de la réponse de disponibilité
        val product = Product(
            id = "avail-${reply.id}",
            storeId = reply.storeId,
            storeName = reply.storeName,
            name = name,
            aisle = "Médicaments",
            price = price,
            emoji = "💊",
        )
        // Replaces the whole cart without asking, unlike setQuantity. Quantity is clamped to
        // 1..99, so 0 orders one unit. The fee is the request's own when above 0, else the
        // store's, else the city's.
        cart =
            Cart(
                storeId = reply.storeId,
                storeName = reply.storeName,
                lines = listOf(
                    CartLine(product, request.quantity.coerceIn(1, 99)),
                ),
                deliveryFee =
                    request.deliveryFee.takeIf { it > 0 }
                        ?: storeById(reply.storeId)?.deliveryFee
                        ?: city.deliveryFee,
                0,
                availReplyId = reply.id,
                availRxPhotoIds = rxPhotoIds,
            )
        // Any pending store switch is dropped, since the cart now belongs to the reply's store.
        pendingSwitch = null
    }

    /** Valeurs retenues pour le prochain checkout. */
    fun savedForm() =
        CheckoutForm(
            name = prefs.name.ifBlank { user?.name.orEmpty() },
            phone = prefs.phone.ifBlank { user?.phone.orEmpty() },
            commune = commune,
            address = prefs.address,
            landmark = prefs.landmark,
            payment = prefs.payment,
        )

    /** Vérifie un code promo pour le panier courant. */
    suspend fun checkPromo(code: String): Result<PromoCheck> {
        // The cart is read once so the promo check uses the same lines even if the cart changes
        // while waiting.
        val cart = cart
        val storeId = cart.storeId
            ?: return Result.failure(IllegalStateException("Votre panier est vide"))
        return runCatching {
            api.checkPromo(
                code = code.trim(),
                storeId = storeId,
                items = cart.lines.map { NewOrderItem(it.product.id, it.quantity) },
            )
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { e -> Result.failure(Exception(e.userMessage())) },
        )
    }

    /** Dernier point posé pour la livraison (soi ou précédent destinataire). */
    fun savedPin(forOther: Boolean): GeoPoint? = prefs.deliveryPin(forOther)

    suspend fun placeOrder(form: CheckoutForm): Result<Order> {
        // Read once up front: the property is reset on success, but the checks below still need
        // the cart that was sent.
        val cart = cart
        val storeId = cart.storeId
            ?: return Result.failure(IllegalStateException("Votre panier est vide"))
        // placing lets the UI block a second submit; it is reset on failure as well as on success.
        placing = true
        val result = runCatching {
            api.placeOrder(
                NewOrder(
                    deviceId = prefs.deviceId,
                    storeId = storeId,
                    customerName = form.name.trim(),
                    phone = form.phone.trim(),
                    commune = form.commune,
                    address = form.address.trim(),
                    landmark = form.landmark.trim(),
                    paymentMethod = form.payment,
                    items = cart.lines.map { NewOrderItem(it.product.id, it.quantity) },
                    tip = form.tip,
                    // montants d'espèces envoyés seulement pour le paiement à la livraison
                    cashBill = if (form.payment == "Cash à la livraison") form.cashBill else null,
                    cashGiven = if (form.payment == "Cash à la livraison") form.cashGiven else null,
                    cityId = storeById(storeId)?.cityId ?: cityId,
                    forOther = form.forOther,
                    recipientPays = form.forOther && form.recipientPays,
                    deliveryLat = form.pin?.lat,
                    deliveryLng = form.pin?.lng,
                    scheduledFor = form.scheduledFor,
                    prescription =
                        cart.rx?.let { rx ->
                            NewPrescription(
                                photoIds = rx.photos.map { it.id },
                                comment = rx.comment.trim(),
                                consent = true,
                            )
                        } ?: cart.availRxPhotoIds
                            .takeIf { it.isNotEmpty() }
                            ?.let {
                                // photos d'ordonnance jointes à la demande de disponibilité
                                NewPrescription(photoIds = it, comment = "", consent = true)
                            },
                    availReplyId = cart.availReplyId,
                    adId = adFor(storeId),
                    useLoyalty = if (form.useLoyalty) null else false,
                    promoCode = form.promoCode,
                ),
            )
        }
        placing = false
        // On failure the support hours are refreshed, for the case where the order was rejected
        // outside opening hours.
        if (result.isFailure) refreshHours()
        result.onSuccess { order ->
            // mémorisé seulement quand la commande part
            if (!form.forOther) {
                prefs.name = form.name.trim()
                prefs.phone = form.phone.trim()
                prefs.address = form.address.trim()
                prefs.landmark = form.landmark.trim()
            }
            prefs.payment = form.payment
            // Pins are stored in two slots, one for the user's own deliveries and one for another
            // recipient, chosen by forOther.
            prefs.setDeliveryPin(form.forOther, form.pin)
            this.cart = Cart()
            // This reads the snapshot taken at the start, not the reset property, so an order
            // placed from an offer cart also clears the availability request.
            if (cart.availReplyId != null) {
                setAvailCurrent(null)
                setAvailOpen(null)
            }
            // la remise consommée est déduite du solde de bons, sans descendre sous zéro
            voucherBalance = (voucherBalance - order.voucherDiscount).coerceAtLeast(0)
            // The ad click is used once; later orders from that store are no longer credited to
            // it.
            if (lastAdClick?.second == storeId) lastAdClick = null
            // la nouvelle commande passe en tête de la liste, sans doublon
            val list = (orders as? Loadable.Ready)?.data.orEmpty()
            // Prepending after removing the same id keeps one copy even if a refresh already
            // brought the order in.
            orders = Loadable.Ready(listOf(order) + list.filter { it.id != order.id })
        }
        // l'échec est rendu avec un message lisible pour l'utilisateur
        return result.fold(
            onSuccess = { Result.success(it) },
            onFailure = { e -> Result.failure(Exception(e.userMessage())) },
        )
    }

    var loyaltyCards by mutableStateOf<List<LoyaltyCard>>(emptyList())
        private set

    var loyaltyLoading by mutableStateOf(false)
        private set

    var loyaltyError by mutableStateOf<String?>(null)
        private set

    /**
     * Only the cancelled order is swapped into the list; when it had used a voucher discount, the
     * balance is fetched again from the server.
     */
    suspend fun cancelMyOrder(order: Order): Result<Order> =
        runCatching { api.cancelMyOrder(order.id) }.onSuccess { updated ->
            val cur = (orders as? Loadable.Ready)?.data.orEmpty()
            orders = Loadable.Ready(cur.map { if (it.id == updated.id) updated else it })
            if (updated.voucherDiscount > 0) loadVouchers()
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(Exception(it.userMessage())) },
        )

    // MARK: Orders

    fun loadOrders(mode: OrdersLoad = OrdersLoad.Initial) {
        // Signed out leaves an empty Ready list and stops any refresh indicator without calling
        // the server.
        if (user == null) {
            orders = Loadable.Ready(emptyList())
            refreshingOrders = false
            return
        }
        viewModelScope.launch { loadOrders(mode, this@AppViewModel) }
    }

    /**
     * Never prompts while another prompt is open, inside an admin space, or for store and driver
     * accounts. The first reviewable order not yet in prefs.promptedReviews is recorded there
     * before it is shown, so each order is offered only once.
     */
    internal fun maybePromptReview(list: List<Order>) {
        if (reviewPrompt != null || actAs != null || user?.isStore == true || user?.isDriver == true) return
        val promptedReviews = prefs.promptedReviews
        val pending = list.firstOrNull { it.canReview && it.id.toString() !in promptedReviews } ?: return
        prefs.promptedReviews = promptedReviews + pending.id.toString()
        reviewPrompt = pending
    }

    /**
     * An order opened by hand is also marked as prompted, so the automatic prompt does not offer
     * it again.
     */
    fun openReview(order: Order) {
        prefs.promptedReviews = prefs.promptedReviews + order.id.toString()
        reviewPrompt = order
    }

    fun dismissReview() { reviewPrompt = null }

    /**
     * The order is swapped by id, and the store's cached catalog is dropped and stores reloaded so
     * its rating can show the new review.
     */
    suspend fun submitReview(order: Order, input: ReviewInput): Result<Order> =
        runCatching { api.reviewOrder(order.id, input) }.onSuccess { updated ->
            val cur = (orders as? Loadable.Ready)?.data.orEmpty()
            orders = Loadable.Ready(cur.map { if (it.id == updated.id) updated else it })
            products.remove(updated.storeId)
            loadStores(pullToRefresh = true)
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(Exception(it.userMessage())) },
        )

    fun openClaim(order: Order) { claimPrompt = order }

    fun dismissClaim() { claimPrompt = null }

    /**
     * Only the returned order is swapped into the list; nothing else is reloaded.
     */
    suspend fun submitClaim(order: Order, input: ClaimInput): Result<Order> =
        runCatching { api.submitClaim(order.id, input) }.onSuccess { updated ->
            val cur = (orders as? Loadable.Ready)?.data.orEmpty()
            orders = Loadable.Ready(cur.map { if (it.id == updated.id) updated else it })
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(Exception(it.userMessage())) },
        )

    /**
     * Cards saved without a code do not count, so checkout only offers a card that has a usable
     * code.
     */
    fun loyaltyCardFor(storeId: String?): LoyaltyCard? =
        loyaltyCards.firstOrNull { it.storeId == storeId && !it.code.isNullOrBlank() }

    // ---- Fidélité ----

    fun loadLoyalty() {
        // Signed out clears the cards without calling the server.
        if (user == null) {
            loyaltyCards = emptyList()
            return
        }
        viewModelScope.launch {
            // The error from a failed load stays set until a later load succeeds.
            loyaltyLoading = true
            runCatching { api.loyaltyCards() }
                .onSuccess {
                    loyaltyCards = it
                    loyaltyError = null
                }
                .onFailure { loyaltyError = it.userMessage() }
            loyaltyLoading = false
        }
    }

    /**
     * Enregistre une carte de fidélité et remplace la liste des cartes par celle que rend le
     * serveur.
     */
    suspend fun saveLoyaltyCard(storeId: String, code: String, format: String): Result<Unit> {
        // The server returns the full list of cards, which replaces the local one.
        return runCatching {
            api.saveLoyaltyCard(storeId, LoyaltyInput(code.trim(), format))
        }.fold(
            onSuccess = { cartes ->
                loyaltyCards = cartes
                Result.success(Unit)
            },
            onFailure = { e ->
                runCatching<Unit> { throw IllegalStateException(e.userMessage()) }
            }
        )
    }

    /**
     * As with saving, the server returns the remaining cards and they replace the local list;
     * failure carries the server's user message.
     */
    suspend fun deleteLoyaltyCard(storeId: String): Result<Unit> {
        return runCatching { api.deleteLoyaltyCard(storeId) }.fold(
            onSuccess = {
                loyaltyCards = it
                Result.success(Unit)
            },
            onFailure = { runCatching<Unit> { throw IllegalStateException(it.userMessage()) } }
        )
    }

    /**
     * Store and driver accounts show a balance of zero and are not asked.
     */
    fun loadVouchers() {
        val u = user
        if (u == null || u.isStore || u.isDriver) {
            voucherBalance = 0
            return
        }
        viewModelScope.launch {
            runCatching { api.vouchers() }.onSuccess { voucherBalance = it.balance }
        }
    }

    /** Réduit puis envoie une photo d'avis ; renvoie la chaîne rendue par le serveur. */
    suspend fun uploadReviewPhoto(context: Context, uri: Uri): Result<String> {
        // Reading, resizing and uploading share one runCatching, so any of them ends in the
        // failure branch below.
        return runCatching {
            val data = loadResizedJpeg(context, uri, 1200)
            api.uploadReviewPhoto(data)
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { e ->
                Result.failure(
                    Exception(
                        when (e) {
                            is IllegalArgumentException, is IllegalStateException ->
                                "Impossible d'utiliser cette photo"
                            else -> e.userMessage()
                        }
                    )
                )
            }
        )
    }

    /**
     * Order matters here: the token is restored before any call, so the loads below run signed in
     * when a session was saved.
     */
    init {
        api.token = prefs.token
        // A user left in prefs without a token is not treated as signed in.
        if (api.token == null) user = null

        // Any call that reports an expired session clears the whole local session, the same as a
        // logout.
        api.onSessionExpired = { clearSession() }

        // These loads run for everyone, signed in or not.
        refreshHours()
        loadLegal()
        loadCities()
        loadStores()

        val t = api.token
        // Only with a saved token: refresh the profile, re-register push and load orders silently.
        if (t != null) {
            refreshMe()
            registerPush()
            loadOrders(OrdersLoad.Silent)
        }
    }
}
