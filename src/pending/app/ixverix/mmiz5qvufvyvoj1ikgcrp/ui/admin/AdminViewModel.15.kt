package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ApiException
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Promo
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.PromoInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.loadResizedJpeg
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import java.io.IOException
import kotlinx.coroutines.launch

class AdminViewModel : ViewModel() {

    val api = SombaApi

    // ---------------- Codes promo ----------------

    private fun replacePromo(p: Promo) {
        // When promos is not Ready, the list counts as empty, so a success leaves a Ready list
        // holding only this promo.
        val current = (promos as? Loadable.Ready<List<Promo>>)?.data.orEmpty()
        promos = Loadable.Ready(
            if (current.any { it.id == p.id }) current.map { if (it.id == p.id) p else it }
            else listOf(p) + current
        )
    }

    /**
     * A null id creates the promo, and any other id updates that promo.
     */
    suspend fun savePromo(id: Long?, input: PromoInput): Result<Promo> =
        friendly(runCatching { if (id == null) api.createPromo(input) else api.updatePromo(id, input) }).also {
            it.onSuccess { p ->
                replacePromo(p)
                // The "proposed" wording is used only for creations left pending. An update shows
                // "enregistré" even when it is pending.
                message = if (id == null && p.approval == "pending") proposedMessage("Code promo")
                else if (id == null) "Code promo créé" else "Code promo enregistré"
                // Code promo en attente de validation : on recharge le périmètre.
                if (p.approval == "pending") loadScope()
            }
        }

    fun setPromoSuspended(p: Promo, suspended: Boolean) {
        viewModelScope.launch {
            runCatching { api.setPromoSuspended(p.id, suspended) }
                .onSuccess { replacePromo(it); message = if (suspended) "Code promo suspendu" else "Code promo repris" }
                .onFailure { message = it.userMessage() }
        }
    }

    suspend fun deletePromo(p: Promo): Result<Unit> =
        friendly(runCatching { api.deletePromo(p.id) }).onSuccess {
            // A delete made while the list is not Ready leaves an empty Ready list.
            val current = (promos as? Loadable.Ready<List<Promo>>)?.data.orEmpty()
            promos = Loadable.Ready(current.filter { it.id != p.id })
            message = "Code promo supprimé"
        }

    // ---------------- Catalogue d'une boutique ----------------

    suspend fun productsOf(storeId: String): Result<List<Product>> =
        friendly(runCatching { api.adminProducts(storeId) })

    // ---------------- Photos ----------------

    suspend fun uploadPhoto(context: Context, uri: Uri): Result<String> = runCatching {
        val bytes = loadResizedJpeg(context, uri)
        api.uploadImage(bytes)
    }.recoverCatching { err ->
        // ApiException ou IOException : on remonte son message ; sinon message générique.
        throw when (err) {
            is ApiException, is IOException -> Exception(err.userMessage())
            else -> Exception("Impossible d'utiliser cette photo")
        }
    }
}
