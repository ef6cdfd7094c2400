/*
 * Admin screen for editing the terms-of-use and privacy texts and for tracking which accounts have
 * accepted which version. AdminLegalScreen asks the view model to load once, then switches on
 * vm.legal to show a spinner, an error with retry, or LegalEditor. LegalEditor keeps local drafts
 * of both texts and sends them through model.saveLegal, either as a correction that keeps the
 * version or, after a confirmation dialog, as a new published version. AcceptanceList draws one
 * AcceptanceRow per account and compares that account's accepted version with the current one.
 * Messages from the view model appear in a snackbar and are then consumed.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Gavel
import androidx.compose.material.icons.rounded.HowToReg
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminLegal
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LegalAcceptance
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.prettyPhone
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ErrorState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.FormError
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.YellowButton
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.sombaFieldColors
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens.roleLabel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

import kotlinx.coroutines.launch

/**
 * Upper bound on each text's length; the onChange handlers cut input with take, so a paste longer
 * than this is truncated rather than rejected.
 */
private const val LEGAL_MAX = 100_000

/** Édition des textes légaux + suivi des acceptations (admin). */
@Composable
fun AdminLegalScreen(vm: AdminViewModel, onBack: () -> Unit) {
    val snackbar = remember { SnackbarHostState() }
    // Keyed on Unit, so loading runs once when the screen enters composition and not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadLegal() }
    // Keyed on the message, so a new message cancels the running effect and restarts it;
    // consumeMessage runs only after showSnackbar returns, when the snackbar has been dismissed or
    // has timed out.
    LaunchedEffect(vm.message) {
        vm.message?.let { msg ->
            snackbar.showSnackbar(msg)
            vm.consumeMessage()
        }
    }

    Scaffold(
        containerColor = Somba.canvas,
        topBar = {
            TopAppBar(
                title = { Text("Conditions légales", color = Color.White, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Rounded.ArrowBack, null, tint = Color.White) }
                },
                windowInsets = WindowInsets.statusBars,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Somba.greenDark,
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White
                )
            )
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { inner ->
        when (val loadable = vm.legal) {
            // Loading is matched by value, while Failed and Ready are matched by type because they
            // carry a message or data.
            Loadable.Loading -> Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Somba.green)
            }
            is Loadable.Failed -> Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                // Retry calls the same loader as the initial effect.
                ErrorState(loadable.message, onRetry = vm::loadLegal)
            }
            is Loadable.Ready -> LegalEditor(vm, loadable.data, Modifier.padding(inner))
        }
    }
}

