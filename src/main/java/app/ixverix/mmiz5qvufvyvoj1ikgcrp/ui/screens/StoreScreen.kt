/*
 * Shows one store's catalogue as a single scrolling list: a pinned row of aisle chips, an optional
 * promo banner, a prescription card for pharmacies, then each aisle's header followed by its
 * products, and a reviews block at the end. Products are loaded through the view model when the
 * store id changes and read back from vm.products, so the screen shows a spinner, an error with
 * retry, or the list. Chip highlighting, chip scrolling and the focus scroll all use the same
 * item-index arithmetic, which must match the order in which the LazyColumn emits items. Quantity
 * changes and prescription requests go to the view model, and a confirmation dialog appears
 * whenever it reports a pending store switch.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.ShoppingBasket
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ErrorState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.QuantityStepper
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.RatingBadge
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ProductThumb
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.SponsoredTag
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.PrescriptionSheet
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.StorePromoBanner
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.aisleIcon
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ratingText
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every index computed in this function assumes the LazyColumn keeps this item order: chips
 * header, promo, prescription card, then one header plus its products per aisle, then reviews.
 * Adding, removing or reordering an item shifts all of those indices.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun StoreScreen(
    vm: AppViewModel,
    storeId: String,
    onBack: () -> Unit,
    onOpenCart: () -> Unit,
    /** Met en surbrillance un produit précis et fait défiler la liste jusqu'à lui. */
    focusProductId: String? = null
) {
    // A null store still renders: the title falls back to a generic name, and the promo, pharmacy
    // card and prescription sheet are skipped.
    val store = vm.storeById(storeId)
    val storeName = store?.name ?: "Magasin"

    // Keyed on storeId, so the load runs on first composition and again only when another store is
    // shown, not on every recomposition.
    LaunchedEffect(storeId) { vm.loadProducts(storeId) }

    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // A missing map entry is treated as Loading, so the spinner shows until the view model stores
    // a result for this id.
    val state = vm.products[storeId] ?: Loadable.Loading

    // Produits regroupés par rayon (dans l'ordre des rayons de la configuration).
    val grouped: List<Pair<String, List<Product>>> = remember(state) {
        // Any state other than Ready gives an empty list, so grouped is empty while loading or
        // after a failure. Products whose aisle is in neither configured list are left out. Empty
        // aisles are dropped, so no header is emitted without products and the chip row matches
        // the emitted headers.
        val products = (state as? Loadable.Ready)?.data.orEmpty()
        (SombaConfig.AISLES + SombaConfig.PHARMACY_AISLES).mapNotNull { aisle ->
            val items = products.filter { it.aisle == aisle }
            if (items.isEmpty()) null else aisle to items
        }
    }

    // Index du premier rayon : après l'en-tête des chips, la bannière promo et,
    // pour une pharmacie, la carte ordonnance.
    val isPharmacy = store?.isPharmacy == true
    // Counts the chips header, the promo banner when there is one and, for a pharmacy, the
    // prescription card. The aisle index maps and the reviews index are all built on this offset.
    val firstAisleIndex = 1 + (if (store?.promo != null) 1 else 0) + (if (isPharmacy) 1 else 0)

    // Index de l'en-tête de chaque rayon dans la liste.
    val aisleStart: Map<String, Int> = remember(grouped, firstAisleIndex) {
        // Each aisle takes its header plus its products, so the starts accumulate. With
        // firstAisleIndex 2 and aisles of 3 and 2 products, the headers sit at 2 and at 2 + 3 + 1
        // = 6. associate keeps insertion order, and currentAisle relies on that order.
        var index = firstAisleIndex
        grouped.associate { (aisle, items) ->
            val start = index
            index += items.size + 1
            aisle to start
        }
    }

    // Rayon en cours d'affichage, pour mettre en évidence le bon chip.
    val currentAisle by remember(aisleStart) {
        derivedStateOf {
            // derivedStateOf reads the scroll position but only triggers recomposition of the
            // chips when the chosen aisle actually changes.
            val first = listState.firstVisibleItemIndex
            // Picks the last aisle whose header index is at most one past the first visible item.
            // With headers at 2 and 6 and first visible item 5, 6 ≤ 6 selects the second aisle.
            // Near the top (first visible 0, so 1 < 2) nothing matches and the first aisle is
            // used. An empty grouped gives null, and no chip is selected.
            aisleStart.entries.lastOrNull { it.value <= first + 1 }?.key
                ?: grouped.firstOrNull()?.first
        }
    }

    // Fait défiler jusqu'au produit visé et le surligne brièvement.
    var highlighted by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(grouped, focusProductId) {
        // Nothing happens until grouped is non-empty, that is, until products are Ready. Because
        // grouped is a key, the effect runs again when the product list is reloaded.
        if (focusProductId != null && grouped.isNotEmpty()) {
            var index = firstAisleIndex
            for ((_, items) in grouped) {
                // index follows the current aisle's header position, using the same accumulation
                // as aisleStart. With that header at 6 and the product second in its aisle (hit
                // 1), the product is item 8 and the scroll targets item 7.
                val hit = items.indexOfFirst { it.id == focusProductId }
                if (hit >= 0) {
                    // The highlight is set before scrolling, so the row already has its highlight
                    // colour while it comes into view.
                    highlighted = focusProductId
                    // Le produit est à index + 1 + hit : on vise la ligne juste au-dessus.
                    listState.animateScrollToItem((index + hit).coerceAtLeast(0))
                    // After 2.5 s the highlight is cleared and ProductRow animates its background
                    // back. The loop stops at the first aisle holding the id; an id found in no
                    // aisle causes no scroll and no highlight.
                    delay(2500)
                    highlighted = null
                    break
                }
                index += 1 + items.size
            }
        }
    }

    val cart = vm.cart
    // The floating cart button only shows when the cart belongs to this store and is not empty; a
    // cart from another store stays hidden on this screen.
    val cartForStore = cart.storeId == storeId && !cart.isEmpty
    var showPrescription by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(storeName, maxLines = 1, style = MaterialTheme.typography.titleLarge)
                        Text(
                            store?.let { info ->
                                listOfNotNull(
                                    info.rating?.let { "★ ${ratingText(it)} (${info.ratingCount})" } ?: "Nouveau",
                                    info.commune,
                                    "${info.deliveryMinutes} min",
                                    info.tagline
                                ).joinToString(" · ")
                            } ?: "Magasin partenaire",
                            color = Color.White.copy(alpha = 0.78f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Retour") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Somba.Green,
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White
                )
            )
        },
        floatingActionButton = {
            AnimatedVisibility(
                visible = cartForStore,
                enter = scaleIn() + slideInVertically { it },
                exit = scaleOut() + slideOutVertically { it }
            ) {
                ExtendedFloatingActionButton(
                    text = {
                        Text(
                            when {
                                // cart.isEmpty and cart.lines differ here. A cart holding only a
                                // prescription is not empty but has no lines, so the label
                                // mentions the prescription without a subtotal.
                                cart.hasRx && cart.lines.isEmpty() ->
                                    "Voir le panier · Ordonnance"
                                cart.hasRx ->
                                    "Voir le panier · ${fc(cart.subtotal)} + ordonnance"
                                else ->
                                    "Voir le panier · ${fc(cart.subtotal)}"
                            },
                            style = MaterialTheme.typography.titleMedium
                        )
                    },
                    icon = { Icon(Icons.Rounded.ShoppingBasket, null) },
                    onClick = onOpenCart,
                    shape = RoundedCornerShape(20.dp),
                    containerColor = Somba.Yellow,
                    contentColor = Somba.OnYellow
                )
            }
        },
        containerColor = Somba.Canvas
    ) { padding ->
        when (state) {
            Loadable.Loading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Somba.Green)
            }
            is Loadable.Failed -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                // Retry calls loadProducts with true as the second argument, unlike the initial
                // load in the LaunchedEffect.
                ErrorState(message = state.message, onRetry = { vm.loadProducts(storeId, true) })
            }
            is Loadable.Ready -> {
                // Only the top inset is applied as a modifier. The bottom inset plus 104 dp goes
                // into contentPadding, which leaves extra scrollable room below the reviews block
                // instead of clipping the list.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(top = padding.calculateTopPadding()),
                    state = listState,
                    contentPadding = PaddingValues(bottom = padding.calculateBottomPadding() + 104.dp)
                ) {
                    // Chips des rayons.
                    stickyHeader(key = "chips") {
                        // The sticky header is item 0, which is why firstAisleIndex starts at 1.
                        // Its opaque Canvas background covers the rows that scroll beneath the
                        // pinned chips.
                        LazyRow(
                            modifier = Modifier.fillMaxWidth().background(Somba.Canvas),
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // One chip per non-empty aisle, in grouped order. A tap looks up the
                            // aisle's header in aisleStart and scrolls it to the top, launched in
                            // the remembered scope because onClick is not a suspend context.
                            items(grouped.map { it.first }) { aisle ->
                                val selected = currentAisle == aisle
                                FilterChip(
                                    selected = selected,
                                    onClick = {
                                        aisleStart[aisle]?.let { index ->
                                            scope.launch { listState.animateScrollToItem(index) }
                                        }
                                    },
                                    label = { Text(aisle) },
                                    leadingIcon = if (selected) {
                                        { Icon(Icons.Rounded.Check, null, modifier = Modifier.size(16.dp)) }
                                    } else null,
                                    colors = FilterChipDefaults.filterChipColors(
                                        containerColor = Somba.YellowSoft,
                                        labelColor = Somba.OnYellow,
                                        selectedContainerColor = Somba.Green,
                                        selectedLabelColor = Color.White
                                    )
                                )
                            }
                            item(key = "chip-reviews") {
                                // This chip is never selected. Its target is recomputed on each
                                // click as firstAisleIndex plus each aisle's header and products,
                                // which lands on the reviews item: with 2 and aisles of 3 and 2
                                // products, 2 + 4 + 3 = 9.
                                FilterChip(
                                    selected = false,
                                    onClick = {
                                        val reviewsIndex = firstAisleIndex + grouped.sumOf { it.second.size + 1 }
                                        scope.launch { listState.animateScrollToItem(reviewsIndex) }
                                    },
                                    label = { Text("Points forts") },
                                    leadingIcon = { Icon(Icons.Rounded.Star, null, modifier = Modifier.size(16.dp)) },
                                    colors = FilterChipDefaults.filterChipColors(
                                        containerColor = Somba.YellowSoft,
                                        labelColor = Somba.OnYellow,
                                        iconColor = Somba.OnYellow
                                    ),
                                    border = null
                                )
                            }
                        }
                    }
                    // Emitted only when the store has a promo, which matches the promo term in
                    // firstAisleIndex.
                    store?.promo?.let { promo -> item(key = "promo") { StorePromoBanner(promo) } }
                    // Ordonnance dans une pharmacie.
                    if (isPharmacy && store != null) item(key = "rx") {
                        // A prescription held in a cart from another store is ignored, so the card
                        // shows the send button rather than a photo count.
                        val current = cart.rx?.takeIf { cart.storeId == storeId }
                        PharmacyCard(
                            open = store.openNow,
                            hours = store.hoursLabel,
                            rxPhotos = current?.photos?.size ?: 0,
                            onSend = { showPrescription = true }
                        )
                    }
                    // Articles regroupés par rayon.
                    for ((aisle, items) in grouped) {
                        // Headers are keyed "h-" plus the aisle name, while product rows are keyed
                        // by product id.
                        item(key = "h-$aisle") { AisleHeader(aisle) }
                        // The quantity is read from the cart by product id on each recomposition,
                        // and changes go to vm.setQuantity together with the store name. A row is
                        // highlighted only while its id equals the focus id set by the effect
                        // above.
                        items(items, key = { it.id }) { product ->
                            ProductRow(
                                product = product,
                                quantity = cart.quantityOf(product.id),
                                highlighted = highlighted == product.id,
                                onPrescription = { showPrescription = true },
                                onQuantity = { qty -> vm.setQuantity(product, storeName, qty) }
                            )
                        }
                    }
                    // Avis sur le magasin en fin de liste.
                    item(key = "reviews") { StoreReviewsBlock(storeId) }
                }
            }
        }
    }

    // The sheet stays shown while the flag is set, and its close callback clears the flag. The
    // flag is set by both the pharmacy card and the prescription badge on product rows.
    if (showPrescription && store != null) {
        PrescriptionSheet(store, vm) { showPrescription = false }
    }

    // Shown whenever the view model holds a pending switch. Tapping outside or choosing to keep
    // the cart calls dismissSwitch, and only the confirm button calls confirmSwitch. The text
    // names the current cart's store and the target switch.storeName; a null switch.product
    // selects the wording about attaching the prescription.
    vm.pendingSwitch?.let { switch ->
        AlertDialog(
            onDismissRequest = vm::dismissSwitch,
            confirmButton = {
                TextButton(onClick = vm::confirmSwitch) { Text("Vider et changer") }
            },
            dismissButton = {
                TextButton(onClick = vm::dismissSwitch) { Text("Garder le panier") }
            },
            title = { Text("Changer de magasin ?") },
            text = {
                Text("Votre panier contient des produits de ${cart.storeName}. Une commande se fait dans un seul magasin. " +
                    if (switch.product == null) "Vider le panier et joindre l'ordonnance chez ${switch.storeName} ?"
                    else "Vider le panier et commencer chez ${switch.storeName} ?")
            }
        )
    }
}

