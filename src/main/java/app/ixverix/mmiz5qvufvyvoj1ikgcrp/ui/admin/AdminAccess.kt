package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAccount
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminLogEntry
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ApprovalItem
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.prettyPhone
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ErrorState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ErrorText
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.openWhatsApp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

import kotlinx.coroutines.launch

// Accès : propositions à valider, comptes administrateurs et journal des actions.

private fun kindLabel(kind: String) = when (kind) {
    "store" -> "Magasin"
    "promo" -> "Code promo"
    else -> "Publicité"
}

// ---------------------------------------------------------------- Validations

/** File des propositions (magasins, codes promo, publicités) : valider, refuser avec un motif. */
@Composable
fun AdminApprovalsScreen(vm: AdminViewModel, onBack: () -> Unit) {
    LaunchedEffect(Unit) { vm.loadApprovals() }
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val refusing = remember { mutableStateOf<ApprovalItem?>(null) }
    AdminSubscreen(onClose = onBack, title = { Text("Propositions à valider") }, navIcon = ComposableSingletonsAdminAccess.backIcon) {
        item(key = "refused") {
            SwitchRow("Afficher les refusées", vm.showRefused, { vm.loadApprovals(it) })
        }
        when (val s = vm.approvals) {
            Loadable.Loading -> item(key = "loading") { Spinner() }
            is Loadable.Failed -> item(key = "failed") { ErrorState(s.message, onRetry = { vm.loadApprovals() }) }
            is Loadable.Ready -> {
                val list = s.data
                if (list.isEmpty()) item(key = "empty") { Text("Rien à valider pour l'instant.", Modifier.padding(24.dp), color = Somba.muted) }
                items(list.size, key = ApprovalItemKey({ "${it.kind}:${it.id}" }, list), contentType = ApprovalItemContentType({ null }, list)) {
                    ApprovalItemContent(list, vm, haptics, scope, refusing)(this, it)
                }
            }
        }
    }
    refusing.value?.let { item ->
        val reason = remember(item) { mutableStateOf("") }
        val error = remember(item) { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { refusing.value = null },
            title = ComposableSingletonsAdminAccess.refuseProposalTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("${kindLabel(item.kind)} · ${item.title}")
                    OutlinedTextField(
                        value = reason.value,
                        onValueChange = { reason.value = it.take(200) },
                        label = ComposableSingletonsAdminAccess.refuseReasonLabel,
                        placeholder = ComposableSingletonsAdminAccess.refuseReasonPlaceholder,
                    )
                    ErrorText(error.value)
                }
            },
            confirmButton = {
                TextButton(onClick = { scope.launch(block = ApprovalDecisionTask(vm, item, reason, refusing, error)) }, content = ComposableSingletonsAdminAccess.confirmRefuseText)
            },
            dismissButton = { TextButton(onClick = { refusing.value = null }, content = ComposableSingletonsAdminAccess.cancelRefuseText) },
        )
    }
}

/** Une proposition : type, titre, détail, auteur ; boutons Valider et Refuser tant qu'elle attend. */
@Composable
internal fun ApprovalCard(item: ApprovalItem, busy: Boolean, onApprove: () -> Unit, onRefuse: () -> Unit, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(kindLabel(item.kind).uppercase(), color = Somba.green, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
            Text(item.title, style = MaterialTheme.typography.titleMedium)
            if (item.detail.isNotBlank()) Text(item.detail, style = MaterialTheme.typography.bodySmall)
            Text(
                listOfNotNull(item.cityName.ifBlank { null }, item.proposedBy.ifBlank { null }, item.proposedAt?.let { shortDate(it) }).joinToString(" · "),
                color = Somba.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            if (item.status == "pending") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = onApprove,
                        enabled = !busy,
                        colors = ButtonDefaults.buttonColors(containerColor = Somba.green),
                    ) {
                        ComposableSingletonsAdminAccess.approveIcon()
                        Spacer(Modifier.width(6.dp))
                        Text("Valider", fontWeight = FontWeight.Bold)
                    }
                    OutlinedButton(onClick = onRefuse, enabled = !busy, content = ComposableSingletonsAdminAccess.refuseButtonContent)
                }
            } else {
                ApprovalTag(item.status, item.refuseReason)
            }
        }
    }
}

