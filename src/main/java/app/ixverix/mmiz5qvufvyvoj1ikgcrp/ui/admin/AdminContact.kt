/*
 * Provides the admin editor for the shop's contact details: phone, WhatsApp, email, social links,
 * service hours and delivery hours. AdminContactScreen asks the AdminViewModel to load the current
 * ContactInfo, then picks a view from vm.contact: the form when ready, a retry banner on failure,
 * or an empty scaffold otherwise. ContactForm keeps one text state per field, trims every value
 * into a new ContactInfo on save and hands it to vm.saveContact in a coroutine. Field is the
 * shared single-line input that caps each value's length.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ContactInfo
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ErrorText
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.InfoBanner
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.sombaFieldColors
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

import kotlinx.coroutines.launch

/**
 * Éditeur du bloc « Contact et réseaux » : téléphone, WhatsApp, e-mail,
 * réseaux sociaux, horaires. Les valeurs s'affichent dans la page Contact.
 */
@Composable
fun AdminContactScreen(vm: AdminViewModel, onBack: () -> Unit) {
    // Keyed on Unit, so the load runs once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadContact() }
    // Any state other than Ready or Failed falls to the last branch, which shows only the title
    // bar with both flags false.
    when (val s = vm.contact) {
        is Loadable.Ready -> ContactForm(vm, s.data, onBack)
        is Loadable.Failed -> EditorScaffold("Contact et réseaux", onBack, "Enregistrer", false, false, {}) {
            MissingBanner("Impossible de charger les contacts : ${s.message}")
            // Retrying re-runs the same load that the LaunchedEffect started.
            TextButton(onClick = vm::loadContact) { Text("Réessayer") }
        }
        else -> EditorScaffold("Contact et réseaux", onBack, "Enregistrer", false, false, {}) {}
    }
}

@Composable
private fun ContactForm(vm: AdminViewModel, initial: ContactInfo, onBack: () -> Unit) {
    // rememberSaveable seeds each field from initial only the first time, so a later reload does
    // not overwrite edits, and the text survives configuration changes.
    var phone by rememberSaveable { mutableStateOf(initial.phone) }
    var whatsapp by rememberSaveable { mutableStateOf(initial.whatsapp) }
    var email by rememberSaveable { mutableStateOf(initial.email) }
    var facebook by rememberSaveable { mutableStateOf(initial.facebook) }
    var tiktok by rememberSaveable { mutableStateOf(initial.tiktok) }
    var instagram by rememberSaveable { mutableStateOf(initial.instagram) }
    var website by rememberSaveable { mutableStateOf(initial.website) }
    var serviceHours by rememberSaveable { mutableStateOf(initial.serviceHours) }
    var deliveryHours by rememberSaveable { mutableStateOf(initial.deliveryHours) }
    // saving and error use plain remember, so they are not restored after the activity is
    // recreated.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // The form passes saving and true, so the save action reflects the in-flight flag.
    EditorScaffold("Contact et réseaux", onBack, "Enregistrer", saving, true, {
        // saving is set before the coroutine starts, and error is cleared so a previous failure
        // message does not linger during a new attempt.
        saving = true
        error = null
        // Trimming turns a whitespace-only entry into an empty string, which the banner says hides
        // that button. For example, "  0810000000 " is saved as "0810000000".
        val info = ContactInfo(
            phone = phone.trim(),
            whatsapp = whatsapp.trim(),
            email = email.trim(),
            facebook = facebook.trim(),
            tiktok = tiktok.trim(),
            instagram = instagram.trim(),
            website = website.trim(),
            serviceHours = serviceHours.trim(),
            deliveryHours = deliveryHours.trim(),
        )
        // The coroutine is tied to this composable's scope, so leaving the screen cancels a save
        // in progress.
        scope.launch {
            val result = vm.saveContact(info)
            // On success the editor closes. On failure the exception's message, which may be null,
            // becomes the error.
            if (result.isSuccess) onBack() else error = result.exceptionOrNull()?.message
            // Reset on both outcomes so the save action stays usable after a failure.
            saving = false
        }
    }) {
        InfoBanner(
            "Ces informations s'affichent dans la page « Contact et réseaux » des clients. " +
                "Un champ vide = le bouton n'apparaît pas."
        )
        // Placed above the sections so a save failure shows near the top of the form.
        ErrorText(error)

        EditorSectionLabel("Service client")
        EditorCard {
            Field(phone, { phone = it }, "Numéro (appels)", "081 00 00 000", KeyboardType.Phone)
            Field(whatsapp, { whatsapp = it }, "Lien WhatsApp ou numéro", "https://wa.me/243810000000", KeyboardType.Uri)
            Field(serviceHours, { serviceHours = it }, "Horaires du service client", "7 jours sur 7, de 9h à 20h")
        }

        EditorSectionLabel("Email")
        EditorCard {
            Field(email, { email = it }, "Adresse email", "contact@boutique.example", KeyboardType.Email)
        }

        EditorSectionLabel("Réseaux sociaux")
        EditorCard {
            Field(facebook, { facebook = it }, "Lien Facebook", "https://facebook.com/…", KeyboardType.Uri)
            Field(tiktok, { tiktok = it }, "Lien TikTok", "https://tiktok.com/@…", KeyboardType.Uri)
            Field(instagram, { instagram = it }, "Lien Instagram", "https://instagram.com/…", KeyboardType.Uri)
            Field(website, { website = it }, "Site web", "https://…", KeyboardType.Uri)
            Text(
                "Astuce : ouvrez votre page dans Facebook ou TikTok, touchez « Partager » puis " +
                    "« Copier le lien », et collez-le ici.",
                style = MaterialTheme.typography.bodySmall,
                color = Somba.muted,
            )
        }

        EditorSectionLabel("Livraison")
        EditorCard {
            // No keyboard type is given, so this field uses the default KeyboardType.Text.
            Field(
                deliveryHours, { deliveryHours = it },
                "Horaires de livraison", "De 7h à 21h",
            )
            Text(
                "Ce texte est seulement affiché. Les vraies heures de livraison des commandes " +
                    "se règlent dans Réglages.",
                style = MaterialTheme.typography.bodySmall,
                color = Somba.muted,
            )
        }
    }
}

@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    placeholder: String,
    keyboard: KeyboardType = KeyboardType.Text,
) {
    // The field is single-line and fills the width. Only the keyboard type varies between callers.
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.take(300)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        singleLine = true,
        colors = sombaFieldColors(),
    )
}
