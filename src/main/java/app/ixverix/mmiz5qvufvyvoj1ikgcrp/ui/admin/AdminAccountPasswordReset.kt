/*
 * Resets an admin's password through the view model and publishes the phone and new password as a
 * pair for handover.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAccount

/** Обработчик сброса пароля. */
internal suspend fun resetAdminPasswordAndShow(
    model: AdminViewModel,
    item: AdminAccount,
    handover: MutableState<Pair<String, String>?>,
    error: MutableState<String?>,
) {
    // The request uses only the id, while the phone in the pair comes from the passed item.
    model.resetAdminPassword(item.id)
        .onSuccess { pwd -> handover.value = item.phone to pwd }
        .onFailure { error.value = it.message }
}
