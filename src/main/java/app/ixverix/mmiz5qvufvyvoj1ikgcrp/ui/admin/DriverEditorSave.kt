/*
 * Saves the admin driver editor: with an id it updates that driver and calls onBack on success,
 * and without one it creates a driver and puts its name and returned password into createdState
 * instead. Failures write their message to errorState, and savingState is then reset to false.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.DriverInput

// ===========================================================================================
// Driver editor save handler
// ===========================================================================================

internal suspend fun driverEditorSave(
    id: Long?,
    vm: AdminViewModel,
    input: DriverInput,
    createdState: MutableState<Pair<String, String>?>,
    errorState: MutableState<String?>,
    onBack: () -> Unit,
    savingState: MutableState<Boolean>,
) {
    if (id != null) {
        // An update sends no password.
        val payload = input.copy(password = null)
        // A failure whose message is null sets errorState to null, so no text is shown for it.
        vm.updateDriver(id, payload).fold(
            onSuccess = { onBack() },
            onFailure = { e -> errorState.setDriverError(e.message) },
        )
    } else {
        vm.createDriver(input).fold(
            onSuccess = { created ->
                createdState.setDriverCreated(created.driver.name to created.password)
            },
            onFailure = { e -> errorState.setDriverError(e.message) },
        )
    }
    // Reached after either branch, so the flag drops on success and on failure alike.
    savingState.setDriverSaving(false)
}

private fun MutableState<String?>.setDriverError(v: String?) { this.value = v }
private fun MutableState<Pair<String, String>?>.setDriverCreated(v: Pair<String, String>?) { this.value = v }
private fun MutableState<Boolean>.setDriverSaving(v: Boolean) { this.value = v }
