/*
 * Holds the admin form screens for ad campaigns, promo codes, products and drivers, plus two
 * shared inputs. Each editor fills saveable draft fields from the record found by id and
 * recomputes canSave on every recomposition. On save it sets saving, clears error and launches a
 * helper with the draft and those states. The ad and promo editors fetch the chosen store's
 * products whenever storeId changes, and clear picked products. Destructive or outward actions
 * wait for an AlertDialog outside the scaffold. PhotoField sends a picked image to
 * photoPickerUpload together with onUrl, and MultiChipRow turns ChipRow into a toggle list.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdPlacement
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.DriverInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.PromoInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.PromoKind
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.imageUrl
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.AdListCard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ErrorText
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.adReportText
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.shareAdReport
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

import coil3.compose.AsyncImage
import kotlinx.coroutines.launch

// Éditeurs de l'espace administrateur : campagnes, codes promo, produits et livreurs.

private const val DAY_MS = 24 * 3_600_000L

/** Photo d'un formulaire : l'image actuelle et le choix d'une autre, envoyée dès qu'elle est prise. */
@Composable
internal fun PhotoField(vm: AdminViewModel, url: String, onUrl: (String) -> Unit, error: MutableState<String?>, label: String = "Photo") {
    // error belongs to the calling form, so upload messages show up in that form's ErrorText.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    // The picker returns null when nothing is chosen, and then nothing changes. busy is set and
    // error cleared before the upload starts, so the spinner appears and the button is disabled at
    // once.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            busy.value = true
            error.value = null
            scope.launch { photoPickerUpload(vm, context, uri, onUrl, error, busy) }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(64.dp).clip(RoundedCornerShape(14.dp)).background(Somba.canvas), contentAlignment = Alignment.Center) {
            // A blank url becomes null before imageUrl(); when shown is null the camera
            // placeholder appears.
            val shown = url.ifBlank { null }.imageUrl()
            // While busy the spinner replaces the image, even if an old url is still set.
            if (busy.value) CircularProgressIndicator(Modifier.size(22.dp), color = Somba.green, strokeWidth = 2.dp)
            else if (shown != null) AsyncImage(shown, label, Modifier.size(64.dp), contentScale = ContentScale.Crop)
            else Text("📷")
        }
        Spacer(Modifier.width(12.dp))
        OutlinedButton(
            onClick = { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            enabled = !busy.value,
        ) { Text(if (url.isBlank()) "Choisir une photo" else "Changer la photo", color = Somba.green) }
    }
}

/** Puces à choix multiple : un élément touché entre ou sort de la sélection. */
@Composable
internal fun <T> MultiChipRow(options: List<T>, selected: List<T>, label: (T) -> String, onChange: (List<T>) -> Unit) {
    // ChipRow is used with T? and selected null, so no chip is highlighted as the single choice;
    // the ✓ prefix marks selection instead. The null guards in label and onSelect exist only
    // because of that wider type.
    ChipRow<T?>(
        options = options,
        selected = null,
        label = { t -> t?.let { if (it in selected) "✓ ${label(it)}" else label(it) }.orEmpty() },
        onSelect = { t -> t?.let { onChange(if (it in selected) selected - it else selected + it) } },
    )
}

// ---------------------------------------------------------------- Campagnes

