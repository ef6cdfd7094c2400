/*
 * Deletes an admin account through the view model, then returns on success or shows the failure
 * message.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAccount

/** Обработчик удаления. */
internal suspend fun deleteAdminAndBack(
    model: AdminViewModel,
    item: AdminAccount,
    onBack: () -> Unit,
    error: MutableState<String?>,
) {
    // If the exception has no message, the error state becomes null.
    model.deleteAdmin(item)
        .onSuccess { onBack() }
        .onFailure { error.value = it.message }
}