@Composable
private fun LegalEditor(model: AdminViewModel, legal: AdminLegal, modifier: Modifier) {
    val scope = rememberCoroutineScope()
    // The drafts survive configuration changes, but they reset to the loaded text whenever version
    // or updatedAt changes, so edits made before a reload that changes either key are discarded.
    var terms by rememberSaveable(legal.version, legal.updatedAt) { mutableStateOf(legal.terms) }
    var privacy by rememberSaveable(legal.version, legal.updatedAt) { mutableStateOf(legal.privacy) }
    // busy, error and confirm use plain remember, so they reset on a configuration change while
    // the drafts persist.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirm by remember { mutableStateOf(false) }

    // Compares the drafts with the loaded texts, so typing a character and deleting it again sets
    // changed back to false and disables the correction button.
    val changed = terms != legal.terms || privacy != legal.privacy
    // Each text needs at least 20 characters after trimming; for example, "   short text   " trims
    // to 10 characters and is invalid.
    val valid = terms.trim().length >= 20 && privacy.trim().length >= 20

    // busy and error are set synchronously before the coroutine starts, so the buttons disable on
    // the same frame as the click. A failed Result puts its message into error, and busy is
    // cleared after the call. The drafts are left as they are here.
    fun save(publish: Boolean) {
        busy = true
        error = null
        scope.launch {
            // The scope comes from rememberCoroutineScope, so a save still in progress is
            // cancelled if LegalEditor leaves composition.
            model.saveLegal(terms = terms, privacy = privacy, publish = publish)
                .onFailure { error = it.message }
            busy = false
        }
    }

    // imePadding comes before the inner padding so that the soft keyboard pushes the scrollable
    // content up instead of covering the fields.
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Statut actuel
        Card(
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = Somba.green)
        ) {
            Row(Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Version en vigueur", color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelMedium)
                    Text("Version ${legal.version}", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                    // updatedAt is nullable, and the modification line is left out when it is
                    // null.
                    legal.updatedAt?.let {
                        Text("Modifiée le ${shortDate(it)}", color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodySmall)
                    }
                }
                Column(horizontalAlignment = Alignment.End) {
                    // upToDate and pending are shown as received from AdminLegal and are not
                    // recomputed from the acceptance list.
                    Text("${legal.upToDate} à jour", color = Somba.yellow, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                    Text("${legal.pending} en attente", color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        // Clearing error on every edit removes a previous failure message as soon as the admin
        // changes the text.
        TextCard(
            icon = { Icon(Icons.Rounded.Gavel, null, tint = Somba.green) },
            title = "Conditions d'utilisation",
            value = terms,
            onChange = { terms = it.take(LEGAL_MAX); error = null }
        )

        TextCard(
            icon = { Icon(Icons.Rounded.Shield, null, tint = Somba.green) },
            title = "Politique de confidentialité",
            value = privacy,
            onChange = { privacy = it.take(LEGAL_MAX); error = null }
        )

        Text(
            "Astuce : laissez une ligne vide entre les paragraphes et commencez les titres par un numéro (« 1. Le service ») pour une belle mise en page.",
            color = Somba.muted,
            style = MaterialTheme.typography.bodySmall
        )

        error?.let { FormError(it) }

        // A correction needs unsaved changes, valid texts and no save in progress.
        OutlinedButton(
            onClick = { save(publish = false) },
            enabled = changed && valid && !busy,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            shape = RoundedCornerShape(18.dp)
        ) {
            // The label colour follows changed and valid only, so during a save the label can stay
            // green while the button itself is disabled.
            Text("Enregistrer (corrections, même version)", color = if (changed && valid) Somba.green else Somba.muted, fontWeight = FontWeight.SemiBold)
        }
        // Publishing does not require changes, so publishing unchanged texts still moves to the
        // next version; with the current version at 3 the label reads "Publier la version 4". The
        // click only opens the dialog.
        YellowButton(
            text = if (busy) "Patientez…" else "Publier la version ${legal.version + 1}",
            onClick = { confirm = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = valid && !busy
        )
        Text(
            "Publier une nouvelle version demande à tout le monde (clients, magasins, livreurs) de relire et d'accepter les textes à la prochaine ouverture de l'application.",
            color = Somba.muted,
            style = MaterialTheme.typography.bodySmall
        )

        // Tableau des acceptations
        AcceptanceList(legal)

        Spacer(Modifier.size(12.dp))
    }

    // Both buttons close the dialog first, and the confirm button then starts the save with
    // publish set to true.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = { TextButton({ confirm = false; save(publish = true) }) { Text("Publier") } },
            dismissButton = { TextButton({ confirm = false }) { Text("Annuler") } },
            title = { Text("Publier la version ${legal.version + 1} ?") },
            text = { Text("Tout le monde devra accepter les textes. Les personnes connectées verront une fenêtre de relecture à la prochaine ouverture de l'application.") },
            containerColor = Color.White
        )
    }
}

@Composable
private fun TextCard(
    icon: @Composable () -> Unit,
    title: String,
    value: String,
    onChange: (String) -> Unit
) {
    // Reusable card that pairs a title and icon with a multi-line text field; it holds no state of
    // its own.
    Card(shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                icon()
                Spacer(Modifier.size(10.dp))
                Text(title, color = Somba.green, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                // This count is the draft length, which never exceeds LEGAL_MAX because onChange
                // truncates.
                Text("${value.length} car.", color = Somba.muted, style = MaterialTheme.typography.labelSmall)
            }
            OutlinedTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                maxLines = 14,
                minLines = 6,
                shape = RoundedCornerShape(14.dp),
                colors = sombaFieldColors()
            )
        }
    }
}

@Composable
private fun AcceptanceList(legal: AdminLegal) {
    Card(shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.HowToReg, null, tint = Somba.green)
                Spacer(Modifier.size(10.dp))
                Text("Acceptations", color = Somba.green, style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.size(6.dp))
            // With an empty list only this text appears, because the loop below draws nothing.
            if (legal.acceptances.isEmpty()) {
                Text("Aucun compte pour le moment.", color = Somba.muted, style = MaterialTheme.typography.bodyMedium)
            }
            // A divider is drawn only before rows after the first, so n rows get n−1 dividers.
            legal.acceptances.forEachIndexed { index, row ->
                if (index > 0) HorizontalDivider(color = Somba.line)
                AcceptanceRow(row, legal.version)
            }
        }
    }
}

@Composable
private fun AcceptanceRow(row: LegalAcceptance, version: Int) {
    // A row is current when its accepted version is at least the published one; for example, an
    // account that accepted version 3 shows as pending once version 4 is current.
    val current = row.version >= version
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(row.name, color = Somba.ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
            Text("${roleLabel(row.role)} · ${prettyPhone(row.phone)}", color = Somba.muted, style = MaterialTheme.typography.bodySmall)
            // A null acceptedAt shows "Jamais acceptée" whatever row.version holds, but the badge
            // is still decided by row.version.
            Text(
                row.acceptedAt?.let { "Version ${row.version} acceptée le ${shortDate(it)}" } ?: "Jamais acceptée",
                color = Somba.muted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // A pill-shaped badge whose text, background and text colour all follow the same current
        // flag.
        Text(
            if (current) "À jour" else "En attente",
            modifier = Modifier
                .background(if (current) Somba.greenSoft else Somba.yellowSoft, CircleShape)
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = if (current) Somba.green else Somba.onYellow,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
