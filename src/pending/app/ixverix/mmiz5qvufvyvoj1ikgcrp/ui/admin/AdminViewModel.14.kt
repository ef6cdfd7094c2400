package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Ad
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdPrices
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Promo
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import kotlinx.coroutines.launch

class AdminViewModel : ViewModel() {

    private val api = SombaApi

    var adsTab by mutableStateOf(0)

    var adPrices: Loadable<AdPrices> by mutableStateOf(Loadable.Loading)
        private set

    var promos: Loadable<List<Promo>> by mutableStateOf(Loadable.Loading)
        private set

    fun setAdPaid(ad: Ad, paid: Boolean) {
        // Optimistic update; the original ad is restored if the call fails.
        replaceAd(ad.copy(paid = paid))
        viewModelScope.launch {
            runCatching { api.setAdPaid(ad.id, paid) }
                .onSuccess {
                    // The ad returned by the server replaces the optimistic copy.
                    replaceAd(it)
                    message = if (paid) "Marquée comme payée" else "Marquée comme non payée"
                }
                .onFailure { e ->
                    replaceAd(ad)
                    message = e.userMessage()
                }
        }
    }

    /**
     * Returns the Result so the caller can react; ads and message change only on success.
     */
    suspend fun sendAdPush(ad: Ad): Result<Ad> =
        runCatching { api.sendAdPush(ad.id) }.friendly()
            .onSuccess {
                replaceAd(it)
                // A pushCount of 0 gets its own message instead of "sent to 0 client(s)".
                message = if (it.pushCount == 0) "Aucun client à prévenir pour l'instant"
                else "Notification envoyée à ${it.pushCount} client(s)"
            }

    suspend fun deleteAd(ad: Ad): Result<Unit> =
        runCatching { api.deleteAd(ad.id) }.friendly()
            .onSuccess {
                val current = (ads as? Loadable.Ready)?.data ?: emptyList()
                ads = Loadable.Ready(current.filter { it.id != ad.id })
                message = "Campagne supprimée"
            }

    fun loadAdPrices() {
        viewModelScope.launch {
            // Loaded prices stay on screen during a reload, and a failed reload keeps them rather
            // than showing an error.
            if (adPrices !is Loadable.Ready) adPrices = Loadable.Loading
            runCatching { api.adPrices() }
                .onSuccess { adPrices = Loadable.Ready(it) }
                .onFailure { e -> if (adPrices !is Loadable.Ready) adPrices = Loadable.Failed(e.userMessage()) }
        }
    }

    suspend fun saveAdPrices(prices: AdPrices): Result<AdPrices> =
        runCatching { api.saveAdPrices(prices) }.friendly()
            .onSuccess {
                adPrices = Loadable.Ready(it)
                message = "Tarifs enregistrés"
            }

    fun loadPromos(pull: Boolean = false) {
        viewModelScope.launch {
            // A pull always resets to Loading, so a failed pull shows Failed instead of keeping
            // the old list; otherwise loaded promos stay visible while refreshing.
            if (promos !is Loadable.Ready || pull) promos = Loadable.Loading
            runCatching { api.promos() }
                .onSuccess { promos = Loadable.Ready(it) }
                .onFailure { e -> if (promos !is Loadable.Ready) promos = Loadable.Failed(e.userMessage()) }
        }
    }

    /**
     * Null both when promos are not loaded yet and when no promo has this id.
     */
    fun promoById(id: Long): Promo? = (promos as? Loadable.Ready)?.data?.firstOrNull { it.id == id }

}