/**
 * Modifier order matters here: the padding before clip acts as an outer margin, and the padding
 * after background is the inner spacing around the icon and the aisle name.
 */
@Composable
private fun AisleHeader(aisle: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Somba.GreenSoft)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(aisleIcon(aisle), null, tint = Somba.Green, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(8.dp))
        Text(aisle, style = MaterialTheme.typography.titleMedium, color = Somba.Green)
    }
}

@Composable
private fun ProductRow(
    product: Product,
    quantity: Int,
    highlighted: Boolean = false,
    onPrescription: () -> Unit,
    onQuantity: (Int) -> Unit
) {
    // The card colour animates whenever highlighted changes, so the focus highlight set and
    // cleared by StoreScreen fades in and out instead of switching at once.
    val background by animateColorAsState(
        targetValue = if (highlighted) Somba.YellowSoft else Color.White,
        label = "focus-bg"
    )
    // Out-of-stock rows stay listed. The thumbnail is dimmed to 45 % opacity, the name is muted, a
    // stock badge replaces the price and rating, and the stepper is disabled.
    val inStock = product.inStock
    // Once the product has a quantity above zero, the elevation rises from 0.5 dp to 2 dp and the
    // thumbnail background turns yellow.
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = background),
        elevation = CardDefaults.cardElevation(defaultElevation = if (quantity > 0) 2.dp else .5.dp)
    ) {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.alpha(if (inStock) 1f else .45f),
                contentAlignment = Alignment.TopStart
            ) {
                ProductThumb(
                    product = product,
                    size = 60.dp,
                    background = if (quantity > 0) Somba.YellowSoft else Somba.Canvas
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // A non-null adId is the only condition for the sponsored tag.
                if (product.adId != null) SponsoredTag(Modifier.padding(bottom = 2.dp))
                Text(
                    product.name,
                    style = MaterialTheme.typography.titleSmall,
                    color = if (inStock) Somba.Ink else Somba.Muted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // A blank format adds no line, so the row keeps its height.
                if (product.format.isNotBlank()) {
                    Text(product.format, style = MaterialTheme.typography.bodySmall, color = Somba.Muted, maxLines = 1)
                }
                if (!inStock) {
                    Text(
                        "Rupture de stock",
                        style = MaterialTheme.typography.labelMedium,
                        color = Somba.OnYellow,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Somba.YellowSoft)
                            .padding(horizontal = 8.dp, vertical = 2.dp)
                    )
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(fc(product.price), style = MaterialTheme.typography.titleMedium, color = Somba.Green)
                        // The rating badge appears after the price only when the product has a
                        // rating.
                        product.rating?.let { rating ->
                            Spacer(Modifier.width(8.dp))
                            RatingBadge(rating, product.ratingCount, Modifier, false)
                        }
                    }
                }
            }
            Spacer(Modifier.width(8.dp))
            // Prescription products get a clickable badge that opens the prescription sheet in
            // place of a quantity stepper, so their quantity cannot be changed from this row.
            if (product.prescription) {
                Text(
                    "Sur\nordonnance",
                    style = MaterialTheme.typography.labelMedium,
                    color = Somba.GreenDark,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(Somba.GreenSoft)
                        .clickable(onClickLabel = "Envoyer mon ordonnance", onClick = onPrescription)
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                )
            } else {
                // The stepper stays visible for out-of-stock products but is disabled through
                // enabled.
                QuantityStepper(
                    quantity = quantity,
                    productName = product.name,
                    onQuantity = onQuantity,
                    enabled = inStock
                )
            }
        }
    }
}

