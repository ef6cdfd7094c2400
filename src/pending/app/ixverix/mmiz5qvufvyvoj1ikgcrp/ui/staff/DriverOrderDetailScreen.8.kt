/*
 * Lets a driver enter a customer's 4-digit delivery code and submit it. DeliveryCodeEntryContent
 * shares codeState and errorState with deliveryCodeDecoration, so the typed digits and any error
 * message stay in step between the field and its drawn boxes. Both the keyboard Done action and
 * the button call the caller's onCodeSubmit. onDeliveryCodeSubmit raises the submitting flag,
 * awaits the suspend call, then shows either haptic success or the returned error. The caller owns
 * isSubmitting and feeds it back in, which disables the field and the button during a submission.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Submits a complete 4-digit code once; ignored while a submission is running.
private fun onDeliveryCodeSubmit(
    onSubmitCode: suspend (String) -> String?,
    code: String,
    isSubmitting: Boolean,
    onIsSubmittingChange: (Boolean) -> Unit,
    onErrorChange: (String?) -> Unit,
    keyboardController: SoftwareKeyboardController?,
    haptics: HapticFeedback,
    scope: CoroutineScope
) {
    // Returns early for a partial code such as "123" or when the caller already reports a
    // submission, matching the button's enabled condition.
    if (code.length != 4 || isSubmitting) return
    // The flag is raised and any old error cleared before launching, so the field and button are
    // disabled and stale text is gone while the request runs.
    onIsSubmittingChange(true)
    onErrorChange(null)
    // The safe call means no keyboard controller is simply skipped.
    keyboardController?.hide()

    // onSubmitCode is suspend, so it runs in the caller's scope; a null result means success, and
    // any non-null string is the message to display.
    scope.launch {
        val error = onSubmitCode(code)
        if (error == null) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        } else {
            onErrorChange(error)
        }
        // Reached after both the success and error branches, so the field and button become usable
        // again either way.
        onIsSubmittingChange(false)
    }
}

/**
 * Stateless apart from the passed MutableStates; the caller decides attemptsLeft and what
 * onCodeSubmit does.
 */
@Composable
private fun DeliveryCodeEntryContent(
    order: Order,
    codeState: MutableState<String>,
    errorState: MutableState<String?>,
    attemptsLeft: Int,
    isSubmitting: Boolean,
    onCodeSubmit: () -> Unit,
    keyboardController: SoftwareKeyboardController?,
    codeFocusRequester: FocusRequester
) {
    // Delegating to the shared states means writes here are seen by the decoration. Input is
    // reduced to digits and cut to four, so pasting "12a345" stores "1234", and any edit clears
    // the error.
    var code by codeState
    var errorMessage by errorState

    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Code du client", color = Somba.ink, style = MaterialTheme.typography.titleMedium)

        // A cash order gets a second sentence asking to collect the formatted total first; other
        // orders show only the first sentence.
        val instruction = buildString {
            append("Demandez à ${order.customerName} son code à 4 chiffres, une fois les courses vérifiées.")
            if (order.isCash) append(" Encaissez ${fc(order.total)} avant de valider.")
        }
        Text(instruction, color = Somba.muted, style = MaterialTheme.typography.bodyMedium)

        // The typed text is invisible; the decoration draws the code itself.
        BasicTextField(
            value = code,
            onValueChange = { input ->
                code = input.filter { it.isDigit() }.take(4)
                errorMessage = null
            },
            modifier = Modifier.fillMaxWidth().focusRequester(codeFocusRequester),
            enabled = !isSubmitting,
            textStyle = TextStyle(color = Color.Transparent),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(onDone = { onCodeSubmit() }),
            singleLine = true,
            decorationBox = { innerTextField ->
                deliveryCodeDecoration(keyboardController, codeState, errorState, codeFocusRequester, innerTextField)
            }
        )

        // Priority order: a fresh error from the last submit wins, then the order's count of
        // failed attempts, else the general three-try rule.
        when {
            errorMessage != null -> Text(
                errorMessage!!,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium
            )
            // attemptsLeft is shown as given; it is not derived here from codeAttempts.
            order.codeAttempts > 0 -> Text(
                "Code incorrect ${order.codeAttempts} fois · il reste $attemptsLeft essai(s)",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelLarge
            )
            else -> Text(
                "3 essais maximum, ensuite la livraison est bloquée.",
                color = Somba.muted,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Enabled only for exactly four digits and no running submission, the same test
        // onDeliveryCodeSubmit applies.
        Button(
            onClick = onCodeSubmit,
            modifier = Modifier.fillMaxWidth().height(60.dp),
            enabled = code.length == 4 && !isSubmitting,
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Somba.green, contentColor = Color.White)
        ) {
            // While submitting, a small white spinner and a 10dp gap appear before the unchanged
            // label.
            if (isSubmitting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(10.dp))
            }
            Text("Valider la livraison", style = MaterialTheme.typography.titleMedium)
        }
    }
}
