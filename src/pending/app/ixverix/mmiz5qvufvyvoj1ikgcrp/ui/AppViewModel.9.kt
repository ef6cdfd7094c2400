package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.loadResizedJpeg
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import kotlinx.coroutines.launch

// Members used here but declared elsewhere in the class:
//   val user: User?
//   fun setVoucherBalance(balance: Int)
//   fun setLoyaltyCards(cards: List<LoyaltyCard>)
//   fun setLoyaltyLoading(loading: Boolean)
//   fun setLoyaltyError(message: String?)
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = SombaApi

    // ---- Fidélité ----

    fun loadLoyalty() {
        // With no user, the list is cleared without a request, and the loading flag is left
        // untouched.
        if (user == null) {
            setLoyaltyCards(emptyList())
            return
        }
        viewModelScope.launch {
            setLoyaltyLoading(true)
            runCatching { api.loyaltyCards() }
                .onSuccess {
                    setLoyaltyCards(it)
                    setLoyaltyError(null)
                }
                .onFailure { setLoyaltyError(it.userMessage()) }
            // Runs after both success and failure. On failure, the old cards stay and only the
            // error is set.
            setLoyaltyLoading(false)
        }
    }

    /**
     * Enregistre une carte de fidélité et remplace la liste des cartes par celle que rend le
     * serveur.
     */
    suspend fun saveLoyaltyCard(storeId: String, code: String, format: String): Result<Unit> {
        // On failure the cause is swapped for an IllegalStateException whose message is
        // userMessage(), so callers can show it directly.
        return runCatching {
            api.saveLoyaltyCard(storeId, LoyaltyInput(code.trim(), format))
        }.fold(
            onSuccess = { cartes ->
                setLoyaltyCards(cartes)
                Result.success(Unit)
            },
            onFailure = { e ->
                runCatching<Unit> { throw IllegalStateException(e.userMessage()) }
            }
        )
    }

    suspend fun deleteLoyaltyCard(storeId: String): Result<Unit> {
        return runCatching { api.deleteLoyaltyCard(storeId) }.fold(
            onSuccess = {
                setLoyaltyCards(it)
                Result.success(Unit)
            },
            onFailure = { runCatching<Unit> { throw IllegalStateException(it.userMessage()) } }
        )
    }

    fun loadVouchers() {
        val u = user
        // Stores, drivers and signed-out sessions get a balance of 0 without a request.
        if (u == null || u.isStore || u.isDriver) {
            setVoucherBalance(0)
            return
        }
        viewModelScope.launch {
            // On failure the previous balance is kept and no error is shown.
            runCatching { api.vouchers() }.onSuccess { setVoucherBalance(it.balance) }
        }
    }

    /** Réduit puis envoie une photo d'avis ; renvoie la chaîne rendue par le serveur. */
    suspend fun uploadReviewPhoto(context: Context, uri: Uri): Result<String> {
        return runCatching {
            // Both the resize and the upload run in this block, so an IllegalArgumentException or
            // IllegalStateException from either one becomes the generic photo message; any other
            // error goes through userMessage().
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

}
