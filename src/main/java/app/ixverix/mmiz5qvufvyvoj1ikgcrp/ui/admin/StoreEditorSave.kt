/*
 * Gathers the store editor's Compose states into a StoreInput and saves it through the admin view
 * model. Success calls onBack, failure puts the error message into errorState, and the saving flag
 * drops after either outcome.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.GeoPoint
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreInput

internal suspend fun saveStoreEditor(
    vm: AdminViewModel,
    id: String?,
    minutesInt: Int?,
    nameState: MutableState<String>, taglineState: MutableState<String>,
    communeState: MutableState<String>, logoUrlState: MutableState<String>,
    activeState: MutableState<Boolean>, addressState: MutableState<String>,
    cityIdState: MutableState<String>, storePinState: MutableState<GeoPoint?>,
    kindState: MutableState<String>, openTimeState: MutableState<String>,
    closeTimeState: MutableState<String>, loyaltyModeState: MutableState<String>,
    onBack: () -> Unit,
    errorState: MutableState<String?>, savingState: MutableState<Boolean>,
) {
    // Read once so that lat and lng come from the same pin; with no pin both are null.
    val point = storePinState.value
    // Name, tagline, address and hours are trimmed; a null minutesInt becomes 45 delivery minutes.
    val input = StoreInput(
        name = nameState.value.trim(),
        tagline = taglineState.value.trim(),
        commune = communeState.value,
        deliveryMinutes = minutesInt ?: 45,
        logoUrl = logoUrlState.value,
        active = activeState.value,
        address = addressState.value.trim(),
        cityId = cityIdState.value,
        lat = point?.lat,
        lng = point?.lng,
        kind = kindState.value,
        openTime = openTimeState.value.trim(),
        closeTime = closeTimeState.value.trim(),
        loyaltyMode = loyaltyModeState.value,
    )
    val result = vm.saveStore(id, input)
    result.onSuccess { onBack() }
    result.onFailure { errorState.value = it.message }
    // Reached only after saveStore returns, so the flag covers the whole request.
    savingState.value = false
}
