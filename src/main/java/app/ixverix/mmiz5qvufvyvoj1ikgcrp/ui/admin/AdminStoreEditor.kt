package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.GeoPoint
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreAccountInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.prettyPhone
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ErrorText
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.PinPickerDialog
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

import kotlinx.coroutines.launch

// Magasins : l'éditeur d'un magasin, ses comptes et l'éditeur d'un compte.

/** Création ([id] null) ou modification d'un magasin ; ses comptes s'ouvrent d'ici. */
@Composable
fun AdminStoreEditorScreen(vm: AdminViewModel, id: String?, onBack: () -> Unit, onEditAccount: (storeId: String, accountId: Long?) -> Unit) {
    val store = id?.let { vm.storeById(it) }
    LaunchedEffect(Unit) {
        if (vm.cities !is Loadable.Ready) vm.loadCities()
        if (id != null) vm.loadStoreAccounts(id)
    }
    val scope = rememberCoroutineScope()
    val name = rememberSaveable { mutableStateOf(store?.name.orEmpty()) }
    val tagline = rememberSaveable { mutableStateOf(store?.tagline.orEmpty()) }
    val cityId = rememberSaveable { mutableStateOf(store?.cityId ?: vm.cityList.first().id) }
    val commune = rememberSaveable { mutableStateOf(store?.commune.orEmpty()) }
    val address = rememberSaveable { mutableStateOf(store?.address.orEmpty()) }
    val logoUrl = rememberSaveable { mutableStateOf(store?.logoUrl.orEmpty()) }
    val active = rememberSaveable { mutableStateOf(store?.active ?: true) }
    val kind = rememberSaveable { mutableStateOf(store?.kind ?: SombaConfig.SUPERMARKET) }
    val openTime = rememberSaveable { mutableStateOf(store?.openTime.orEmpty()) }
    val closeTime = rememberSaveable { mutableStateOf(store?.closeTime.orEmpty()) }
    val loyaltyMode = rememberSaveable { mutableStateOf(store?.loyaltyMode ?: SombaConfig.LOYALTY_OFF) }
    val pin = remember { mutableStateOf<GeoPoint?>(store?.point) }
    var minutes by rememberSaveable { mutableStateOf(store?.deliveryMinutes?.toString() ?: "45") }
    var picking by remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val city = vm.cityById(cityId.value)
    val canSave = name.value.isNotBlank() && commune.value.isNotBlank()

    EditorScaffold(if (id == null) "Nouveau magasin" else "Modifier le magasin", onBack, "Enregistrer", saving.value, canSave, {
        saving.value = true
        error.value = null
        scope.launch {
            saveStoreEditor(
                vm, id, minutes.toIntOrNull(), name, tagline, commune, logoUrl, active, address, cityId, pin,
                kind, openTime, closeTime, loyaltyMode, onBack, error, saving,
            )
        }
    }) {
        ErrorText(error.value)
        store?.let { ApprovalTag(it.approval, it.refuseReason) }
        EditorCard {
            PhotoField(vm, logoUrl.value, { logoUrl.value = it }, error, "Logo")
            EditorField(name.value, { name.value = it.take(60) }, "Nom du magasin")
            EditorField(tagline.value, { tagline.value = it.take(80) }, "Accroche", "Les courses du quotidien")
            EditorField(minutes, { minutes = it.filter { c -> c.isDigit() }.take(3) }, "Délai de livraison (minutes)", keyboard = KeyboardType.Number)
        }
        EditorSectionLabel("Type")
        ChipRow(listOf(SombaConfig.SUPERMARKET, SombaConfig.PHARMACY), kind.value, { if (it == SombaConfig.PHARMACY) "Pharmacie" else "Supermarché" }, { kind.value = it })
        EditorSectionLabel("Adresse")
        ChipRow(vm.cityList.map { it.id }, cityId.value, { c -> vm.cityById(c)?.name ?: c }, { cityId.value = it; commune.value = "" })
        ChipRow(city?.communes.orEmpty(), commune.value, { it }, { commune.value = it })
        EditorCard {
            EditorField(address.value, { address.value = it.take(120) }, "Adresse", "Avenue du Commerce 12")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(pin.value?.let { "Position sur la carte : posée" } ?: "Position sur la carte : aucune", Modifier.weight(1f), color = Somba.muted)
                TextButton(onClick = { picking = true }) { Text("Placer sur la carte", color = Somba.green) }
            }
        }
        EditorSectionLabel("Horaires et fidélité")
        EditorCard {
            EditorField(openTime.value, { openTime.value = it.take(5) }, "Ouverture (HH:MM, vide = celle du service)")
            EditorField(closeTime.value, { closeTime.value = it.take(5) }, "Fermeture (HH:MM)")
            ChipRow(SombaConfig.LOYALTY_MODES.map { it.first }, loyaltyMode.value, { m -> SombaConfig.LOYALTY_MODES.first { it.first == m }.second }, { loyaltyMode.value = it })
            SwitchRow("Visible par les clients", active.value, { active.value = it })
        }
        if (id != null) StoreAccountsPart(vm, id, onEditAccount)
    }
    if (picking) {
        PinPickerDialog(
            title = "Position du magasin",
            start = pin.value,
            cityId = cityId.value,
            cityName = city?.name.orEmpty(),
            onDismiss = { picking = false },
            onConfirm = { pin.value = it; picking = false },
        )
    }
}

