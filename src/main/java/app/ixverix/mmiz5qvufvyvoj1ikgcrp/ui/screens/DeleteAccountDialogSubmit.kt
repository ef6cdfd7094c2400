package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Runs the delete with the typed password, shows the failure message if any,
 * and clears the busy flag afterwards.
 */
internal suspend fun deleteAccountDialogSubmit(onDelete: suspend (String) -> Result<Unit>, password: MutableState<String>, error: MutableState<String?>, busy: MutableState<Boolean>) {
    onDelete(password.value).onFailure {
        error.value = it.message
    }
    // Cleared on success and failure alike; onFailure handles the Result inline and never throws.
    busy.value = false
}