// ---------------------------------------------------------------- Administrateurs

/** Comptes administrateurs (super-administrateur) : suspendre, ouvrir, ajouter. */
@Composable
fun AdminAccountsScreen(vm: AdminViewModel, onBack: () -> Unit, onEdit: (Long?) -> Unit) {
    LaunchedEffect(Unit) { vm.loadAdminAccounts() }
    AdminSubscreen(
        onClose = onBack,
        title = { Text("Administrateurs") },
        navIcon = ComposableSingletonsAdminAccess.backIcon,
        actions = { IconButton(onClick = { onEdit(null) }, content = ComposableSingletonsAdminAccess.addAdminIcon) },
    ) {
        item(key = "info", content = ComposableSingletonsAdminAccess.cityAdminInfoBanner)
        when (val s = vm.adminAccounts) {
            Loadable.Loading -> item(key = "loading") { Spinner() }
            is Loadable.Failed -> item(key = "failed") { ErrorState(s.message, onRetry = { vm.loadAdminAccounts() }) }
            is Loadable.Ready -> {
                val list = s.data
                items(
                    list.size,
                    key = AdminAccountsItemKey({ it.id }, list),
                    contentType = AdminAccountsItemContentType(AdminAccountsNoKey, list),
                ) { AdminAccountsItemContent(list, vm, onEdit).Content(this, it) }
            }
        }
    }
}

/** Un administrateur : nom, téléphone, villes, et son interrupteur de connexion. */
@Composable
internal fun AdminAccountRow(a: AdminAccount, busy: Boolean, onOpen: () -> Unit, onToggle: (Boolean) -> Unit) {
    Card(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(a.name, style = MaterialTheme.typography.titleSmall)
                Text(prettyPhone(a.phone), color = Somba.muted, style = MaterialTheme.typography.bodySmall)
                Text(
                    if (a.superAdmin) "Super-administrateur" else a.cityNames.joinToString(", ").ifBlank { "Aucune ville" },
                    color = Somba.green,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Switch(
                checked = a.active,
                onCheckedChange = onToggle,
                enabled = !busy,
                modifier = Modifier.semantics { contentDescription = "Compte ${a.name}" },
                colors = sombaSwitchColors(),
            )
        }
    }
}

/** Création ([id] null) ou modification d'un administrateur ; mot de passe à remettre, suppression. */
@Composable
fun AdminAccountEditorScreen(vm: AdminViewModel, id: Long?, onBack: () -> Unit) {
    val account = id?.let { vm.adminAccountById(it) }
    LaunchedEffect(Unit) { if (vm.cities !is Loadable.Ready) vm.loadCities() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = rememberSaveable { mutableStateOf(account?.name.orEmpty()) }
    val phone = rememberSaveable { mutableStateOf(account?.phone.orEmpty()) }
    val email = rememberSaveable { mutableStateOf(account?.email.orEmpty()) }
    val cityIds = rememberSaveable { mutableStateOf(account?.cityIds.orEmpty()) }
    val password = rememberSaveable { mutableStateOf("") }
    val handover = remember { mutableStateOf<Pair<String, String>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    val canSave = name.value.isNotBlank() && phone.value.filter { it.isDigit() }.length >= 9 && cityIds.value.isNotEmpty()

    EditorScaffold(if (id == null) "Nouvel administrateur" else "Modifier l'administrateur", onBack, "Enregistrer", saving.value, canSave, {
        saving.value = true
        error.value = null
        scope.launch { saveAdminAccount(id, vm, name, phone, email, cityIds, password, handover, error, onBack, saving) }
    }) {
        ErrorText(error.value)
        EditorCard {
            EditorField(name.value, { name.value = it.take(80) }, ComposableSingletonsAdminAccess.fullNameLabel, ComposableSingletonsAdminAccess.fullNamePlaceholder)
            EditorField(phone.value, { phone.value = it.take(20) }, ComposableSingletonsAdminAccess.phoneLabel, ComposableSingletonsAdminAccess.phonePlaceholder, KeyboardType.Phone)
            EditorField(email.value, { email.value = it.take(80) }, ComposableSingletonsAdminAccess.emailLabel, ComposableSingletonsAdminAccess.emailPlaceholder, KeyboardType.Email)
            if (id == null) {
                EditorField(password.value, { password.value = it.take(40) }, ComposableSingletonsAdminAccess.passwordLabel, supportingText = ComposableSingletonsAdminAccess.passwordHint)
            }
        }
        EditorSectionLabel("Villes")
        MultiChipRow(vm.cityList.map { it.id }, cityIds.value, { c -> vm.cityById(c)?.name ?: c }, { cityIds.value = it })
        if (account != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { scope.launch { resetAdminPasswordAndShow(vm, account, handover, error) } }, content = ComposableSingletonsAdminAccess.resetPasswordText)
                TextButton(onClick = { confirmDelete = true }, content = ComposableSingletonsAdminAccess.deleteAdminText)
            }
        }
    }
    handover.value?.let { (who, pwd) ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Identifiants de ${name.value}") },
            text = { Text("Téléphone : ${prettyPhone(who)}\nMot de passe : $pwd\nIl devra le changer à sa première connexion.") },
            confirmButton = {
                TextButton(
                    onClick = { openWhatsApp(context, who, "Votre accès administrateur Somba : téléphone ${prettyPhone(who)}, mot de passe $pwd") },
                    content = ComposableSingletonsAdminAccess.sendWhatsAppText,
                )
            },
            dismissButton = {
                TextButton(onClick = {
                    handover.value = null
                    // After a creation the editor has done its job; after a reset it stays open.
                    if (id == null) onBack()
                }, content = ComposableSingletonsAdminAccess.doneText)
            },
        )
    }
    if (account != null && confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Supprimer ${account.name} ?") },
            text = ComposableSingletonsAdminAccess.deleteAdminWarningText,
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch { deleteAdminAndBack(vm, account, onBack, error) }
                }, content = ComposableSingletonsAdminAccess.confirmDeleteText)
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = ComposableSingletonsAdminAccess.cancelDeleteText) },
        )
    }
}