/** Fiche d'une campagne : payée, suspendue, notification, rapport à partager, suppression. */
@Composable
fun AdminAdDetailScreen(vm: AdminViewModel, id: Long, onBack: () -> Unit, onEdit: (Long) -> Unit) {
    // Looked up on every recomposition, so the switches and push label reflect changes once the
    // view model's list updates.
    val ad = vm.adById(id)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val deleting = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var confirmPush by remember { mutableStateOf(false) }
    AdminSubscreen(
        onClose = onBack,
        title = { Text(ad?.advertiserName ?: "Campagne", maxLines = 1) },
        navIcon = ComposableSingletonsAdminAds.backIcon,
        actions = { if (ad != null) TextButton(onClick = { onEdit(ad.id) }, content = ComposableSingletonsAdminAds.editCampaignContent) },
    ) {
        // A missing ad shows the banner, and the return leaves only the content lambda. The
        // dialogs below also require ad.
        if (ad == null) {
            item { MissingBanner("Cette campagne n'est plus dans la liste.") }
            return@AdminSubscreen
        }
        item { ApprovalTag(ad.approval, ad.refuseReason) }
        item { AdListCard(ad, null) }
        item {
            EditorCard {
                // These switches call the view model directly, with no confirm and no local busy
                // flag.
                SwitchRow("Payée", ad.paid, { vm.setAdPaid(ad, it) })
                SwitchRow("Suspendue", ad.suspended, { vm.setAdSuspended(ad, it) })
            }
        }
        item {
            Button(
                onClick = { shareAdReport(context, ad, adReportText(ad, ad.cityIds.map { vm.cityById(it)?.name ?: it })) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Somba.green),
                content = ComposableSingletonsAdminAds.shareReportContent,
            )
        }
        // Only Push campaigns get this button. Once pushSentAt is set, the label shows the count
        // and offers to resend.
        if (ad.placementKind == AdPlacement.Push) item {
            OutlinedButton(onClick = { confirmPush = true }, enabled = !sending.value, modifier = Modifier.fillMaxWidth()) {
                Text(
                    if (ad.pushSentAt != null) "Notification envoyée à ${ad.pushCount} client(s) · renvoyer" else "Envoyer la notification",
                    color = Somba.green,
                )
            }
        }
        item {
            TextButton(onClick = { confirmDelete = true }, enabled = !deleting.value, content = ComposableSingletonsAdminAds.deleteCampaignText)
        }
    }
    if (ad != null && confirmPush) {
        AlertDialog(
            onDismissRequest = { confirmPush = false },
            title = ComposableSingletonsAdminAds.sendNotificationQuestion,
            text = { Text(ad.text) },
            confirmButton = {
                TextButton(onClick = {
                    confirmPush = false
                    sending.value = true
                    scope.launch(block = AdDetailSendPush(vm, ad, sending))
                }, content = ComposableSingletonsAdminAds.sendNotificationText)
            },
            dismissButton = { TextButton(onClick = { confirmPush = false }, content = ComposableSingletonsAdminAds.cancelSendText) },
        )
    }
    if (ad != null && confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = ComposableSingletonsAdminAds.deleteCampaignQuestion,
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    deleting.value = true
                    scope.launch(block = AdDetailDeleteAd(vm, ad, onBack, deleting))
                }, content = ComposableSingletonsAdminAds.confirmDeleteText)
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = ComposableSingletonsAdminAds.cancelDeleteText) },
        )
    }
}

