/*
 * Resets the given user's password and stores the value returned on success in newPasswordState,
 * or the failure message in errorState, and then clears busyState.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState

internal suspend fun resetPasswordAction(
    vm: AdminViewModel,
    userId: Long,
    newPasswordState: MutableState<String?>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    vm.resetPassword(userId).fold(
        onSuccess = { setNewPassword(newPasswordState, it) },
        onFailure = { e -> setResetError(errorState, e.message) },
    )
    // Runs after either outcome, so busyState is false whether the reset succeeded or failed.
    setResetBusy(busyState, false)
}

private fun setNewPassword(state: MutableState<String?>, v: String?) { state.value = v }
private fun setResetError(state: MutableState<String?>, v: String?) { state.value = v }
private fun setResetBusy(state: MutableState<Boolean>, v: Boolean) { state.value = v }
