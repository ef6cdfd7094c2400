package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LegalTexts
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Prefs
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.User
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.push.Push
import kotlinx.coroutines.launch

// Part 2 of 9 of the AppViewModel class: legal texts and terms acceptance,
// account deletion, support hours, and the session start and end.
// Members used here, declared in other parts:
//   var user: User?
//   var orders: Loadable<out List<Order>>
//   var hours: SupportSettings?
//   var loyaltyCards: List<LoyaltyCard>
//   fun registerPush()
//   fun clearActAs()
//   fun loadOrders(mode: OrdersLoad)
class AppViewModel(application: Application, private val prefs: Prefs) : AndroidViewModel(application) {
    private val api = SombaApi

    // ── Legal (CGU / Confidentialité) ──
    var legal by mutableStateOf<LegalTexts?>(null)
        private set

    /** Vrai une fois le profil de la session vérifié ; conditionne needsTermsAcceptance. */
    private var meChecked by mutableStateOf(false)

    // ── Legal ────────────────────────────────────────────────────────────────

    fun loadLegal() {
        viewModelScope.launch { runCatching { api.legal() }.onSuccess { legal = it } }
    }

    suspend fun acceptTerms(): Result<User> {
        // Without loaded texts there is no version to accept, so the server is never called.
        val version = legal?.version ?: return Result.failure(Exception("Textes non chargés. Réessayez."))
        // On failure the texts are reloaded, so a retry sends whatever version the server now
        // holds.
        return runCatching { api.acceptTerms(version) }.fold(
            onSuccess = { user = it; prefs.user = it; Result.success(it) },
            onFailure = { loadLegal(); Result.failure(Exception(it.userMessage())) }
        )
    }

    // ── Suppression du compte ────────────────────────────────────────────────

    suspend fun deleteAccount(password: String): Result<Unit> {
        // If deletion fails, return early and leave the session untouched.
        runCatching { api.deleteAccount(password) }.onFailure { return Result.failure(Exception(it.userMessage())) }
        // Retire le token push avant de jeter la session.
        Push.token()?.let { runCatching { api.removePushToken(it) } }
        // On jette la session, puis on efface le nom/téléphone mémorisés
        // (données personnelles).
        clearSession()
        // Remembered name and phone are wiped only on account deletion; an ordinary clearSession
        // keeps them.
        prefs.name = ""
        prefs.phone = ""
        return Result.success(Unit)
    }

    // ── Support hours ────────────────────────────────────────────────────────

    fun refreshHours() {
        viewModelScope.launch {
            runCatching { api.support() }.onSuccess { hours = it }
        }
    }

    // ── Session lifecycle ────────────────────────────────────────────────────

    private fun clearSession() {
        clearActAs()
        api.token = null
        prefs.token = null
        prefs.user = null
        user = null
        meChecked = false
        orders = Loadable.Ready(emptyList())
        loyaltyCards = emptyList()
    }

    private fun startSession(newToken: String, newUser: User) {
        api.token = newToken
        prefs.token = newToken
        prefs.user = newUser
        user = newUser
        meChecked = true
        if (legal == null) loadLegal()
        // Only fills empty fields, so values the user already entered are kept.
        if (prefs.name.isBlank()) prefs.name = newUser.name
        if (prefs.phone.isBlank()) prefs.phone = newUser.phone
        orders = Loadable.Loading
        loadOrders(OrdersLoad.Silent)
        registerPush()
    }

    // ── Derived state ────────────────────────────────────────────────────────

    val needsTermsAcceptance: Boolean
        get() {
            val u = user ?: return false
            val l = legal ?: return false
            // Prompts only after the session profile was checked, and only when the user's
            // accepted version is below the current legal version; with no user or no texts loaded
            // it stays false.
            return meChecked && u.termsVersion < l.version
        }
}
