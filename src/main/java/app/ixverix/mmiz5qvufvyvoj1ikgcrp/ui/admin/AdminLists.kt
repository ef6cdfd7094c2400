/*
 * Admin catalogue screens for products, stores and drivers, all driven by an AdminViewModel that
 * holds each list as a Loadable state alongside the search query, store filter, refreshing flag
 * and per-driver busy flags. Each section starts its loads from a LaunchedEffect keyed on Unit. It
 * wraps its list in a PullToRefreshBox whose refresh calls the same loader with refresh = true,
 * and passes the state to AdminLoadable, which gives the loaded list to the content lambda. Rows
 * report taps and switch changes back through callbacks, so the view model stays the only owner of
 * the data. The drivers section also polls live driver positions every 30 seconds and shows them
 * as pins on a map card that opens a full-screen dialog.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Driver
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LiveDriver
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.prettyPhone
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.MapPin
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.MapPreview
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.FullMapDialog
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.minutesAgo
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ProductThumb
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ratingText
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import kotlinx.coroutines.delay

// Catalogue produits, magasins et livreurs (avec carte des livraisons en cours).

@Composable
fun AdminProductsSection(vm: AdminViewModel, onEdit: (String) -> Unit) {
    // Keyed on Unit, this effect runs once each time the section enters composition, not on every
    // recomposition, so leaving the tab and coming back reloads the products.
    LaunchedEffect(Unit) {
        vm.loadProducts()
        // Les magasins servent au filtre ; on ne les charge que s'ils manquent.
        if (vm.stores !is Loadable.Ready) vm.loadStores()
    }
    // Until stores reach the Ready state, this falls back to an empty list, so the chip row shows
    // only the all-stores chip.
    val stores = (vm.stores as? Loadable.Ready)?.data.orEmpty()
    // A leading null stands for "all stores": its label becomes "Tous les magasins" and tapping it
    // calls filterProducts(null).
    val all = listOf<Store?>(null) + stores
    Column(Modifier.fillMaxSize()) {
        // Selection matches chip ids against vm.productStore. With a null filter, the null chip
        // matches (null == null). An id that belongs to no loaded store also yields null from
        // firstOrNull, so the all-stores chip then shows as selected.
        ChipRow(
            options = all,
            selected = all.firstOrNull { it?.id == vm.productStore },
            label = { it?.name ?: "Tous les magasins" },
            onSelect = { vm.filterProducts(it?.id) },
        )
        // Recherche par nom, format ou rayon (filtrage local de la liste chargée).
        TextField(
            value = vm.productQuery,
            onValueChange = { vm.productQuery = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 8.dp),
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                cursorColor = Somba.green,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
            placeholder = { Text("Rechercher un produit, un format, un rayon…") },
            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
            trailingIcon = {
                if (vm.productQuery.isNotEmpty()) {
                    // The clear button appears only while the query is non-empty, and it resets
                    // the query so the full list shows again.
                    IconButton(onClick = { vm.productQuery = "" }) {
                        Icon(Icons.Outlined.Close, contentDescription = "Effacer")
                    }
                }
            },
        )
        // The refreshing flag is a single view-model field shared by all three sections, not one
        // per list.
        PullToRefreshBox(
            isRefreshing = vm.refreshing,
            onRefresh = { vm.loadProducts(pull = true) },
            modifier = Modifier.fillMaxSize(),
        ) {
            // Retry calls the plain loader without refresh = true, unlike the pull gesture.
            AdminLoadable(
                state = vm.products,
                onRetry = { vm.loadProducts() },
                emptyEmoji = "🛒",
                emptyTitle = "Aucun produit",
                emptyMessage = "Touchez « Ajouter » en haut pour créer le premier produit.",
            ) { list ->
                val query = vm.productQuery.trim()
                // The query is trimmed and matched as a case-insensitive substring against name,
                // format or aisle. For example, "  lait " becomes "lait" and matches a product
                // named "Lait entier". The filter is recomputed on every recomposition from the
                // loaded list, with no new request.
                val shown = if (query.isEmpty()) list else list.filter {
                    it.name.contains(query, ignoreCase = true) ||
                        it.format.contains(query, ignoreCase = true) ||
                        it.aisle.contains(query, ignoreCase = true)
                }
                // The out-of-stock count covers the whole loaded list, not just the filtered rows.
                // With a search active, the header can read "2 produits · 5 en rupture".
                val outOfStock = list.count { !it.inStock }
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Header pluralisation adds "s" only above one: 0 gives "0 produit", 1 gives
                    // "1 produit", 3 gives "3 produits".
                    item(key = "count") {
                        Text(
                            "${shown.size} produit" + (if (shown.size > 1) "s" else "") +
                                (if (outOfStock > 0) " · $outOfStock en rupture" else ""),
                            color = Somba.muted,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.padding(start = 4.dp),
                        )
                    }
                    // This message appears when the filter leaves no rows, and it quotes the
                    // trimmed query.
                    if (shown.isEmpty()) item(key = "none") {
                        Text(
                            "Aucun produit ne correspond à « $query ».",
                            color = Somba.muted,
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                    // Rows are keyed by product id, so ids must be unique within the list; a
                    // LazyColumn rejects duplicate keys. The toggle passes the whole product to
                    // the view model.
                    items(shown, key = { it.id }) { p ->
                        AdminProductRow(product = p, onClick = { onEdit(p.id) }, onToggle = { vm.toggleStock(p) })
                    }
                }
            }
        }
    }
}

/**
 * Shows one product as a clickable card: a tap opens the editor through onClick, and the trailing
 * switch reports a stock change through onToggle. An out-of-stock product has its thumbnail faded
 * to 45% opacity and a "Rupture" label in place of "En stock".
 */