/** Création ([id] null) ou modification d'une campagne. */
@Composable
fun AdminAdEditorScreen(vm: AdminViewModel, id: Long?, onBack: () -> Unit) {
    val ad = id?.let { vm.adById(it) }
    // Stores and cities are fetched only when not already Ready, so reopening the editor reuses
    // lists already loaded.
    LaunchedEffect(Unit) {
        if (vm.stores !is Loadable.Ready) vm.loadStores()
        if (vm.cities !is Loadable.Ready) vm.loadCities()
    }
    val scope = rememberCoroutineScope()
    var placement by rememberSaveable { mutableStateOf(ad?.placementKind ?: AdPlacement.Banner) }
    var name by rememberSaveable { mutableStateOf(ad?.advertiserName.orEmpty()) }
    var phone by rememberSaveable { mutableStateOf(ad?.advertiserPhone.orEmpty()) }
    var imageUrl by rememberSaveable { mutableStateOf(ad?.imageUrl.orEmpty()) }
    var text by rememberSaveable { mutableStateOf(ad?.text.orEmpty()) }
    var cta by rememberSaveable { mutableStateOf(ad?.ctaLabel.orEmpty()) }
    var storeId by rememberSaveable { mutableStateOf(ad?.targetStoreId) }
    var productIds by rememberSaveable { mutableStateOf(ad?.productIds.orEmpty()) }
    var cityIds by rememberSaveable { mutableStateOf(ad?.cityIds.orEmpty()) }
    // The saved span is turned into whole days by integer division by DAY_MS (86,400,000 ms). A
    // 10.5-day span shows "10", and saving then sets the end exactly 10 days after the start.
    var days by rememberSaveable { mutableStateOf(ad?.let { ((it.endsAt - it.startsAt) / DAY_MS).toString() } ?: "7") }
    var price by rememberSaveable { mutableStateOf(ad?.price?.toString() ?: "0") }
    var paid by rememberSaveable { mutableStateOf(ad?.paid ?: false) }
    var freeLaunch by rememberSaveable { mutableStateOf(ad?.freeLaunch ?: false) }
    // Plain remember: the product list is refetched by the effect below instead of being saved
    // across recreation.
    var products by remember { mutableStateOf<List<Product>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // The products of the target store, offered for sponsored products.
    LaunchedEffect(storeId) {
        // A failed fetch becomes an empty list through getOrNull, which hides the product chips.
        products = storeId?.let { vm.productsOf(it).getOrNull() }.orEmpty()
    }
    val stores = (vm.stores as? Loadable.Ready)?.data.orEmpty()
    val canSave = name.isNotBlank() && (days.toIntOrNull() ?: 0) > 0 && price.toDoubleOrNull() != null &&
        (placement != AdPlacement.Featured || storeId != null) && (placement != AdPlacement.Products || productIds.isNotEmpty())

    EditorScaffold(if (id == null) "Nouvelle campagne" else "Modifier la campagne", onBack, "Enregistrer", saving.value, canSave, {
        saving.value = true
        error.value = null
        // Editing keeps the original start and a new campaign starts now. The end is start plus
        // days × DAY_MS, computed as Long.
        val startsAt = ad?.startsAt ?: System.currentTimeMillis()
        // productIds are sent only for the Products placement; choices made under it are dropped
        // if another placement is saved.
        val input = AdInput(
            placement = placement.key,
            advertiserName = name.trim(),
            advertiserPhone = phone.trim(),
            imageUrl = imageUrl.ifBlank { null },
            text = text.trim(),
            ctaLabel = cta.trim(),
            targetStoreId = storeId,
            productIds = if (placement == AdPlacement.Products) productIds else emptyList(),
            cityIds = cityIds,
            startsAt = startsAt,
            endsAt = startsAt + (days.toIntOrNull() ?: 0) * DAY_MS,
            price = price.toDoubleOrNull() ?: 0.0,
            paid = paid,
            freeLaunch = freeLaunch,
        )
        scope.launch(block = AdEditorSave(vm, id, input, onBack, error, saving))
    }) {
        ErrorText(error.value)
        EditorSectionLabel("Emplacement")
        ChipRow(AdPlacement.entries, placement, { it.label }, { placement = it })
        Text(placement.hint, color = Somba.muted, style = MaterialTheme.typography.bodySmall)

        EditorSectionLabel("Annonceur")
        EditorCard {
            EditorField(name, { name = it.take(80) }, ComposableSingletonsAdminAds.advertiserNameLabel, ComposableSingletonsAdminAds.advertiserNamePlaceholder)
            EditorField(phone, { phone = it.take(20) }, { Text("Téléphone") }, ComposableSingletonsAdminAds.phonePlaceholder, KeyboardType.Phone)
        }

        EditorSectionLabel("Message")
        EditorCard {
            PhotoField(vm, imageUrl, { imageUrl = it }, error, "Image")
            EditorField(text, { text = it.take(200) }, { Text("Texte") }, ComposableSingletonsAdminAds.adTextPlaceholder, singleLine = false)
            EditorField(cta, { cta = it.take(30) }, ComposableSingletonsAdminAds.buttonTextLabel, ComposableSingletonsAdminAds.buttonTextPlaceholder)
        }

        EditorSectionLabel("Cible")
        // The first chip is null, labelled "Aucun magasin", and an id missing from stores shows
        // the same label. Any pick clears productIds, since they came from the previous store.
        ChipRow(listOf<String?>(null) + stores.map { it.id }, storeId, { s -> s?.let { stores.firstOrNull { it.id == s }?.name } ?: "Aucun magasin" }, { storeId = it; productIds = emptyList() })
        if (placement == AdPlacement.Products && products.isNotEmpty()) {
            // take(10) keeps the first ten: with 10 chosen, tapping an 11th appends it and then
            // drops it again.
            MultiChipRow(products.map { it.id }, productIds, { p -> products.firstOrNull { it.id == p }?.fullName.orEmpty() }, { productIds = it.take(10) })
        }
        // City ids with no match in the view model are labelled with the raw id.
        MultiChipRow(vm.cityList.map { it.id }, cityIds, { c -> vm.cityById(c)?.name ?: c }, { cityIds = it })

        EditorSectionLabel("Période et prix")
        EditorCard {
            // At most three digits, so durations run from 1 to 999 days.
            EditorField(days, { days = it.filter { c -> c.isDigit() }.take(3) }, "Durée (jours)", keyboard = KeyboardType.Number)
            EditorField(price, { price = it.filter { c -> c.isDigit() || c == '.' }.take(9) }, { Text("Prix (USD)") }, ComposableSingletonsAdminAds.pricePlaceholder, KeyboardType.Decimal)
            SwitchRow("Payée", paid, { paid = it })
            SwitchRow("Offerte (lancement)", freeLaunch, { freeLaunch = it })
        }
    }
}

// ---------------------------------------------------------------- Codes promo

/** Création ([id] null) ou modification d'un code promo ; il peut être suspendu ou supprimé. */
@Composable
fun AdminPromoEditorScreen(vm: AdminViewModel, id: Long?, onBack: () -> Unit) {
    val promo = id?.let { vm.promoById(it) }
    // Stores are fetched only when not yet Ready.
    LaunchedEffect(Unit) { if (vm.stores !is Loadable.Ready) vm.loadStores() }
    val scope = rememberCoroutineScope()
    var code by rememberSaveable { mutableStateOf(promo?.code.orEmpty()) }
    var storeId by rememberSaveable { mutableStateOf(promo?.storeId) }
    var kind by rememberSaveable { mutableStateOf(promo?.kindOf ?: PromoKind.Percent) }
    var value by rememberSaveable { mutableStateOf(promo?.value?.toString().orEmpty()) }
    var label by rememberSaveable { mutableStateOf(promo?.label.orEmpty()) }
    var productIds by rememberSaveable { mutableStateOf(promo?.productIds.orEmpty()) }
    // Defaults for a new code: 30 days, minimum order 0, one use per client and 0 total uses,
    // which the field label calls unlimited.
    var days by rememberSaveable { mutableStateOf(promo?.let { ((it.endsAt - it.startsAt) / DAY_MS).toString() } ?: "30") }
    var minOrder by rememberSaveable { mutableStateOf(promo?.minOrder?.toString() ?: "0") }
    var perUser by rememberSaveable { mutableStateOf(promo?.perUser?.toString() ?: "1") }
    var maxUses by rememberSaveable { mutableStateOf(promo?.maxUses?.toString() ?: "0") }
    var products by remember { mutableStateOf<List<Product>>(emptyList()) }
    var confirmDelete by remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    LaunchedEffect(storeId) { products = storeId?.let { vm.productsOf(it).getOrNull() }.orEmpty() }
    val stores = (vm.stores as? Loadable.Ready)?.data.orEmpty()
    // An empty value becomes 0 and fails the > 0 check.
    val valueInt = value.toIntOrNull() ?: 0
    // Every kind but Amount is capped at 100. Example: Percent with 150 gives false, Amount with
    // 150 gives true. Products also needs at least one product.
    val canSave = code.isNotBlank() && storeId != null && valueInt > 0 && (kind == PromoKind.Amount || valueInt <= 100) &&
        (days.toIntOrNull() ?: 0) > 0 && (kind != PromoKind.Products || productIds.isNotEmpty())

    EditorScaffold(if (id == null) "Nouveau code promo" else "Code ${promo?.code.orEmpty()}", onBack, "Enregistrer", saving.value, canSave, {
        saving.value = true
        error.value = null
        val startsAt = promo?.startsAt ?: System.currentTimeMillis()
        val input = PromoInput(
            code = code.trim().uppercase(),
            storeId = storeId.orEmpty(),
            kind = kind.key,
            value = valueInt,
            productIds = if (kind == PromoKind.Products) productIds else emptyList(),
            label = label.trim(),
            startsAt = startsAt,
            endsAt = startsAt + (days.toIntOrNull() ?: 0) * DAY_MS,
            minOrder = minOrder.toIntOrNull() ?: 0,
            perUser = perUser.toIntOrNull() ?: 1,
            maxUses = maxUses.toIntOrNull() ?: 0,
        )
        scope.launch { savePromoAndBack(vm, id, input, onBack, error, saving) }
    }) {
        ErrorText(error.value)
        promo?.let { ApprovalTag(it.approval, it.refuseReason) }
        EditorCard {
            // Only letters and digits are kept, up to 20, so spaces and symbols cannot be typed.
            EditorField(code, { code = it.filter { c -> c.isLetterOrDigit() }.take(20) }, "Code", "SOMBA10")
            EditorField(label, { label = it.take(80) }, "Libellé (facultatif)")
        }
        EditorSectionLabel("Magasin")
        // A store id missing from the loaded list is labelled with the raw id.
        ChipRow(stores.map { it.id }, storeId, { s -> stores.firstOrNull { it.id == s }?.name ?: s.orEmpty() }, { storeId = it; productIds = emptyList() })
        EditorSectionLabel("Remise")
        ChipRow(PromoKind.entries, kind, { it.label }, { kind = it })
        Text(kind.hint, color = Somba.muted, style = MaterialTheme.typography.bodySmall)
        EditorCard {
            EditorField(value, { value = it.filter { c -> c.isDigit() }.take(7) }, if (kind == PromoKind.Amount) "Montant (FC)" else "Pourcentage (%)", keyboard = KeyboardType.Number)
            EditorField(days, { days = it.filter { c -> c.isDigit() }.take(3) }, "Durée (jours)", keyboard = KeyboardType.Number)
            EditorField(minOrder, { minOrder = it.filter { c -> c.isDigit() }.take(7) }, "Commande minimum (FC)", keyboard = KeyboardType.Number)
            EditorField(perUser, { perUser = it.filter { c -> c.isDigit() }.take(3) }, "Utilisations par client", keyboard = KeyboardType.Number)
            EditorField(maxUses, { maxUses = it.filter { c -> c.isDigit() }.take(6) }, "Utilisations en tout (0 = sans limite)", keyboard = KeyboardType.Number)
        }
        if (kind == PromoKind.Products && products.isNotEmpty()) {
            EditorSectionLabel("Produits")
            MultiChipRow(products.map { it.id }, productIds, { p -> products.firstOrNull { it.id == p }?.fullName.orEmpty() }, { productIds = it })
        }
        if (promo != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Suspending or resuming goes straight to the view model with no confirm.
                OutlinedButton(onClick = { vm.setPromoSuspended(promo, !promo.suspended) }) {
                    Text(if (promo.suspended) "Reprendre" else "Suspendre", color = Somba.green)
                }
                TextButton(onClick = { confirmDelete = true }) { Text("Supprimer", color = Somba.red, fontWeight = FontWeight.Bold) }
            }
        }
    }
    if (promo != null && confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Supprimer le code ${promo.code} ?") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch { deletePromoAndBack(vm, promo, onBack, error) }
                }) { Text("Supprimer", color = Somba.red, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Annuler", color = Somba.muted) } },
        )
    }
}

