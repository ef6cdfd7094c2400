/*
 * Shows the privacy policy and terms of use in three Compose surfaces: a read-only screen, a
 * full-screen acceptance dialog that cannot be dismissed, and a password-confirmed account
 * deletion dialog. A kind string picks the title and body, legalStamp builds the version label,
 * and LegalText splits raw text into blocks and bolds the headings. LegalScreen asks the view
 * model to load the texts and shows a spinner while vm.legal is null, while TermsGate draws
 * nothing until both vm.legal and vm.user are set. Both dialogs keep busy, error and password
 * values in remembered MutableState objects and pass them whole to suspend helpers launched in a
 * coroutine scope, so those helpers can write results back and re-enable the buttons.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Gavel
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LegalTexts
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.PasswordField
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.FormError
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.YellowButton
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Kind values compared by legalTitle and legalBody; any string other than LEGAL_PRIVACY falls
 * through to the terms branch.
 */
const val LEGAL_PRIVACY = "privacy"
const val LEGAL_TERMS = "terms"

/**
 * Only an exact match on LEGAL_PRIVACY gives the privacy title, so LEGAL_TERMS and any unknown
 * kind both get the terms title.
 */
fun legalTitle(kind: String) = if (kind == LEGAL_PRIVACY) "Politique de confidentialité" else "Conditions d'utilisation"

/**
 * Uses the same fallback as legalTitle, so an unknown kind still gets a title and a body that
 * match each other.
 */
private fun legalBody(texts: LegalTexts, kind: String) =
    if (kind == LEGAL_PRIVACY) texts.privacy else texts.terms

/**
 * Builds a label from the text version and, when updatedAt is present, a French date made from it
 * as epoch milliseconds; a new SimpleDateFormat is created on each call.
 */
private fun legalStamp(texts: LegalTexts): String {
    val date = texts.updatedAt?.let { SimpleDateFormat("d MMMM yyyy", Locale.FRENCH).format(Date(it)) }
    // With updatedAt null the date part is dropped, so version 2 gives just "Version 2"; with a
    // date the suffix " · mise à jour le " and the formatted day are appended.
    return "Version ${texts.version}" + if (date != null) " · mise à jour le $date" else ""
}

/**
 * Rendu minimal du texte juridique : le premier bloc et les blocs commençant
 * par « 1. Titre » deviennent des titres en gras, le reste s'affiche tel qu'écrit.
 */
@Composable
private fun LegalText(text: String) {
    // Blocks are laid out top to bottom, 10 dp apart and left-aligned.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // The separator is a newline, any whitespace, then a newline, and since \s also matches
        // newlines, "A\nB\n\n  \n1. C" splits into just "A\nB" and "1. C".
        text.split(Regex("\n\\s*\n")).forEachIndexed { i, block ->
            val lines = block.trim().lines()
            // The first line of the trimmed block is the candidate heading.
            val head = lines.firstOrNull().orEmpty()
            // The first block is always a heading; a later block is one only if its first line
            // starts with digits, a dot and whitespace, so "2. Données" matches but "2.Données"
            // and "Article 2" do not.
            if ((i == 0 || Regex("^\\d+\\.\\s").containsMatchIn(head)) && lines.isNotEmpty()) {
                // The document title (block 0) uses titleLarge in ink, and numbered section
                // headings use titleSmall in green.
                Text(head, style = if (i == 0) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleSmall,
                    color = if (i == 0) Somba.ink else Somba.green, fontWeight = FontWeight.Bold)
                // The rest of the block becomes its body and is skipped when blank, so a one-line
                // heading adds no empty Text.
                val body = lines.drop(1).joinToString("\n")
                if (body.isNotBlank()) Text(body, style = MaterialTheme.typography.bodyMedium, color = Somba.ink, lineHeight = 21.sp)
            } else {
                // Non-heading blocks keep their inner line breaks as written.
                Text(block.trim(), style = MaterialTheme.typography.bodyMedium, color = Somba.ink, lineHeight = 21.sp)
            }
        }
    }
}