// ---------------------------------------------------------------- Journal

/** Journal des actions des administrateurs, filtré par administrateur et par ville, page par page. */
@Composable
fun AdminLogScreen(vm: AdminViewModel, onBack: () -> Unit) {
    LaunchedEffect(Unit) {
        vm.loadLog()
        if (vm.cities !is Loadable.Ready) vm.loadCities()
    }
    AdminSubscreen(onClose = onBack, title = { Text("Journal des actions") }, navIcon = ComposableSingletonsAdminAccess.backIcon) {
        when (val s = vm.logPage) {
            Loadable.Loading -> item(key = "loading") { Spinner() }
            is Loadable.Failed -> item(key = "failed") { ErrorState(s.message, onRetry = { vm.loadLog() }) }
            is Loadable.Ready -> {
                val page = s.data
                item(key = "admins") {
                    ChipRow(listOf<Long?>(null) + page.admins.map { it.id }, vm.logAdmin, { a -> a?.let { page.admins.firstOrNull { it.id == a }?.name } ?: "Tous" }, { vm.filterLog(it, vm.logCity) })
                }
                item(key = "cities") {
                    ChipRow(listOf<String?>(null) + vm.cityList.map { it.id }, vm.logCity, { c -> c?.let { vm.cityById(it)?.name ?: it } ?: "Toutes les villes" }, { vm.filterLog(vm.logAdmin, it) })
                }
                val entries = page.entries
                if (entries.isEmpty()) item(key = "empty", content = ComposableSingletonsAdminAccess.emptyLogMessage)
                items(entries.size, key = AdminLogItemKey({ it.id }, entries), contentType = AdminLogItemContentType(AdminLogNoKey, entries)) {
                    AdminLogItemContent(entries)(this, it)
                }
                if (entries.isNotEmpty()) item(key = "more") {
                    if (vm.logMore) Spinner()
                    else TextButton(onClick = { vm.loadLog(more = true) }) { Text("Actions plus anciennes", color = Somba.green) }
                }
            }
        }
    }
}

/** Une action : qui, dans quelle ville, quoi et quand. */
@Composable
internal fun LogRow(entry: AdminLogEntry) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(entry.detail, style = MaterialTheme.typography.bodyMedium)
            Text(
                listOf(entry.adminName, entry.cityName, shortDate(entry.createdAt)).filter { it.isNotBlank() }.joinToString(" · "),
                color = Somba.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
internal fun Spinner() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Somba.green)
    }
}
