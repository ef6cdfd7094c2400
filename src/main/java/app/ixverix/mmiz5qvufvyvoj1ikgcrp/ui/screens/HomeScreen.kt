/*
 * Builds the home page from AppViewModel state: a scaffold whose header opens the commune sheet,
 * and a pull-to-refresh lazy list below it. The list has two modes, chosen by the trimmed search
 * query. With two or more characters it shows matching stores, then server product results, then a
 * loading or empty item, and stops there. Otherwise it shows banners, promoted products and the
 * store list for the current vm.stores state. Navigation leaves only through the onOpenStore,
 * onOpenProduct and onOpenAvail callbacks, and ad views and clicks are reported to vm.adSeen and
 * vm.adClicked. RxHintCard, StoreCard and ProductResultRow draw the pharmacy reminder, a store row
 * and a product search result.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.AdBannerCarousel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.CityItemContent
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.CityItemContentTypeLookup
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.CityItemKeyLookup
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.CityItemNoKey
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.CommuneSheet
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ErrorState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ProductThumb
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.RatingBadge
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.SombaHeader
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.SponsoredTag
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.StorePromoBanner
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.sombaFieldColors
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Accueil : la commune de livraison, la recherche de magasins et de produits, les bannières, les
 * produits en promotion et les magasins de la ville.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    vm: AppViewModel,
    onOpenStore: (String) -> Unit,
    /** Ouvre un magasin sur un produit (id du magasin, id du produit). */
    onOpenProduct: (String, String) -> Unit,
    /** Ouvre « Vérifier la disponibilité » (demande d'un médicament aux pharmacies). */
    onOpenAvail: () -> Unit,
) {
    // rememberSaveable keeps the sheet open across activity recreation, such as a rotation, where
    // plain remember would close it.
    var locationOpen by rememberSaveable { mutableStateOf(false) }
    // The focus manager is handed to the store and product item content built further down.
    val focus = LocalFocusManager.current
    val query = vm.searchQuery
    // While stores are loading or have failed this is an empty list, so the name search below
    // finds no stores instead of needing its own state check.
    val stores = (vm.stores as? Loadable.Ready)?.data.orEmpty()

    // The sheet is not part of the scaffold; it is drawn after it, at the end of the function.
    Scaffold(
        containerColor = Somba.canvas,
        topBar = { SombaHeader(commune = vm.commune, onCommuneClick = { locationOpen = true }, city = vm.city.name) },
    ) { innerPadding ->
        PullToRefreshBox(
            isRefreshing = vm.refreshingStores,
            onRefresh = { vm.loadStores(pullToRefresh = true) },
            modifier = Modifier.fillMaxSize().padding(innerPadding),
        ) {
            // The 24 dp bottom padding leaves room under the last store card.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                // With more than one city served, the customer picks his. The row is there from the start, empty until they come:
                // its top padding gives it a height, or the list would take the search field as its first item and keep it.
                val cities = vm.cities.filter { it.active }
                item("cities") {
                    LazyRow(
                        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // With zero or one active city nothing is added, and the LazyRow stays as
                        // an empty strip. Each city is keyed by its id.
                        if (cities.size > 1) items(cities.size, key = CityItemKeyLookup({ it.id }, cities), contentType = CityItemContentTypeLookup(CityItemNoKey, cities)) {
                            // The current vm.cityId goes in with each city, and vm::selectCity is
                            // the handler.
                            CityItemContent(cities[it], vm.cityId, vm::selectCity)
                        }
                    }
                }
                // The field shows vm.searchQuery untrimmed, and edits go through
                // SearchQueryUpdater(vm). The clear button appears only when the query is
                // non-empty, and it resets the query through vm.updateSearch("").
                item("search") {
                    OutlinedTextField(
                        value = query,
                        onValueChange = SearchQueryUpdater(vm),
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        placeholder = ComposableSingletonsHomeScreen.searchPlaceholder,
                        leadingIcon = ComposableSingletonsHomeScreen.searchIcon,
                        trailingIcon = if (query.isEmpty()) null else {
                            { IconButton(onClick = { vm.updateSearch("") }, content = ComposableSingletonsHomeScreen.clearSearchIcon) }
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(18.dp),
                        colors = sombaFieldColors(),
                    )
                }
                // From two letters on, the page shows the results: stores whose name matches, then
                // the products that the server finds.
                val terms = query.trim()
                // Example: a query of "  ph " trims to "ph", length 2, so the page switches to
                // results. A query of "p" keeps the normal home list.
                if (terms.length >= 2) {
                    // Store matching is local: a case-insensitive substring test on names that are
                    // already loaded. Product results come from vm.searchResults.
                    val matches = stores.filter { it.name.contains(terms, ignoreCase = true) }
                    val results = vm.searchResults
                    // Store matches get a content type but no key, unlike the keyed store list
                    // further down.
                    items(matches.size, contentType = StoreItemContentTypeLookup(NullContentTypeFunction, matches)) { StoreItemContent(matches, vm, focus, onOpenStore).invoke(this, it) }
                    items(results.size, contentType = ProductItemContentTypeLookup(NullKeyFunction, results)) { ProductItemContent(results, focus, vm, onOpenProduct).invoke(this, it) }
                    // While a search is running, the loading item takes the place of the "no
                    // results" item. That item appears only when the search is idle and both lists
                    // are empty.
                    if (vm.searching) item(content = ComposableSingletonsHomeScreen.loadingItem)
                    else if (matches.isEmpty() && results.isEmpty()) item(content = ComposableSingletonsHomeScreen.noResultsItem)
                    // Ends the list builder, so banners, promos and the store list are not added
                    // in search mode. The city row and the search field stay, because they were
                    // added first.
                    return@LazyColumn
                }
                // A banner click is always recorded first. It navigates only when the banner names
                // a target store: to the product inside that store if a product id is set,
                // otherwise to the store.
                item("banners") {
                    AdBannerCarousel(
                        banners = vm.banners,
                        onSeen = { vm.adSeen(it.id) },
                        onOpen = { banner ->
                            vm.adClicked(banner.id, banner.targetStoreId)
                            val storeId = banner.targetStoreId ?: return@AdBannerCarousel
                            val productId = banner.targetProductId
                            if (productId != null) onOpenProduct(storeId, productId) else onOpenStore(storeId)
                        },
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
                // The promo row is added only when there are promos, so an empty horizontal row
                // never takes space.
                if (vm.homePromos.isNotEmpty()) {
                    item("promos") {
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            val promos = vm.homePromos
                            // Promos are keyed by product id, so a row keeps its identity when the
                            // list changes.
                            items(promos.size, key = ProductItemKeyLookup({ it.id }, promos), contentType = ProductItemContentTypeLookup(NullKeyFunction, promos)) { index ->
                                val p = promos[index]
                                // A click counts as an ad click only for promos that carry an
                                // adId. Every promo then opens its product in its own store.
                                ProductItem(
                                    p,
                                    onOpen = {
                                        p.adId?.let { vm.adClicked(it, p.storeId) }
                                        onOpenProduct(p.storeId, p.id)
                                    },
                                    onSeen = vm::adSeen,
                                )
                            }
                        }
                    }
                }
                // The retry after a failure calls loadStores() without the pull-to-refresh flag,
                // unlike the refresh gesture.
                when (val state = vm.stores) {
                    Loadable.Loading -> item(content = ComposableSingletonsHomeScreen.loadingItem)
                    is Loadable.Failed -> item { ErrorState(message = state.message, onRetry = { vm.loadStores() }) }
                    is Loadable.Ready -> {
                        // The prescription reminder appears once, and only when at least one
                        // loaded store is a pharmacy.
                        if (state.data.any { it.isPharmacy }) item(content = ComposableSingletonsHomeScreen.rxHintItem)
                        // The availability button needs both a pharmacy and vm.hours?.availEnabled
                        // equal to true. A null hours value hides it.
                        if (state.data.any { it.isPharmacy } && vm.hours?.availEnabled == true) item {
                            OutlinedButton(onClick = onOpenAvail, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                                ComposableSingletonsAvailScreen.verifyAvailabilityText()
                            }
                        }
                        // A label comes before the store rows, which are keyed by store id.
                        item(content = ComposableSingletonsHomeScreen.storesLabelItem)
                        items(state.data.size, key = StoreItemKeyLookup({ it.id }, state.data), contentType = StoreItemContentTypeLookup(NullContentTypeFunction, state.data)) {
                            StoreItemContent(state.data, vm, focus, onOpenStore).invoke(this, it)
                        }
                    }
                }
            }
        }
    }

    // Choosing a commune updates the view model and then closes the sheet; dismissing only closes
    // it. When the city lists no communes, SombaConfig.COMMUNES is offered instead.
    if (locationOpen) {
        CommuneSheet(
            vm.commune,
            { vm.selectCommune(it); locationOpen = false },
            { locationOpen = false },
            vm.city.communes.ifEmpty { SombaConfig.COMMUNES },
            vm.city.name,
        )
    }
}

/** Icônes propres à certains magasins (id → emoji) ; les autres magasins prennent le caddie. */
internal val featured: Map<String, String> = emptyMap()

/** Rappel : une ordonnance s'envoie depuis la page d'une pharmacie. */
@Composable
internal fun RxHintCard() {
    // The outer padding acts as a margin. Clipping comes before background so the soft green fills
    // the rounded shape, and the inner 14 dp padding insets the content.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Somba.greenSoft)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("💊", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.width(12.dp))
        Text(
            "Une ordonnance ? Ouvrez une pharmacie et envoyez-la en photo : elle vous répond avec un devis.",
            style = MaterialTheme.typography.bodySmall,
            color = Somba.greenDark,
        )
    }
}

