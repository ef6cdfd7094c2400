/*
 * Wraps the auth form's submit logic in a callable object whose invoke forwards every captured
 * value to a private submit function. That function reveals field errors, stops on invalid input,
 * builds an E.164 number, then launches registration or login in the given scope and reports the
 * outcome through haptics, serverError and onDone.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.CountryCode
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Submit action for the sign-in / sign-up form. */
class AuthFormSubmitAction(
    private val valid: Boolean,
    private val vm: AppViewModel,
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val showErrors: MutableState<Boolean>,
    private val serverError: MutableState<String?>,
    private val country: CountryCode,
    private val phone: MutableState<String>,
    private val registering: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val password: MutableState<String>,
    private val haptics: HapticFeedback,
    private val onDone: () -> Unit,
    private val confirm: MutableState<String>,
) : () -> Unit {
    /**
     * Implementing () -> Unit lets an instance be passed wherever a plain callback is expected.
     */
    override fun invoke() = authFormSubmit(
        valid, vm, focus, scope, showErrors, serverError, country, phone, registering, name, password, haptics, onDone, confirm,
    )
}

/** Validates the form and signs in or registers, depending on [registering]. */
private fun authFormSubmit(
    valid: Boolean,
    vm: AppViewModel,
    focus: FocusManager,
    scope: CoroutineScope,
    showErrors: MutableState<Boolean>,
    serverError: MutableState<String?>,
    country: CountryCode,
    phone: MutableState<String>,
    registering: MutableState<Boolean>,
    name: MutableState<String>,
    password: MutableState<String>,
    haptics: HapticFeedback,
    onDone: () -> Unit,
    confirm: MutableState<String>,
) {
    // Set before the validity check so an invalid submit still shows field errors.
    showErrors.value = true
    if (!valid) return
    // Clears the message from a previous attempt before a new request.
    serverError.value = null
    focus.clearFocus()
    // If buildE164 returns null, nothing is sent and no server error is shown.
    val e164 = buildE164(country, phone.value)
    if (e164 != null) {
        scope.launch {
            // registering is read when the coroutine runs; the name is trimmed, but the password
            // is passed as typed.
            val result = if (registering.value) {
                vm.register(name.value.trim(), e164, password.value)
            } else {
                vm.login(e164, password.value)
            }
            result.onSuccess {
                haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                onDone()
            }.onFailure { ex ->
                serverError.value = ex.message ?: "Une erreur est survenue."
                haptics.performHapticFeedback(HapticFeedbackType.Reject)
            }
        }
    }
}
