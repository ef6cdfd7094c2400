/*
 * Provides password-entry UI: a masked text field with a show/hide toggle, a clickable banner for
 * accounts on a provisional password, an error message box, and a bottom sheet that changes the
 * password. The sheet holds the three field values and derives their validation errors on every
 * recomposition. Its submit action validates, then runs the caller's suspend onSubmit in a
 * coroutine. Success triggers haptic feedback and onChanged, while a failure message is shown
 * through FormError. PasswordField is reused for each of the sheet's three inputs.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

import kotlinx.coroutines.launch

/**
 * Shared mismatch message, used by the sheet's confirmation check.
 */
const val PASSWORD_MISMATCH = "Les mots de passe ne correspondent pas"

/**
 * Champ de mot de passe avec bascule visible/masqué.
 */
@Composable
fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    error: String? = null,
    hint: String? = null,
    imeAction: ImeAction = ImeAction.Next,
    onDone: () -> Unit = {},
) {
    // Text starts masked; rememberSaveable keeps the chosen visibility across configuration
    // changes.
    var visible by rememberSaveable { mutableStateOf(false) }
    // The caller owns the text: the field only shows value and reports edits upward.
    OutlinedTextField(
        value = value,
        // Saisie limitée à 100 caractères.
        onValueChange = { onValueChange(it.take(100)) },
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        leadingIcon = { Icon(Icons.Rounded.Lock, contentDescription = null) },
        trailingIcon = {
            IconButton(onClick = { visible = !visible }) {
                // The icon and its accessibility label describe the action a tap will perform, not
                // the current state.
                Icon(
                    if (visible) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                    contentDescription =
                        if (visible) "Masquer le mot de passe" else "Afficher le mot de passe",
                )
            }
        },
        supportingText = (error ?: hint)?.let { text -> { Text(text) } },
        isError = error != null,
        visualTransformation =
            if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = sombaFieldColors(),
    )
}

/**
 * Bandeau signalant que le compte utilise encore un mot de passe provisoire.
 */
@Composable
fun TempPasswordBanner(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Surface with onClick makes the whole banner a single tap target.
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Somba.yellow,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(Icons.Rounded.WarningAmber, contentDescription = null)
            // weight(1f) lets the text column take the leftover width, pushing "Changer" to the
            // row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text("Mot de passe provisoire", fontWeight = FontWeight.SemiBold)
                Text(
                    "Choisissez le vôtre pour protéger votre compte.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text("Changer", fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Message d'erreur de formulaire, sur un fond légèrement teinté de la couleur d'erreur.
 */
@Composable
fun FormError(message: String) {
    // The modifiers clip before painting the background, so the 8%-alpha error tint gets rounded
    // corners, and padding is applied inside the tint.
    Text(
        message,
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.error.copy(alpha = 0.08f))
                .padding(12.dp),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Feuille de changement de mot de passe : mot de passe actuel (ou provisoire),
 * nouveau mot de passe, confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChangePasswordSheet(
    /** True quand on change un mot de passe provisoire. */
    provisional: Boolean,
    /** Soumet le changement (mot de passe actuel, nouveau mot de passe). */
    onSubmit: suspend (String, String) -> Result<*>,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
) {
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val current = rememberSaveable { mutableStateOf("") }
    val newPassword = rememberSaveable { mutableStateOf("") }
    val confirm = rememberSaveable { mutableStateOf("") }
    val showErrors = rememberSaveable { mutableStateOf(false) }
    // Unlike the field values, busy and serverError use plain remember, so they reset if the sheet
    // is recreated after a configuration change.
    val busy = remember { mutableStateOf(false) }
    val serverError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val haptics = LocalHapticFeedback.current

    // These errors are recomputed from the current values on each recomposition. The submit
    // lambda, created in the same pass, therefore sees up-to-date results.
    val currentError = if (current.value.isEmpty()) "Indiquez le mot de passe actuel" else null
    // For example, "abcde" (5 characters) gives an error, while "abcdef" passes.
    val newError = if (newPassword.value.length < 6) "Au moins 6 caractères" else null
    val confirmError =
        if (confirm.value != newPassword.value) PASSWORD_MISMATCH else null

    // Setting showErrors first makes every field reveal its error even when validation then stops
    // the submit. Clearing serverError removes any stale server message.
    val submit: () -> Unit = submit@{
        showErrors.value = true
        serverError.value = null
        if (currentError != null || newError != null || confirmError != null) return@submit
        // Guards against a second launch while a request is still running, for example from the
        // keyboard Done action.
        if (busy.value) return@submit
        // Clearing focus dismisses the keyboard before the request starts.
        focus.clearFocus()
        busy.value = true
        // The scope comes from rememberCoroutineScope, so the request is tied to this composable's
        // lifetime in the composition.
        scope.launch {
            val result = onSubmit(current.value, newPassword.value)
            // On success the caller is notified through onChanged after a long-press haptic.
            if (result.isSuccess) {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                onChanged()
            }
            // Échec : le message du serveur s'affiche sous le formulaire.
            result.exceptionOrNull()?.let { serverError.value = it.message }
            busy.value = false
        }
    }

    // Swiping the sheet away or tapping the scrim calls onDismiss.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = Somba.canvas) {
        // Scrolling plus imePadding keeps the lower fields and the button reachable above the
        // keyboard.
        Column(
            modifier =
                Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                "Changer le mot de passe",
                style = MaterialTheme.typography.headlineSmall,
                color = Somba.green,
            )
            // The explanatory text depends on provisional.
            Text(
                if (provisional) {
                    "Entrez le mot de passe provisoire reçu de Atelier Horizon, puis choisissez le vôtre."
                } else {
                    "Entrez votre mot de passe actuel, puis le nouveau deux fois."
                },
                style = MaterialTheme.typography.bodyMedium,
                color = Somba.muted,
            )
            Spacer(Modifier.size(4.dp))
            // Validation errors are hidden until the first submit attempt sets showErrors.
            PasswordField(
                value = current.value,
                onValueChange = { current.value = it },
                label = if (provisional) "Mot de passe provisoire" else "Mot de passe actuel",
                error = if (showErrors.value) currentError else null,
            )
            // Before the first submit, the hint fills the supporting-text slot; after that, the
            // length error replaces it if present.
            PasswordField(
                value = newPassword.value,
                onValueChange = { newPassword.value = it },
                label = "Nouveau mot de passe",
                error = if (showErrors.value) newError else null,
                hint = "6 caractères minimum",
            )
            PasswordField(
                value = confirm.value,
                onValueChange = { confirm.value = it },
                label = "Confirmer le nouveau mot de passe",
                error = confirmError.takeIf {
                    // && binds tighter than ||, so the mismatch is shown after a submit attempt,
                    // or once the confirmation is non-empty and at least as long as the new
                    // password. With a new password of "abcdef", typing "abc" shows nothing, but
                    // "abcdeg" shows the mismatch.
                    showErrors.value || confirm.value.length >= newPassword.value.length && confirm.value.isNotEmpty()
                },
                imeAction = ImeAction.Done,
                onDone = submit,
            )
            // The server message appears below the fields, just above the button.
            serverError.value?.let { FormError(it) }
            // While busy, the button is disabled and its label changes. The last positional
            // argument passes either a small spinner composable or null.
            YellowButton(
                text = if (busy.value) "Patientez…" else "Enregistrer le mot de passe",
                onClick = submit,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                if (busy.value) {
                    { CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp) }
                } else {
                    null
                },
            )
        }
    }
}