/** Lecture d'un texte juridique (`kind` : [LEGAL_PRIVACY] ou [LEGAL_TERMS]). */
@Composable
fun LegalScreen(vm: AppViewModel, kind: String, onBack: () -> Unit) {
    // Keyed on Unit, so the load runs once each time the screen enters composition and not on
    // recompositions.
    LaunchedEffect(Unit) { vm.loadLegal() }
    // While this is null the spinner branch below is shown instead of the text.
    val legal = vm.legal

    Scaffold(
        containerColor = Somba.canvas,
        topBar = {
            TopAppBar(
                title = { Text(legalTitle(kind), maxLines = 1) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, null) } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Somba.green,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White)
            )
        },
    ) { padding ->
        if (legal == null) {
            // Centers the spinner in the space left by the top bar.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Somba.green)
            }
            // Leaves the content lambda early, so the code below runs only with a non-null legal,
            // which Kotlin smart-casts.
            return@Scaffold
        }
        Column(
            modifier = Modifier.fillMaxSize().padding(padding)
                .verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A pill-shaped label with the version and update date sits above the text card.
            Text(
                legalStamp(legal), style = MaterialTheme.typography.labelMedium,
                color = Somba.green, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(CircleShape).background(Somba.greenSoft)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
            Card(shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Box(Modifier.padding(18.dp), contentAlignment = Alignment.TopStart) {
                    // The kind passed to the screen picks which body is shown, with the same terms
                    // fallback as the title.
                    LegalText(legalBody(legal, kind))
                }
            }
            // A spacer with no size of its own takes the navigation bar inset as its height, so
            // the end of the scrolled text can scroll clear of that bar.
            Spacer(Modifier.navigationBarsPadding())
        }
    }
}

/**
 * Acceptation des conditions en plein écran, non annulable : à la première
 * connexion, ou quand une nouvelle version des textes a été publiée.
 */
