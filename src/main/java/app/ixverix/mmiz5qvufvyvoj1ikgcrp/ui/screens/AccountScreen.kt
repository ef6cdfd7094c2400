/*
 * Builds the account tab. With no user in the view model it shows a sign-in or sign-up form; with
 * a user it shows the profile header, the account links, and the sign-out and delete actions. The
 * help and legal links appear in both cases. buildE164 turns the chosen dial code and the typed
 * digits into the number the form validates, and returns null for input that must be rejected.
 * AuthForm recomputes every field error on each recomposition but only displays them once
 * showErrors is set, and it hands the validity flag and its state holders to AuthFormSubmitAction.
 * The password sheet and the delete dialog are each driven by a local flag.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CardMembership
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Gavel
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.CountryCode
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.prettyPhone
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ChangePasswordSheet
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.FormError
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.PASSWORD_MISMATCH
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.PasswordField
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.TempPasswordBanner
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.YellowButton
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.isCongoPhone
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.sombaFieldColors
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Numéro complet envoyé au serveur pour l'indicatif choisi ; null quand il n'y a
 * pas de chiffres, ou qu'un numéro de RDC n'a pas la bonne longueur.
 */
internal fun buildE164(country: CountryCode, phone: String): String? {
    val number = country.fullNumber(phone)
    // Any result that contains no digit at all is rejected before the country-specific check.
    if (number.none { it.isDigit() }) return null
    // Only Congo numbers get the length check from isCongoPhone; for every other dial code, any
    // result with at least one digit is returned unchanged.
    return if (country.isCongo && !isCongoPhone(number)) null else number
}

/** Onglet Compte : connexion ou inscription, puis le profil et ses liens. */
@Composable
fun AccountScreen(
    vm: AppViewModel,
    onOpenLoyalty: () -> Unit,
    onOpenContact: () -> Unit,
    onOpenSupport: () -> Unit,
    onOpenLegal: (String) -> Unit,
    onSwitchSpace: () -> Unit,
) {
    // Read once per composition. A null user selects the form branch, hides the account rows of
    // the card and hides the bottom buttons, all together.
    val user = vm.user
    // Both flags use plain remember, so they are dropped when the screen leaves composition or the
    // activity is recreated, which closes the sheet or dialog.
    var showPwd by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }

    // statusBarsPadding is applied before padding, so the 16 dp sits inside the status-bar inset,
    // and the whole tab scrolls as one column.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).statusBarsPadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (user == null) {
            AuthForm(vm)
        } else {
            Text(user.name, color = Somba.green, style = MaterialTheme.typography.headlineSmall)
            Text("${roleLabel(user.role)} · ${prettyPhone(user.phone)}", color = Somba.muted, style = MaterialTheme.typography.bodyMedium)
            // The banner is for the account's own session, not while an admin acts as a space.
            if (user.mustChangePassword && vm.actAs == null) TempPasswordBanner(onClick = { showPwd = true })
        }
        // The card is always shown, but its first rows exist only for a signed-in user. Every row
        // except the last is followed by one divider, so the extra admin row brings its own
        // divider and no two dividers touch.
        Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
            if (user != null) {
                LinkRow(Icons.Rounded.CardMembership, "Mes cartes fidélité", onOpenLoyalty)
                HorizontalDivider(color = Somba.line)
                LinkRow(Icons.Rounded.Key, "Changer le mot de passe") { showPwd = true }
                HorizontalDivider(color = Somba.line)
                if (user.isAdmin) {
                    LinkRow(Icons.Rounded.SwapHoriz, "Changer d'espace", onSwitchSpace)
                    HorizontalDivider(color = Somba.line)
                }
            }
            LinkRow(Icons.Rounded.SupportAgent, "Nous joindre", onOpenSupport)
            HorizontalDivider(color = Somba.line)
            LinkRow(Icons.Rounded.Public, "Contact et réseaux", onOpenContact)
            HorizontalDivider(color = Somba.line)
            // The legal rows pass the same key to legalTitle and to onOpenLegal, so the shown
            // title and the opened page come from one constant.
            LinkRow(Icons.Rounded.Gavel, legalTitle(LEGAL_TERMS)) { onOpenLegal(LEGAL_TERMS) }
            HorizontalDivider(color = Somba.line)
            LinkRow(Icons.Rounded.Shield, legalTitle(LEGAL_PRIVACY)) { onOpenLegal(LEGAL_PRIVACY) }
        }
        if (user != null) {
            // Sign-out goes straight to the view model with no confirmation, unlike deletion
            // below.
            OutlinedButton(onClick = { vm.logout() }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsLegalScreens.signOutLabel)
            TextButton(onClick = { showDelete = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Supprimer mon compte", color = Somba.red)
            }
        }
    }

    // The user is required as well as the flag, so signing out with the sheet open removes it.
    // mustChangePassword is passed as provisional, and both dismissal and a successful change
    // close the sheet.
    if (showPwd && user != null) {
        ChangePasswordSheet(
            provisional = user.mustChangePassword,
            onSubmit = { old, new -> vm.changePassword(old, new) },
            onDismiss = { showPwd = false },
            onChanged = { showPwd = false },
        )
    }
    // A deletion closes the dialog, so the next account to sign in on this phone doesn't get it.
    if (showDelete && user != null) {
        // deleteAccount returns a Result, and only onSuccess clears the flag, so after a failure
        // the dialog stays open.
        DeleteAccountDialog(onDelete = { vm.deleteAccount(it).onSuccess { showDelete = false } }, onDismiss = { showDelete = false })
    }
}

