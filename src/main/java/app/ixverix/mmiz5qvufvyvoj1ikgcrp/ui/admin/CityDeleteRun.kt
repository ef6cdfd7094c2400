package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.City

/**
 * Supprime la ville puis revient en arrière ; affiche l'erreur en cas d'échec.
 */
internal suspend fun deleteCityRun(
    vm: AdminViewModel,
    existing: City,
    onBack: () -> Unit,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // On failure, error receives the exception message, which may be null.
    vm.deleteCity(existing).onSuccess { onBack() }.onFailure { error.value = it.message }
    // Cleared after either outcome; on success, onBack has already run.
    saving.value = false
}
