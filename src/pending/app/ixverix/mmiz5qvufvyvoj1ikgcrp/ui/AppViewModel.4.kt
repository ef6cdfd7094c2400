/*
 * Loads the home screen's store list together with ad banners and promoted products. loadStores
 * runs in viewModelScope and fetches stores first; banner and promo fetches are each wrapped so
 * that their errors fall back to empty lists, which means only a store fetch error fails the whole
 * load. The results are collected in LoadResult and then written to stores, banners and homePromos
 * together.
 */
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

    private data class LoadResult(
        val stores: Loadable<List<Store>>,
        val banners: List<AdBanner>,
        val homePromos: List<Product>,
    )

    fun loadStores(pullToRefresh: Boolean = false) {
        viewModelScope.launch {
            // Loading is shown only on a non-refresh load while stores are not Ready, so a reload
            // keeps already-loaded stores on screen.
            if (!pullToRefresh && stores !is Loadable.Ready) stores = Loadable.Loading
            val city = cities.find { it.id == cityId && it.active }
            val result: Result<LoadResult> = runCatching {
                val loadedStores = api.stores()
                val selectedCommune = prefs.commune

                var loadedBanners = emptyList<AdBanner>()
                // The name of the selected city, if it is active, takes priority over the saved
                // commune; if neither exists, no banners are requested.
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
}
