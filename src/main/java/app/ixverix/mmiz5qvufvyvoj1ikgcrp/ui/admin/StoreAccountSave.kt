package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreAccountInput

import kotlin.Pair
import kotlin.to

// Crée (ou met à jour) le compte du magasin. En création, l'API renvoie le
// nom du compte et son mot de passe.
internal suspend fun saveStoreAccount(
    id: Long?,
    vm: AdminViewModel,
    input: StoreAccountInput,
    createdState: MutableState<Pair<String, String>?>,
    errorState: MutableState<String?>,
    onBack: () -> Unit,
    savingState: MutableState<Boolean>,
) {
    if (id != null) {
        // En mise à jour, le mot de passe n'est pas envoyé.
        val result = vm.updateStoreAccount(id, input.copy(password = null))
        result.onSuccess { onBack() }
        result.onFailure { errorState.value = it.message }
    } else {
        val result = vm.createStoreAccount(input)
        // Creation does not call onBack, so the screen stays open to show the returned account
        // name and password.
        result.onSuccess { created -> createdState.value = created.account.name to created.password }
        result.onFailure { errorState.value = it.message }
    }
    // Both branches reach this line, so the saving flag clears on success and on failure.
    savingState.value = false
}