/** Les comptes qui se connectent pour ce magasin : interrupteur actif, ouverture, ajout. */
@Composable
private fun StoreAccountsPart(vm: AdminViewModel, storeId: String, onEditAccount: (String, Long?) -> Unit) {
    EditorSectionLabel("Comptes du magasin")
    EditorCard {
        when (val s = vm.storeAccounts) {
            is Loadable.Ready -> {
                if (s.data.isEmpty()) Text("Aucun compte pour l'instant.", color = Somba.muted)
                s.data.forEach { a ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            TextButton(onClick = { onEditAccount(storeId, a.id) }) { Text(a.name, color = Somba.ink, fontWeight = FontWeight.SemiBold) }
                            Text(prettyPhone(a.phone), color = Somba.muted, style = MaterialTheme.typography.bodySmall)
                        }
                        Switch(
                            checked = a.active,
                            onCheckedChange = { vm.toggleStoreAccount(a) },
                            modifier = Modifier.semantics { contentDescription = "Compte ${a.name}" },
                            colors = sombaSwitchColors(),
                        )
                    }
                }
            }
            is Loadable.Failed -> Text(s.message, color = Somba.red)
            Loadable.Loading -> Text("Chargement…", color = Somba.muted)
        }
        OutlinedButton(onClick = { onEditAccount(storeId, null) }) { Text("Ajouter un compte", color = Somba.green) }
    }
}

/** Création ([id] null, puis remise du mot de passe) ou modification d'un compte magasin. */
@Composable
fun AdminStoreAccountScreen(vm: AdminViewModel, storeId: String, id: Long?, onBack: () -> Unit) {
    val account = id?.let { vm.storeAccountById(it) }
    val scope = rememberCoroutineScope()
    var name by rememberSaveable { mutableStateOf(account?.name.orEmpty()) }
    var phone by rememberSaveable { mutableStateOf(account?.phone.orEmpty()) }
    var password by rememberSaveable { mutableStateOf("") }
    val created = remember { mutableStateOf<Pair<String, String>?>(null) }
    val newPassword = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val resetting = remember { mutableStateOf(false) }
    val canSave = name.isNotBlank() && phone.filter { it.isDigit() }.length >= 9

    EditorScaffold(if (id == null) "Nouveau compte magasin" else "Compte ${account?.name.orEmpty()}", onBack, "Enregistrer", saving.value, canSave, {
        saving.value = true
        error.value = null
        val input = StoreAccountInput(name.trim(), phone.trim(), storeId, password.trim().ifEmpty { null })
        scope.launch { saveStoreAccount(id, vm, input, created, error, onBack, saving) }
    }) {
        ErrorText(error.value)
        EditorCard {
            EditorField(name, { name = it.take(80) }, "Nom complet")
            EditorField(phone, { phone = it.take(20) }, "Téléphone (pour se connecter)", "08X XXX XXXX", KeyboardType.Phone)
            if (id == null) EditorField(password, { password = it.take(40) }, "Mot de passe (facultatif)", supportingText = "Laissez vide : un mot de passe est créé.")
        }
        if (id != null) {
            OutlinedButton(
                onClick = {
                    resetting.value = true
                    error.value = null
                    scope.launch { resetPasswordAction(vm, id, newPassword, error, resetting) }
                },
                enabled = !resetting.value,
            ) { Text("Nouveau mot de passe", color = Somba.green, fontWeight = FontWeight.Bold) }
        }
    }
    val handover = created.value ?: newPassword.value?.let { name to it }
    handover?.let { (who, pwd) ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Mot de passe de $who") },
            text = { Text("Mot de passe : $pwd\nIl devra le changer à sa première connexion.") },
            confirmButton = {
                TextButton(onClick = {
                    val wasCreated = created.value != null
                    created.value = null
                    newPassword.value = null
                    if (wasCreated) onBack()
                }) { Text("Terminé", color = Somba.ink) }
            },
        )
    }
}
