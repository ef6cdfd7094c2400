package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminLegal
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SupportSettings
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import kotlinx.coroutines.launch

class AdminViewModel : ViewModel() {
    val api = SombaApi

    var legal by mutableStateOf<Loadable<AdminLegal>>(Loadable.Loading)
        private set

    fun loadLegal() {
        viewModelScope.launch {
            // On a refresh, data already shown stays on screen instead of going back to a spinner.
            if (legal !is Loadable.Ready) legal = Loadable.Loading
            // A failed refresh keeps the last loaded text; Failed is shown only when nothing has
            // loaded yet.
            runCatching { api.adminLegal() }
                .onSuccess { legal = Loadable.Ready(it) }
                .onFailure { if (legal !is Loadable.Ready) legal = Loadable.Failed(it.userMessage()) }
        }
    }

    /**
     * publish only changes the confirmation text here; the stored result is always the server's
     * reply, including its version.
     */
    suspend fun saveLegal(terms: String, privacy: String, publish: Boolean): Result<AdminLegal> =
        runCatching { api.updateLegal(terms, privacy, publish) }
            .friendly()
            .onSuccess { data ->
                legal = Loadable.Ready(data)
                message = if (publish) "Version ${data.version} publiée : chacun devra l'accepter"
                else "Corrections enregistrées (version ${data.version})"
            }

    suspend fun saveSupport(settings: SupportSettings): Result<SupportSettings> =
        runCatching { api.updateSupport(settings) }
            .friendly()
            .onSuccess { saved ->
                support = Loadable.Ready(saved)
                message = "Service client enregistré"
            }

    /**
     * Sends the whole current settings with only photoRequired changed, so the other fields go
     * back unchanged.
     */
    suspend fun savePhotoRequired(current: SupportSettings, on: Boolean): Result<SupportSettings> =
        runCatching { api.updateSupport(current.copy(photoRequired = on)) }
            .friendly()
            .onSuccess { saved ->
                support = Loadable.Ready(saved)
                message = if (on) "Photo du sac obligatoire"
                else "Photo du sac facultative : numéro et code suffisent"
            }

    suspend fun saveCashSettings(
        current: SupportSettings, on: Boolean, max: Int,
    ): Result<SupportSettings> =
        runCatching {
            // max is stored as cashLimitCents, so it is taken in cents.
            api.updateSupport(
                current.copy(cashEnabled = on, cashLimitCents = max)
            )
        }
            .friendly()
            .onSuccess { saved ->
                support = Loadable.Ready(saved)
                message = if (on) "Cash à la livraison activé"
                else "Cash à la livraison désactivé"
            }
}
