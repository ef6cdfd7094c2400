package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AvailReply
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AvailRequest
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.NewAvailRequest
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Prefs
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {
    val api = SombaApi
    private val prefs = Prefs(app)

    private val availCurrentState = mutableStateOf<AvailRequest?>(null)
    private fun setAvailCurrent(r: AvailRequest?) { availCurrentState.value = r }
    val availCurrent: AvailRequest? get() = availCurrentState.value

    private val availOpenState = mutableStateOf<AvailRequest?>(null)
    private fun setAvailOpen(r: AvailRequest?) { availOpenState.value = r }
    val availOpen: AvailRequest? get() = availOpenState.value

    /** Rafraîchit la demande ouverte de l'utilisateur. */
    fun refreshAvailCurrent() {
        if (user == null) { setAvailCurrent(null); return }
        viewModelScope.launch {
            // A failure is ignored and keeps the previous current request.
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
        val cur = availOpen ?: return Result.failure(IllegalStateException("Aucune demande"))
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
        return runCatching { api.availRefuse(cur.id, reply.id) }.fold(
            onSuccess = { setAvailOpen(it); Result.success(it) },
            onFailure = { Result.failure(Exception(it.userMessage())) }
        )
    }
}
