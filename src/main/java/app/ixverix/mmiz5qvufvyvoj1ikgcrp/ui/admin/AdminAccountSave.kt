/*
 * Saves the admin form. With an id it updates the existing account and goes back. Without an id it
 * creates an account and publishes the returned phone and password. Both paths clear the saving
 * flag once the result is handled, whether it succeeded or failed.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAccountInput

/** Обработчик сохранения формы. */
internal suspend fun saveAdminAccount(
    id: Long?,
    model: AdminViewModel,
    name: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    cityIds: MutableState<List<String>>,
    password: MutableState<String>,
    handover: MutableState<Pair<String, String>?>,
    error: MutableState<String?>,
    onBack: () -> Unit,
    saving: MutableState<Boolean>,
) {
    val cleanName = name.value.trim()
    val cleanPhone = phone.value.trim()
    val cleanEmail = email.value.trim()
    // City ids are passed as they are, without trimming or filtering.
    val cleanCities = cityIds.value
    if (id != null) {
        model.updateAdmin(id, cleanName, cleanPhone, cleanEmail, cleanCities)
            .onSuccess { onBack() }
            .onFailure { error.value = it.message }
        // The return keeps the update path from also running the create call below.
        saving.value = false
        return
    }
    // A password that is blank after trimming is sent as null; for example, "  " trims to "" and
    // becomes null.
    model.createAdmin(
        AdminAccountInput(
            name = cleanName,
            phone = cleanPhone,
            email = cleanEmail,
            cityIds = cleanCities,
            password = password.value.trim().ifEmpty { null },
        ),
    )
        .onSuccess { created -> handover.value = created.admin.phone to created.password }
        .onFailure { error.value = it.message }
    saving.value = false
}