@Composable
fun TermsGate(vm: AppViewModel) {
    // Draws nothing until both the texts and the user are available.
    val legal = vm.legal ?: return
    val user = vm.user ?: return
    // Tab index survives configuration changes; 0 is terms and 1 is privacy, matching the list
    // order below.
    var tab by rememberSaveable { mutableStateOf(0) }
    // Keyed on the text version, so if a new version arrives the box starts unchecked again and
    // must be ticked for that version.
    var accepted by rememberSaveable(legal.version) { mutableStateOf(false) }
    // Held as a MutableState object, not only as a delegate, so termsGateAccept can write it from
    // the coroutine; plain remember means it resets on configuration change.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // A termsVersion of 0 is read as never accepted and picks the first-time wording below.
    val firstTime = user.termsVersion == 0

    // The empty onDismissRequest and the two dismissOn flags mean neither back press nor an
    // outside tap closes the dialog.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // usePlatformDefaultWidth = false plus fillMaxSize makes the dialog full screen, and with
        // decorFitsSystemWindows = false the inset paddings below keep content clear of the system
        // bars.
        Surface(modifier = Modifier.fillMaxSize(), color = Somba.canvas) {
            Column(Modifier.fillMaxSize()) {
                Box(
                    Modifier.fillMaxWidth().background(Somba.green)
                        .statusBarsPadding().padding(20.dp),
                ) {
                    // A decorative tinted circle drawn behind the header column in the top-end
                    // corner.
                    Box(Modifier.align(Alignment.TopEnd).size(110.dp).clip(CircleShape).background(Somba.yellow.copy(alpha = 0.16f)))
                    Column {
                        Box(Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)).background(Somba.yellow), contentAlignment = Alignment.Center) {
                            Icon(Icons.Rounded.Gavel, null, tint = Somba.green)
                        }
                        Spacer(Modifier.height(12.dp))
                        Text(
                            if (firstTime) "Avant de commencer" else "Nos conditions ont changé",
                            style = MaterialTheme.typography.headlineSmall, color = Color.White,
                        )
                        Text(
                            if (firstTime) "Bonjour ${user.name.substringBefore(' ')}, lisez et acceptez nos conditions pour utiliser Somba Sikoyo."
                            else "Une nouvelle version (${legal.version}) a été publiée. Relisez-la et acceptez-la pour continuer.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color.White.copy(alpha = 0.85f),
                        )
                    }
                }
                // Tabs are built from the list order, so index 0 shows the terms and index 1 the
                // privacy text, as mapped at the body below.
                PrimaryTabRow(selectedTabIndex = tab, containerColor = Color.White, contentColor = Somba.green) {
                    listOf("Conditions" to Icons.Rounded.Gavel, "Confidentialité" to Icons.Rounded.Shield)
                        .forEachIndexed { index, (label, icon) ->
                            Tab(selected = tab == index, onClick = { tab = index },
                                text = { Text(label, fontWeight = if (tab == index) FontWeight.Bold else FontWeight.Normal) },
                                icon = { Icon(icon, null, modifier = Modifier.size(20.dp)) },
                                selectedContentColor = Somba.green, unselectedContentColor = Somba.muted)
                        }
                }
                // weight(1f) gives the scrolling text whatever height is left, keeping the header,
                // tabs and footer fixed.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(legalStamp(legal), style = MaterialTheme.typography.labelMedium, color = Somba.muted)
                    Card(shape = RoundedCornerShape(20.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White)) {
                        Box(Modifier.padding(18.dp), contentAlignment = Alignment.TopStart) {
                            // The scroll state above is not keyed on the tab, so switching tabs
                            // keeps the same scroll offset.
                            LegalText(legalBody(legal, if (tab == 0) LEGAL_TERMS else LEGAL_PRIVACY))
                        }
                    }
                }
                Surface(color = Color.White, shadowElevation = 8.dp) {
                    Column(
                        Modifier.navigationBarsPadding().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Tapping anywhere on the row or the checkbox itself flips the same
                        // accepted state.
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                                .clickable { accepted = !accepted }
                                .background(if (accepted) Somba.greenSoft else Somba.canvas)
                                .padding(end = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked = accepted, onCheckedChange = { accepted = it },
                                colors = CheckboxDefaults.colors(checkedColor = Somba.green, uncheckedColor = Somba.muted))
                            Text(
                                "J'ai lu et j'accepte les conditions d'utilisation et la politique de confidentialité.",
                                style = MaterialTheme.typography.bodyMedium, color = Somba.ink,
                            )
                        }
                        // Shows whatever message errorState holds; each accept click clears it
                        // before starting a new attempt.
                        error?.let { FormError(it) }
                        // Enabled only once the box is ticked and no request is running; busy is
                        // set before the launch, so a second tap cannot start a second request.
                        YellowButton(
                            text = if (busy) "Patientez…" else "Accepter et continuer",
                            onClick = {
                                busy = true; error = null
                                // The button comes back on both success and failure.
                                scope.launch { termsGateAccept(vm, haptic, errorState, busyState) }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = accepted && !busy,
                            if (busy) {
                                { CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) }
                            } else null,
                        )
                        // Refuser les conditions revient à se déconnecter.
                        TextButton(onClick = { vm.logout() }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                            Text("Quitter l'application", color = Somba.muted)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Confirmation de la suppression du compte, protégée par le mot de passe ;
 * le dialogue ne se ferme pas pendant l'envoi.
 */
@Composable
fun DeleteAccountDialog(onDelete: suspend (String) -> Result<Unit>, onDismiss: () -> Unit) {
    // Password, busy and error are MutableState objects passed to deleteAccountDialogSubmit so it
    // can read the password and write the outcome; none are saveable, so a configuration change
    // clears them.
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Same function as the imported rememberCoroutineScope, only written with its full name.
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // Outside taps and back presses are ignored while busy and the dismiss button is disabled then
    // too, so the dialog stays open during the submission.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Supprimer le compte") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Votre nom, votre numéro et vos photos d'ordonnance seront effacés. Vos commandes passées restent pour la comptabilité, sans votre nom. Ce choix est définitif.",
                    style = MaterialTheme.typography.bodyMedium, color = Somba.ink,
                )
                // Editing the password clears any earlier error message.
                PasswordField(password, { password = it; error = null }, "Votre mot de passe")
                error?.let { FormError(it) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    busy = true
                    scope.launch { deleteAccountDialogSubmit(onDelete, passwordState, errorState, busyState) }
                },
                enabled = password.isNotEmpty() && !busy,
            ) {
                // While busy, a spinner replaces the label; the button is enabled only with a
                // non-empty password and no request running.
                if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.error)
                else Text("Supprimer définitivement", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("Annuler") } },
        containerColor = Color.White,
    )
}
