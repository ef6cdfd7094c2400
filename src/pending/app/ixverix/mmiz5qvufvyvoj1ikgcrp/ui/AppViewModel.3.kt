package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Prefs
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.User
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.push.Push
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    val api  = SombaApi
    private val prefs = Prefs(application)

    /** Inscrit ce téléphone auprès du serveur pour les notifications push. */
    private fun registerPush() {
        viewModelScope.launch {
            // With no push token nothing is sent; server failures are swallowed by runCatching.
            val token = Push.token() ?: return@launch
            runCatching {
                api.registerPushToken(
                    token = token,
                    cityId = cityId,
                    commune = commune,
                )
            }
        }
    }

    private fun refreshMe() {
        viewModelScope.launch {
            runCatching { api.me() }
                .onSuccess {
                    setUser(it)
                    prefs.setUser(it)
                    // meChecked is set only after the user is stored in memory and in prefs.
                    setMeChecked(true)
                }
            // Échec : on garde la session locale ; meChecked reste faux.
        }
    }

    // ═════════════════════════════════════════════════════════ auth

    /** Connexion. Retourne l'ok + le message d'erreur à afficher. */
    suspend fun login(phone: String, password: String): kotlin.Result<User> {
        setAuthBusy(true)
        // Only the phone is trimmed; spaces in the password are sent unchanged.
        val res = runCatching { api.login(phone.trim(), password, prefs.getDeviceId()) }
        // runCatching catches every throwable, so the busy flag is cleared on failure as well as
        // on success.
        setAuthBusy(false)
        return res.fold(
            onSuccess = { startSession(it.token, it.user); kotlin.Result.success(it.user) },
            onFailure = { kotlin.Result.failure(Exception(it.userMessage())) },
        )
    }

    suspend fun register(name: String, phone: String, password: String): kotlin.Result<User> {
        setAuthBusy(true)
        val res = runCatching {
            api.register(name.trim(), phone.trim(), password, prefs.getDeviceId(), legal?.version)
        }
        setAuthBusy(false)
        return res.fold(
            onSuccess = { startSession(it.token, it.user); kotlin.Result.success(it.user) },
            onFailure = { loadLegal(); kotlin.Result.failure(Exception(it.userMessage())) },
        )
    }

    /** Change le mot de passe ; recharge la session depuis la réponse. */
    suspend fun changePassword(current: String, next: String): kotlin.Result<User> {
        // Unlike login and register, this leaves the busy flag alone and trims nothing.
        val res = runCatching { api.changePassword(current, next) }
        return res.fold(
            onSuccess = {
                setUser(it)
                prefs.setUser(it)
                kotlin.Result.success(it)
            },
            onFailure = { kotlin.Result.failure(Exception(it.userMessage())) },
        )
    }
}
