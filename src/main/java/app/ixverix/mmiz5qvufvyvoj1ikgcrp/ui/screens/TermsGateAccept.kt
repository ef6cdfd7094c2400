package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel

/** Accepts the terms; gives haptic feedback on success and shows the error message on failure. */
internal suspend fun termsGateAccept(vm: AppViewModel, haptics: HapticFeedback, error: MutableState<String?>, busy: MutableState<Boolean>) {
    vm.acceptTerms().onSuccess {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        }.onFailure {
            error.value = it.message
        }
    // Reached after either outcome, because onSuccess and onFailure run inline and return the
    // Result instead of rethrowing the failure.
    busy.value = false
}
