/*
 * Builds a CityInput from the form values and asks the view model to save it, then navigates back
 * on success or shows the failure message.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.CityInput

/**
 * Enregistre la ville puis revient en arrière ; affiche l'erreur en cas d'échec.
 */
internal suspend fun saveCityEdit(
    vm: AdminViewModel,
    id: String?,
    feeInt: Int?,
    minInt: Int?,
    communes: List<String>,
    name: MutableState<String>,
    active: MutableState<Boolean>,
    onBack: () -> Unit,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // The name is trimmed, and a null fee or minimum order is saved as 0; for example, feeInt null
    // gives deliveryFee 0.
    vm.saveCity(
        id,
        CityInput(
            name = name.value.trim(),
            deliveryFee = feeInt ?: 0,
            minOrder = minInt ?: 0,
            communes = communes,
            active = active.value,
        ),
    ).onSuccess { onBack() }.onFailure { error.value = it.message }
    // Reset after either outcome, so the form leaves its saving state even when the save fails.
    saving.value = false
}
