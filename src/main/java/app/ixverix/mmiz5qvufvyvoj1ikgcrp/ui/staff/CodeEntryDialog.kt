/*
 * Shows a modal dialog for typing a numeric code and passes it to a suspending callback. The
 * dialog closes only when the returned Result succeeds. Each edit keeps digits only, capped at
 * maxDigits. The submit coroutine sets a sending flag that disables the field, both buttons, the
 * path links and outside dismissal until the call returns. On failure the field is cleared and the
 * failure message stays visible until the next edit, submit or path switch. When both altLink and
 * onSubmitAlt are given, the inline links toggle an alt flag that picks the callback and the
 * confirm label.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.sombaFieldColors
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

import kotlinx.coroutines.launch

/** Shared numeric code entry popup. The action only closes the popup on
 *  success; a failure keeps it open and surfaces the error so the user can
 *  retry.
 *
 *  When [altLink]/[onSubmitAlt] are provided, a tappable link reveals an
 *  inline notice; once revealed the confirm action switches to the
 *  alternative path. */
@Composable
fun CodeEntryDialog(
    title: String,
    message: String,
    confirmLabel: String,
    maxDigits: Int,
    prefix: String? = null,
    hint: String? = null,
    onSubmit: suspend (String) -> Result<Any?>,
    onDismiss: () -> Unit,
    // Optional alternative path, revealed inline on tap.
    altLink: String? = null,
    altNotice: String? = "",
    altConfirmLabel: String = confirmLabel,
    onSubmitAlt: (suspend (String) -> Result<Any?>)? = null,
) {
    // Holds only digits, at most maxDigits long, because onValueChange filters every edit; while
    // it is empty, submission is blocked.
    var value by remember { mutableStateOf("") }
    // True from the moment submit starts until its coroutine finishes, on success or failure; it
    // guards against a second submission and locks the UI.
    var sending by remember { mutableStateOf(false) }
    // Null means no error is shown; it is cleared on every edit, every new submission and every
    // switch between paths.
    var error by remember { mutableStateOf<String?>(null) }
    // Can only become true through the altLink text, which is composed only when both altLink and
    // onSubmitAlt are non-null.
    var alt by remember { mutableStateOf(false) }
    // The scope is tied to this dialog's composition, so a pending submission is cancelled if the
    // dialog leaves composition.
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val requester = remember { FocusRequester() }
    // Runs once on first composition (key Unit); any exception from requestFocus, such as the
    // requester not yet being attached, is swallowed so opening the dialog cannot crash.
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }

    // Shared by the confirm button and the keyboard Done action; the guard is repeated here
    // because Done is not bound by the button's enabled state.
    val submit: () -> Unit = submit@{
        if (value.isEmpty() || sending) return@submit
        sending = true
        error = null
        scope.launch {
            // The alternative callback is used only when alt is set and onSubmitAlt exists; alt
            // true with a null onSubmitAlt falls back to onSubmit.
            val result = if (alt && onSubmitAlt != null) onSubmitAlt(value) else onSubmit(value)
            result
                .onSuccess {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    // Closing happens only here, inside onSuccess, so any failure leaves the
                    // dialog open for a retry.
                    onDismiss()
                }
                .onFailure {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    // Falls back to a fixed message when the throwable carries none.
                    error = it.message ?: "Une erreur est survenue"
                    // Setting value directly does not go through onValueChange, so the error just
                    // set stays visible; the empty value also disables confirm until new digits
                    // are typed.
                    value = ""
                }
            // Reached after either branch, so the UI unlocks after a failure and the user can
            // retry.
            sending = false
        }
    }

    // Back presses and outside taps are ignored while a request is in flight.
    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        confirmButton = {
            TextButton(onClick = submit, enabled = value.isNotEmpty() && !sending) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (sending) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Somba.green, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                    }
                    // The label follows alt, so it always names the path that submit will take.
                    Text(if (alt) altConfirmLabel else confirmLabel, color = Somba.green, fontWeight = FontWeight.Bold)
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !sending, content = ComposableSingletonsCodeEntryDialog.cancelButton) },
        title = { Text(title, color = Somba.ink) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(message, color = Somba.muted, style = MaterialTheme.typography.bodyMedium)
                OutlinedTextField(
                    value = value,
                    onValueChange = { input ->
                        value = input.filter { it.isDigit() }.take(maxDigits)
                        error = null
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(requester),
                    enabled = !sending,
                    textStyle = TextStyle(
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 6.sp,
                        textAlign = TextAlign.Center,
                        color = Somba.ink,
                    ),
                    prefix = prefix?.let {
                        {
                            Text(
                                it,
                                fontSize = 26.sp,
                                fontWeight = FontWeight.Black,
                                color = Somba.green,
                            )
                        }
                    },
                    placeholder = hint?.let {
                        {
                            Text(
                                it,
                                modifier = Modifier.fillMaxWidth(),
                                fontSize = 26.sp,
                                color = Somba.muted.copy(alpha = 0.4f),
                                textAlign = TextAlign.Center,
                                letterSpacing = 6.sp,
                            )
                        }
                    },
                    isError = error != null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { submit() }),
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                    colors = sombaFieldColors(),
                )
                // Shown under the field only while an error is set; the field's isError flag
                // follows the same state.
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                }
                // Both values are needed: altLink alone, or onSubmitAlt alone, shows no link and
                // leaves alt unreachable.
                if (altLink != null && onSubmitAlt != null) {
                    // Once the alternative path is active, its notice and a link back replace the
                    // original link.
                    if (alt) {
                        Text(
                            "📷✕  " + altNotice,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(Somba.yellowSoft)
                                .padding(12.dp),
                            color = Somba.onYellow,
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Tapping this turns alt back off and clears the error, returning submit
                        // and the label to the main path; the tap is disabled while sending.
                        Text(
                            "Annuler : le livreur va prendre la photo",
                            modifier = Modifier
                                .clickable(enabled = !sending) { alt = false; error = null }
                                .padding(vertical = 4.dp),
                            color = Somba.muted,
                            textDecoration = TextDecoration.Underline,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    } else {
                        // Tapping this switches submit to onSubmitAlt and clears any error; the
                        // tap is disabled while sending, so the path cannot change during a
                        // request.
                        Text(
                            altLink,
                            modifier = Modifier
                                .clickable(enabled = !sending) {
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    alt = true
                                    error = null
                                }
                                .padding(vertical = 4.dp),
                            color = Somba.green,
                            fontWeight = FontWeight.Bold,
                            textDecoration = TextDecoration.Underline,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        },
        shape = RoundedCornerShape(28.dp),
        containerColor = Color.White,
    )
}