/**
 * One tappable row. The whole ListItem is clickable, its icons carry no content description, and
 * the transparent container lets the white card show through.
 */
@Composable
private fun LinkRow(icon: ImageVector, title: String, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(title, color = Somba.ink, fontWeight = FontWeight.SemiBold) },
        leadingContent = { Icon(icon, contentDescription = null, tint = Somba.green) },
        trailingContent = { Icon(Icons.Rounded.ChevronRight, contentDescription = null, tint = Somba.muted) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/** Connexion ou création de compte : indicatif, téléphone, mot de passe (deux fois à l'inscription). */
@Composable
private fun AuthForm(vm: AppViewModel) {
    // Focus manager, haptics and the coroutine scope are captured here only to be handed to the
    // submit action.
    val focus = LocalFocusManager.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Mode, name and phone use rememberSaveable and so survive activity recreation. The password
    // fields, the error flags and the country use plain remember and come back at their initial
    // values.
    val registering = rememberSaveable { mutableStateOf(false) }
    val name = rememberSaveable { mutableStateOf("") }
    val phone = rememberSaveable { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val showErrors = remember { mutableStateOf(false) }
    val serverError = remember { mutableStateOf<String?>(null) }
    // Defaults to the first entry of COUNTRY_CODES, so that list must not be empty, because
    // first() throws on an empty list.
    var country by remember { mutableStateOf(SombaConfig.COUNTRY_CODES.first()) }
    var countryMenu by remember { mutableStateOf(false) }

    // All four errors are recomputed on every recomposition from the current values. The name is
    // required only while registering.
    val nameError = if (registering.value && name.value.isBlank()) "Indiquez votre nom" else null
    val phoneError = if (buildE164(country, phone.value) == null) "Numéro de téléphone invalide" else null
    // Sign-in only needs a non-empty password, while registration also needs six characters. For
    // example, "abc" passes sign-in but gives "Au moins 6 caractères" in registration mode.
    val passwordError = when {
        password.value.isEmpty() -> "Indiquez le mot de passe"
        registering.value && password.value.length < 6 -> "Au moins 6 caractères"
        else -> null
    }
    // The confirmation is compared only while registering. In sign-in mode it is ignored, even if
    // earlier text is still held.
    val confirmError = if (registering.value && confirm.value != password.value) PASSWORD_MISMATCH else null
    val valid = nameError == null && phoneError == null && passwordError == null && confirmError == null
    // Rebuilt on every recomposition, so it always carries the current validity and country. The
    // other arguments are the state holders themselves rather than their values.
    val submit = AuthFormSubmitAction(
        valid, vm, focus, scope, showErrors, serverError, country, phone, registering, name, password, haptics, {}, confirm,
    )

    Text(
        if (registering.value) "Créer un compte" else "Se connecter",
        color = Somba.green,
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        if (registering.value) "Un compte pour commander et suivre vos livraisons." else "Connectez-vous avec votre numéro de téléphone.",
        color = Somba.muted,
        style = MaterialTheme.typography.bodyMedium,
    )
    if (registering.value) {
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it.take(60) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nom complet") },
            isError = showErrors.value && nameError != null,
            supportingText = nameError?.takeIf { showErrors.value }?.let { { Text(it) } },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = sombaFieldColors(),
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box {
            OutlinedButton(onClick = { countryMenu = true }, modifier = Modifier.padding(top = 8.dp)) {
                Text("${country.flag} +${country.dial}", color = Somba.ink)
            }
            // Picking an entry replaces country and closes the menu. The typed phone is kept and
            // revalidated against the new code on the next recomposition.
            DropdownMenu(expanded = countryMenu, onDismissRequest = { countryMenu = false }) {
                SombaConfig.COUNTRY_CODES.forEach { c ->
                    DropdownMenuItem(
                        text = { Text("${c.flag} ${c.country} (+${c.dial})") },
                        onClick = { country = c; countryMenu = false },
                    )
                }
            }
        }
        OutlinedTextField(
            value = phone.value,
            onValueChange = { phone.value = it.take(20) },
            modifier = Modifier.weight(1f),
            label = { Text("Numéro de téléphone") },
            isError = showErrors.value && phoneError != null,
            supportingText = phoneError?.takeIf { showErrors.value }?.let { { Text(it) } },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = sombaFieldColors(),
        )
    }
    PasswordField(
        password.value,
        { password.value = it },
        "Mot de passe",
        error = passwordError?.takeIf { showErrors.value },
        hint = if (registering.value) "6 caractères minimum" else null,
    )
    if (registering.value) {
        PasswordField(
            confirm.value,
            { confirm.value = it },
            "Confirmer le mot de passe",
            error = confirmError?.takeIf { showErrors.value },
        )
    }
    serverError.value?.let { FormError(it) }
    // While vm.authBusy is true, the button is disabled and shows the progress content, so a
    // second submission cannot start.
    YellowButton(
        if (registering.value) "Créer mon compte" else "Se connecter",
        submit,
        Modifier.fillMaxWidth(),
        !vm.authBusy,
        if (vm.authBusy) ComposableSingletonsLegalScreens.buttonProgress else null,
    )
    TextButton(
        onClick = { registering.value = !registering.value; showErrors.value = false; serverError.value = null },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            if (registering.value) "Déjà un compte ? Se connecter" else "Pas encore de compte ? Créer un compte",
            color = Somba.green,
        )
    }
}