// ---------------------------------------------------------------- Produits

/** Création ([id] null) ou modification d'un produit, avec sa photo ; suppression. */
@Composable
fun AdminProductEditorScreen(vm: AdminViewModel, id: String?, onBack: () -> Unit) {
    val product = id?.let { vm.productById(it) }
    LaunchedEffect(Unit) { if (vm.stores !is Loadable.Ready) vm.loadStores() }
    val scope = rememberCoroutineScope()
    // A new product starts on vm.productStore when that is set.
    var storeId by rememberSaveable { mutableStateOf(product?.storeId ?: vm.productStore) }
    val name = rememberSaveable { mutableStateOf(product?.name.orEmpty()) }
    val format = rememberSaveable { mutableStateOf(product?.format.orEmpty()) }
    val aisle = rememberSaveable { mutableStateOf(product?.aisle.orEmpty()) }
    var price by rememberSaveable { mutableStateOf(product?.price?.toString().orEmpty()) }
    val photoUrl = rememberSaveable { mutableStateOf(product?.photoUrl.orEmpty()) }
    val inStock = rememberSaveable { mutableStateOf(product?.inStock ?: true) }
    val prescription = rememberSaveable { mutableStateOf(product?.prescription ?: false) }
    var confirmDelete by remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val stores = (vm.stores as? Loadable.Ready)?.data.orEmpty()
    // True only when the chosen store is in the loaded list and is a pharmacy, so it stays false
    // while the stores load.
    val pharmacy = stores.firstOrNull { it.id == storeId }?.isPharmacy == true
    val priceInt = price.toIntOrNull()
    // An empty price gives priceInt null and fails canSave, as does 0.
    val canSave = name.value.isNotBlank() && storeId != null && aisle.value.isNotBlank() && priceInt != null && priceInt > 0

    EditorScaffold(if (id == null) "Nouveau produit" else "Modifier le produit", onBack, "Enregistrer", saving.value, canSave, {
        saving.value = true
        error.value = null
        scope.launch {
            productEditorSave(vm, id, priceInt, storeId.orEmpty(), pharmacy, name, format, aisle, photoUrl, inStock, prescription, onBack, error, saving)
        }
    }) {
        ErrorText(error.value)
        EditorSectionLabel("Magasin")
        ChipRow(stores.map { it.id }, storeId, { s -> stores.firstOrNull { it.id == s }?.name ?: s.orEmpty() }, { storeId = it })
        EditorCard {
            PhotoField(vm, photoUrl.value, { photoUrl.value = it }, error)
            EditorField(name.value, { name.value = it.take(80) }, "Nom", "Lait Nido")
            EditorField(format.value, { format.value = it.take(40) }, "Format", "400 g")
            EditorField(price, { price = it.filter { c -> c.isDigit() }.take(8) }, "Prix (FC)", keyboard = KeyboardType.Number)
        }
        EditorSectionLabel("Rayon")
        // The aisle list depends on pharmacy. Changing store swaps the list but keeps aisle.value,
        // which may then match no chip until another aisle is picked.
        ChipRow(if (pharmacy) SombaConfig.PHARMACY_AISLES else SombaConfig.AISLES, aisle.value, { it }, { aisle.value = it })
        EditorCard {
            SwitchRow("En stock", inStock.value, { inStock.value = it })
            // The prescription checkbox shows only for pharmacies, but its value and pharmacy are
            // both passed to productEditorSave.
            if (pharmacy) Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = prescription.value, onCheckedChange = { prescription.value = it })
                Text("Sur ordonnance")
            }
        }
        // Delete depends on id, not on whether the product was found; the dialog title uses the
        // draft name.
        if (id != null) {
            TextButton(onClick = { confirmDelete = true }, enabled = !saving.value) {
                Text("Supprimer le produit", color = Somba.red, fontWeight = FontWeight.Bold)
            }
        }
    }
    if (id != null && confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Supprimer ${name.value} ?") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    saving.value = true
                    scope.launch { productEditorDelete(vm, id, onBack, error, saving) }
                }) { Text("Supprimer", color = Somba.red, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Annuler", color = Somba.muted) } },
        )
    }
}