@Composable
internal fun AdminProductRow(product: Product, onClick: () -> Unit, onToggle: () -> Unit, modifier: Modifier = Modifier) {
    Card(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.alpha(if (product.inStock) 1f else 0.45f)) { ProductThumb(product, size = 54.dp) }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(product.fullName, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // When storeName is null, the raw storeId is shown instead, followed by the aisle.
                Text(
                    "${product.storeName ?: product.storeId} · ${product.aisle}",
                    color = Somba.muted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(fc(product.price), color = Somba.green, style = MaterialTheme.typography.titleSmall)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The new checked value is ignored and onToggle takes no argument. The switch only
                // reflects product.inStock, so it changes position only once the caller supplies
                // an updated product.
                Switch(
                    checked = product.inStock,
                    onCheckedChange = { onToggle() },
                    modifier = Modifier.semantics { contentDescription = if (product.inStock) "En stock" else "Rupture de stock" },
                    colors = sombaSwitchColors(),
                )
                Text(
                    if (product.inStock) "En stock" else "Rupture",
                    color = if (product.inStock) Somba.green else Somba.onYellow,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Lists stores with pull-to-refresh. Each row opens the editor by store id, and its switch shows or
 * hides the store for customers.
 */
@Composable
fun AdminStoresSection(vm: AdminViewModel, onEdit: (String) -> Unit) {
    // As with products, the load runs each time the section enters composition.
    LaunchedEffect(Unit) { vm.loadStores() }
    PullToRefreshBox(
        isRefreshing = vm.refreshing,
        onRefresh = { vm.loadStores(pull = true) },
        modifier = Modifier.fillMaxSize(),
    ) {
        AdminLoadable(
            state = vm.stores,
            onRetry = { vm.loadStores() },
            emptyEmoji = "🏪",
            emptyTitle = "Aucun magasin",
            emptyMessage = "Touchez « Ajouter » en haut pour créer un magasin.",
        ) { list ->
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Rows are keyed by store id; a tap opens the editor with that id.
                items(
                    list.size,
                    key = AdminStoreItemsKeyLookup({ (it as Store).id }, list),
                    contentType = AdminStoreItemsContentTypeLookup(AdminStoreItemsDefaultKey, list),
                ) { AdminStoresItemContent(list, { s -> onEdit(s.id) }, vm, it) }
            }
        }
    }
}

/**
 * Lists drivers, with a live-deliveries map card on top when any driver is out delivering. Driver
 * ids are Long, unlike the String ids used for products and stores.
 */
@Composable
fun AdminDriversSection(vm: AdminViewModel, onEdit: (Long) -> Unit) {
    LaunchedEffect(Unit) { vm.loadDrivers() }
    // Rafraîchit la carte des livraisons en cours toutes les 30 s
    // (la boucle s'arrête quand l'écran quitte la composition).
    LaunchedEffect(Unit) {
        // The first live load happens immediately, then every 30 seconds. The coroutine is
        // cancelled during delay when the effect leaves composition, which ends the loop.
        // Pull-to-refresh reloads only the driver list, not the live positions.
        while (true) {
            vm.loadLiveDrivers()
            delay(30_000L)
        }
    }
    PullToRefreshBox(
        isRefreshing = vm.refreshing,
        onRefresh = { vm.loadDrivers(pull = true) },
        modifier = Modifier.fillMaxSize(),
    ) {
        AdminLoadable(
            state = vm.drivers,
            onRetry = { vm.loadDrivers() },
            emptyEmoji = "🛵",
            emptyTitle = "Aucun livreur",
            emptyMessage = "Touchez « Ajouter » en haut pour enregistrer votre premier motard.",
        ) { list ->
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The map card is added only when the live list is non-empty. Its fixed key keeps
                // it distinct from the driver rows, which are keyed by numeric id.
                if (vm.liveDrivers.isNotEmpty()) {
                    item(key = "live-map") { LiveDeliveriesCard(vm.liveDrivers) }
                }
                // busy comes from the view model for each driver and disables that row's active
                // toggle while an update is pending.
                items(list, key = { it.id }) { d ->
                    DriverRow(
                        driver = d,
                        busy = vm.busy(d),
                        onClick = { onEdit(d.id) },
                        onSetActive = { vm.setDriverActive(d, it) },
                    )
                }
            }
        }
    }
}

/** Carte des livraisons en cours : motards (vert) et adresses de livraison
 *  (jaune) des commandes en route. */
@Composable
private fun LiveDeliveriesCard(list: List<LiveDriver>) {
    // rememberSaveable keeps the dialog open across configuration changes such as rotation.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // The non-null assertion on point below cannot fail, because only drivers with a point pass
    // this filter.
    val located = list.filter { it.point != null }
    // The "d-" and "o-" prefixes keep driver and order pin ids apart even when the raw ids
    // coincide. Order pins come from every driver, including drivers with no position. For
    // example, three drivers with two located, carrying four orders of which three have a delivery
    // point, give five pins.
    val pins = located.map {
        MapPin("d-" + it.id, it.point!!, "🛵", Somba.green)
    } + list.flatMap { it.orders }.mapNotNull { o ->
        o.deliveryPoint?.let { MapPin("o-" + o.id, it, "🏠", Somba.yellow) }
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        onClick = { expanded = true },
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // With no pins at all, the map preview is skipped, but the card and its text still
            // show.
            if (pins.isNotEmpty()) {
                MapPreview(
                    pins = pins,
                    modifier = Modifier.fillMaxWidth().height(160.dp),
                    zoom = 12.0,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "Carte des livraisons en cours (${list.size})",
                        color = Somba.green,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // The subtitle counts drivers without a point. For example, four live drivers
                    // with three located gives "1 livreur(s) sans position récente".
                    Text(
                        if (located.size < list.size)
                            "${list.size - located.size} livreur(s) sans position récente"
                        else "Positions mises à jour toutes les 30 secondes",
                        color = Somba.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text("Agrandir", color = Somba.green, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
    if (expanded) {
        // The dialog lists at most the first five drivers and summarises the rest in a count line.
        FullMapDialog(
            title = "Livraisons en cours",
            subtitle = "${list.size} motard(s) en route",
            pins = pins,
            onClose = { expanded = false },
        ) {
            list.take(5).forEach { d ->
                Column {
                    // The plate is appended after a separator only when it is non-null.
                    Text("🛵 ${d.name}${d.plate?.let { " · $it" } ?: ""}",
                        color = Somba.ink, style = MaterialTheme.typography.titleSmall)
                    // Each order shows as number, customer and commune. The position age comes
                    // from locationAt through minutesAgo, or "position inconnue" when no timestamp
                    // is set.
                    Text(
                        d.orders.joinToString(" · ") { o -> "${o.number} → ${o.customerName}, ${o.commune}" }
                            + (d.locationAt?.let { " · il y a ${minutesAgo(it)} min" } ?: " · position inconnue"),
                        color = Somba.muted,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // For example, eight live drivers show five entries and then "+ 3 autre(s)".
            if (list.size > 5) {
                Text("+ ${list.size - 5} autre(s)", color = Somba.muted, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * Shows a driver card with an initial avatar, phone, vehicle and order details, optional rating
 * and tips, and an active toggle. The card tap and the toggle are separate targets: onClick opens
 * the editor, and onSetActive receives the requested state.
 */
@Composable
internal fun DriverRow(driver: Driver, busy: Boolean, onClick: () -> Unit, onSetActive: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    val haptics = LocalHapticFeedback.current
    Card(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Row(Modifier.padding(start = 12.dp, top = 12.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(48.dp).clip(CircleShape).background(if (driver.active) Somba.yellow else Somba.line),
                contentAlignment = Alignment.Center,
            ) {
                // The avatar letter comes from the trimmed name. A blank name gives an empty
                // string rather than an error.
                Text(driver.name.trim().take(1).uppercase(), color = Somba.onYellow, fontSize = 20.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(driver.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(prettyPhone(driver.phone), color = Somba.muted, style = MaterialTheme.typography.bodySmall)
                // Moto and plate are joined only when present, then the active-order count is
                // appended when above zero. A driver with neither field and no orders gets an
                // empty line.
                val meta = listOfNotNull(driver.moto, driver.plate).joinToString(" · ") +
                    if (driver.activeOrders > 0) " · ${driver.activeOrders} en cours" else ""
                Text(meta, color = if (driver.activeOrders > 0) Somba.green else Somba.muted, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                // Note moyenne et total des pourboires, dès qu'il y a de l'activité.
                if (driver.ratingCount > 0 || driver.tipsTotal > 0) {
                    // Each part appears only when its data exists. For example, a null rating with
                    // 5000 in tips shows only the tips text, and a rating of 4.5 with no tips
                    // shows only the stars part.
                    val stats = listOfNotNull(
                        driver.rating?.let { "★ ${ratingText(it)} (${driver.ratingCount} avis)" },
                        driver.tipsTotal.takeIf { it > 0 }?.let { "Pourboires ${fc(it)}" },
                    ).joinToString(" · ")
                    Text(stats, color = Somba.onYellow, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                }
            }
            // The whole column is the toggle target, with the Switch role for accessibility. It is
            // disabled while busy, so repeat taps cannot send a second change. Haptic feedback
            // fires before onSetActive receives the new value.
            Column(
                Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .toggleable(
                        value = driver.active,
                        enabled = !busy,
                        role = Role.Switch,
                        onValueChange = {
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            onSetActive(it)
                        },
                    )
                    .semantics { contentDescription = driver.name + if (driver.active) " actif" else " désactivé" }
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // Le switch est passif : c'est la colonne entière qui est basculable.
                    Switch(
                        checked = driver.active,
                        onCheckedChange = null,
                        enabled = !busy,
                        colors = sombaSwitchColors(),
                    )
                    // While busy, a small spinner is drawn over the disabled switch in the same
                    // Box.
                    if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = Somba.green, strokeWidth = 2.dp)
                }
                Text(
                    if (driver.active) "Actif" else "Désactivé",
                    color = if (driver.active) Somba.green else Somba.muted,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