/** Carte d'un magasin dans la liste de l'accueil. */
@Composable
internal fun StoreCard(store: Store, iconEmoji: String, commune: String, onClick: () -> Unit, modifier: Modifier) {
    // The caller's modifier is applied first, then full width and the card's own margins.
    Card(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(52.dp).clip(CircleShape).background(Somba.yellowSoft),
                    contentAlignment = Alignment.Center,
                ) { Text(iconEmoji, style = MaterialTheme.typography.headlineSmall) }
                Spacer(Modifier.width(12.dp))
                // The weighted column takes the width left after the icon, so the rating badge
                // stays at the right end. Long names and taglines are cut to one ellipsized line.
                Column(Modifier.weight(1f)) {
                    if (store.adId != null) SponsoredTag()
                    Text(store.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(store.tagline, style = MaterialTheme.typography.bodySmall, color = Somba.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Null entries are dropped before joining. Example: 25 minutes, a store in
                    // commune A while the user is in commune B, store closed gives "25 min ·
                    // Livraison X · A · Fermé", where X is fc(deliveryFee), drawn in the muted
                    // colour. For an open store in the user's own commune it gives only the first
                    // two parts, drawn in green.
                    Text(
                        listOfNotNull(
                            "${store.deliveryMinutes} min",
                            "Livraison ${fc(store.deliveryFee)}",
                            store.commune?.takeIf { it != commune },
                            if (store.openNow) null else "Fermé",
                        ).joinToString(" · "),
                        style = MaterialTheme.typography.labelMedium,
                        color = if (store.openNow) Somba.green else Somba.muted,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                RatingBadge(store.rating, store.ratingCount, Modifier)
            }
            // The promo banner goes under the row, and only when the store has one.
            store.promo?.let { StorePromoBanner(it) }
        }
    }
}

/** Ligne d'un produit trouvé par la recherche ; elle ouvre le magasin sur ce produit. */
@Composable
internal fun ProductResultRow(p: Product, onClick: () -> Unit) {
    // The row only reports the click; the caller decides where it leads.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            ProductThumb(p, size = 52.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                if (p.adId != null) SponsoredTag()
                // The full name may wrap to two lines. A null storeName shows as an empty line
                // rather than the text "null".
                Text(p.fullName, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(p.storeName.orEmpty(), style = MaterialTheme.typography.bodySmall, color = Somba.muted, maxLines = 1)
            }
            // The price sits outside the weighted column, so it always stays visible at the right
            // edge.
            Text(fc(p.price), style = MaterialTheme.typography.titleSmall, color = Somba.green, fontWeight = FontWeight.Bold)
        }
    }
}
