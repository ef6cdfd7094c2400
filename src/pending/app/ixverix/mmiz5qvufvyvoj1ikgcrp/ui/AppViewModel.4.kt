package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdBanner
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Prefs
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.push.Push
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppViewModel(app: Application, private val prefs: Prefs) : AndroidViewModel(app) {

    val api = SombaApi
    private val products: SnapshotStateMap<String, Loadable<List<Product>>> = mutableStateMapOf()

    private var searchJob: Job? = null

    private data class LoadResult(
        val stores: Loadable<List<Store>>,
        val banners: List<AdBanner>,
        val homePromos: List<Product>,
    )

    suspend fun loadSpaceChoices(): Result<SpaceChoices> = runCatching {
        SpaceChoices(stores = api.adminStores(), drivers = api.drivers())
    }.fold(
        onSuccess = { Result.success(it) },
        onFailure = { Result.failure(Exception(it.userMessage())) }
    )

    /**
     * Only an admin with a user can switch space; otherwise this returns silently. Setting one id
     * clears the other, so the API acts as at most one space at a time.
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

    fun clearActAs() {
        api.actAsStoreId = null
        api.actAsDriverId = null
        actAs = null
    }

    fun logout() {
        // The push token is removed before api.logout, and the local session is cleared only after
        // both calls.
        viewModelScope.launch {
            val token = Push.token()
            if (token != null) {
                api.removePushToken(token)
            }
            api.logout()
            clearSession()
        }
    }

    fun loadStores(pullToRefresh: Boolean = false) {
        viewModelScope.launch {
            // The spinner shows only on a first or failed load. If a list is already Ready, it
            // stays visible while reloading.
            if (!pullToRefresh && stores !is Loadable.Ready) stores = Loadable.Loading
            val city = cities.find { it.id == cityId && it.active }
            // Only a failure in api.stores() fails the whole load. Banner and promo failures fall
            // back to empty lists.
            val result: Result<LoadResult> = runCatching {
                val loadedStores = api.stores()
                val selectedCommune = prefs.commune

                var loadedBanners = emptyList<AdBanner>()
                // Banners are keyed by the active city's name and fall back to the saved commune.
                // Promos always use the commune.
                val bannerCommune = city?.name ?: selectedCommune
                if (bannerCommune != null) {
                    loadedBanners = runCatching { api.banners(bannerCommune) }.getOrElse { emptyList() }
                }

                var loadedPromos = emptyList<Product>()
                if (selectedCommune != null) {
                    loadedPromos = runCatching {
                        api.products(commune = selectedCommune, promo = true)
                    }.getOrElse { emptyList() }
                }

                LoadResult(
                    loadableSuccess(loadedStores),
                    loadedBanners,
                    loadedPromos,
                )
            }

            result.fold(
                onSuccess = { loadResult ->
                    stores = loadResult.stores
                    banners = loadResult.banners
                    homePromos = loadResult.homePromos
                },
                onFailure = { e ->
                    if (!pullToRefresh || stores !is Loadable.Ready) {
                        stores = loadableFailure(e)
                    }
                }
            )
        }
    }

    fun invalidateCatalog() { products.clear(); loadStores(pullToRefresh = true) }

    fun selectCommune(value: String) {
        val changed = value != commune
        commune = value
        prefs.commune = value
        // Push is re-registered only on a real change and only for a signed-in user.
        if (changed && user != null) {
            registerPush()
        }
    }

    fun loadCities() {
        viewModelScope.launch {
            // A failed or empty response keeps the previous cities.
            runCatching { api.cities() }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { items ->
                cities = items
                val current = items.firstOrNull { it.id == cityId && it.active }
                // If the saved city is missing or inactive, the first active city is used.
                // Otherwise, a commune outside that city is replaced by its first commune.
                if (current == null) {
                    items.firstOrNull { it.active }?.let { selectCity(it.id) }
                } else if (current.communes.isNotEmpty() && commune !in current.communes) {
                    selectCommune(current.communes.first())
                }
            }
        }
    }

    fun selectCity(id: String) {
        // Unknown or inactive ids are ignored.
        val city = cities.find { it.id == id } ?: return
        if (!city.active) return
        val changed = id != cityId
        cityId = id
        prefs.cityId = id
        // The commune is corrected even when the city is unchanged, but stores reload only on a
        // change.
        if (commune !in city.communes) city.communes.firstOrNull()?.let { selectCommune(it) }
        if (!changed) return
        stores = Loadable.Loading; banners = emptyList(); homePromos = emptyList()
        loadStores()
        if (user != null) registerPush()
    }

    fun storeById(id: String): Store? = (stores as? Loadable.Ready)?.data?.find { it.id == id }

    fun updateSearch(query: String) {
        searchQuery = query
        // Cancelling the previous job during its delay drops stale queries. For example, "a "
        // trims to "a", and its length of 1 clears the results.
        searchJob?.cancel()
        val terms = query.trim()
        if (terms.length < 2) { searchResults = emptyList(); searching = false; return }
        searchJob = viewModelScope.launch {
            searching = true
            // Debounce typing before querying the server.
            kotlinx.coroutines.delay(300)
            val s = terms
            searchResults = runCatching { api.search(s) }.getOrElse { emptyList() }
            searching = false
        }
    }

}