// ---------------------------------------------------------------- Livreurs

/** Création ([id] null, puis remise du mot de passe) ou modification d'un livreur. */
@Composable
fun AdminDriverEditorScreen(vm: AdminViewModel, id: Long?, onBack: () -> Unit) {
    val driver = id?.let { vm.driverById(it) }
    LaunchedEffect(Unit) { if (vm.cities !is Loadable.Ready) vm.loadCities() }
    val scope = rememberCoroutineScope()
    var name by rememberSaveable { mutableStateOf(driver?.name.orEmpty()) }
    var phone by rememberSaveable { mutableStateOf(driver?.phone.orEmpty()) }
    var moto by rememberSaveable { mutableStateOf(driver?.moto.orEmpty()) }
    var plate by rememberSaveable { mutableStateOf(driver?.plate.orEmpty()) }
    // first() throws on an empty list, so a new driver can be opened only when vm.cityList holds
    // at least one city.
    var cityId by rememberSaveable { mutableStateOf(driver?.cityId ?: vm.cityList.first().id) }
    var password by rememberSaveable { mutableStateOf("") }
    // Holds the saved driver's name and password; its dialog does not survive recreation.
    val created = remember { mutableStateOf<Pair<String, String>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Only digits count toward the 9. Example: "081 234 5678" has 10 digits and passes, while
    // "0812" does not.
    val canSave = name.isNotBlank() && phone.filter { it.isDigit() }.length >= 9

    EditorScaffold(if (id == null) "Nouveau livreur" else "Modifier le livreur", onBack, "Enregistrer", saving.value, canSave, {
        saving.value = true
        error.value = null
        // A blank password is sent as null.
        val input = DriverInput(name.trim(), phone.trim(), moto.trim(), plate.trim(), password.trim().ifEmpty { null }, cityId)
        scope.launch { driverEditorSave(id, vm, input, created, error, onBack, saving) }
    }) {
        ErrorText(error.value)
        EditorCard {
            EditorField(name, { name = it.take(80) }, "Nom complet")
            EditorField(phone, { phone = it.take(20) }, "Téléphone (pour se connecter)", "08X XXX XXXX", KeyboardType.Phone)
            EditorField(moto, { moto = it.take(40) }, "Moto", "Haojue rouge")
            EditorField(plate, { plate = it.take(20) }, "Plaque")
            // The password field exists only for a new driver.
            if (id == null) EditorField(password, { password = it.take(40) }, "Mot de passe (facultatif)", supportingText = "Laissez vide : un mot de passe est créé.")
        }
        EditorSectionLabel("Ville")
        ChipRow(vm.cityList.map { it.id }, cityId, { c -> vm.cityById(c)?.name ?: c }, { cityId = it })
    }
    // The dialog appears once created holds a pair. An empty onDismissRequest keeps it from
    // closing on outside taps or back; only "Terminé" clears it and calls onBack.
    created.value?.let { (driverName, pwd) ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("$driverName est enregistré") },
            text = { Text("Mot de passe : $pwd\nDonnez-le au livreur : il devra le changer à sa première connexion.") },
            confirmButton = { TextButton(onClick = { created.value = null; onBack() }) { Text("Terminé", color = Somba.ink) } },
        )
    }
}