/**
 * Renders the pharmacy status line, a notice when closed, and then either the
 * attached-prescription summary or the send button. Both of those last two call onSend.
 */
@Composable
private fun PharmacyCard(open: Boolean, hours: String?, rxPhotos: Int, onSend: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = .5.dp)
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(if (open) Somba.Green else Somba.Muted)
                )
                Spacer(Modifier.width(8.dp))
                // A null hours value drops out of the list, leaving only the open or closed word.
                Text(
                    listOfNotNull(if (open) "Ouverte" else "Fermée", hours).joinToString(" · "),
                    style = MaterialTheme.typography.titleSmall,
                    color = if (open) Somba.GreenDark else Somba.Muted
                )
            }
            // The closed notice is extra: the send controls below are still shown when the
            // pharmacy is closed.
            if (!open) {
                Text(
                    "La pharmacie est fermée. Vous pourrez commander pendant ses heures d'ouverture.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Somba.OnYellow,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Somba.YellowSoft).padding(10.dp)
                )
            }
            // A positive count means a prescription for this store is already attached. The whole
            // row is clickable and calls onSend to change it.
            if (rxPhotos > 0) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Somba.GreenSoft)
                        .clickable(onClick = onSend)
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Rounded.CheckCircle, null, tint = Somba.Green)
                    Spacer(Modifier.width(10.dp))
                    // One photo gives "photo"; two or more gives "photos".
                    Text(
                        "Ordonnance jointe ($rxPhotos photo${if (rxPhotos > 1) "s" else ""})",
                        style = MaterialTheme.typography.titleSmall,
                        color = Somba.GreenDark,
                        modifier = Modifier.weight(1f)
                    )
                    Text("Modifier", style = MaterialTheme.typography.labelLarge, color = Somba.Green, fontWeight = FontWeight.Bold)
                }
            } else {
                // With no photos yet, a full-width send button is shown with a short hint below
                // it.
                Button(
                    onClick = onSend,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Somba.Green)
                ) {
                    Icon(Icons.Rounded.PhotoCamera, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Envoyer mon ordonnance", style = MaterialTheme.typography.titleMedium)
                }
                Text(
                    "Photographiez-la : la pharmacie vous envoie un devis. Sans ordonnance, ajoutez simplement les produits.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Somba.Muted
                )
            }
        }
    }
}
