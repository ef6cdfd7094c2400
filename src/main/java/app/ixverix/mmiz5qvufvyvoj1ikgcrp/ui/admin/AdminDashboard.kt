/*
 * Builds the admin dashboard screen in Jetpack Compose from the state held by an AdminViewModel.
 * AdminDashboardSection asks the view model to load when it appears and on pull-to-refresh. It
 * lays everything out in one LazyColumn: the period and city chip rows, a block chosen by the
 * dashboard's Loadable state, and driver earnings rows when they exist. dashboardItems turns a
 * ready Dashboard into cards for figures, claims, missing photos, cities, the circuit test and
 * each store. Tapping a driver's settle button only stores that row in local state; the
 * confirmation dialog then calls the settle reference and clears it.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Dashboard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.DriverEarningRow
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreStat
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ErrorState

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Held as a LazyItemScope lambda so it can be handed straight to a lazy list item() call.
 */
internal val storeHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Par magasin",
        style = MaterialTheme.typography.titleMedium,
        color = Somba.green,
        modifier = Modifier.padding(start = 4.dp, top = 4.dp),
    )
}

/**
 * Same LazyItemScope form as storeHeader. It is passed as the content of the stores-empty item
 * when the dashboard has no per-store rows.
 */
internal val emptySalesText: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Aucune vente sur cette période.",
        style = MaterialTheme.typography.bodyMedium,
        color = Somba.muted,
        modifier = Modifier.padding(start = 4.dp),
    )
}

/**
 * Typed as ColumnScope content so it can be passed as the body of a Column-based container. The
 * inner Row adds its own 14dp padding.
 */
internal val circuitTestCard: @Composable ColumnScope.() -> Unit = {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(14.dp).fillMaxWidth(),
    ) {
        // clip comes before background, so the yellow fill is drawn only inside the 12dp rounded
        // shape of the 40dp tile.
        Box(
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(Somba.yellow),
            contentAlignment = Alignment.Center,
        ) {
            // A null contentDescription keeps the icon away from accessibility services; the title
            // text next to it carries the meaning.
            Icon(Icons.Rounded.Science, null, tint = Somba.onYellow, modifier = Modifier.size(22.dp))
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column all width left after the 40dp tile, the 12dp gap and the
        // arrow, so the arrow stays at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text("Test du circuit", style = MaterialTheme.typography.titleSmall, color = Somba.onYellow)
            // maxLines = 2 cuts a longer hint at the second line.
            Text("Client, admin, magasin, livreur : vérifiez chaque étape",
                style = MaterialTheme.typography.bodySmall, color = Somba.onYellow.copy(alpha = .8f), maxLines = 2)
        }
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = Somba.onYellow)
    }
}

/**
 * The RowScope receiver matches the content slot of Material3 buttons.
 */
internal val confirmLabel: @Composable RowScope.() -> Unit = { Text("Confirmer", color = Somba.green, fontWeight = FontWeight.Bold) }

/**
 * Used as the content of the settle dialog's dismiss button.
 */
internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Annuler", color = Somba.muted) }

/**
 * Tableau de bord : période et ville, chiffres, réclamations, photos manquantes, test du circuit,
 * ventes par magasin et gains des livreurs à régler.
 */
@Composable
fun AdminDashboardSection(vm: AdminViewModel, onOpenFlowTest: () -> Unit, onOpenReviews: () -> Unit) {
    // The Unit key makes this run once each time the section enters composition, not on every
    // recomposition. Leaving and coming back runs the load again.
    LaunchedEffect(Unit) { vm.loadDashboard() }
    // Keyed on vm, so one SettleDriverReference is kept per view model instance and rebuilt only
    // when a different vm is passed.
    val settle = remember(vm) { SettleDriverReference(vm) }
    // Holds the driver row whose confirmation dialog is open; null means no dialog. It is separate
    // from vm.settling, which is checked with `in` to disable buttons.
    var settling by remember { mutableStateOf<DriverEarningRow?>(null) }
    // The pull gesture calls loadDashboard with pull = true. The first load and the retry both
    // call it without arguments.
    PullToRefreshBox(
        isRefreshing = vm.refreshing,
        onRefresh = { vm.loadDashboard(pull = true) },
        modifier = Modifier.fillMaxSize(),
    ) {
        // The content padding has no top inset, so the period chips start flush with the top.
        // Every item is spaced 10dp from the next.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Fixed string keys keep each section's identity stable while the dashboard moves
            // between loading, failed and ready.
            item(key = "period") {
                ChipRow(Period.entries, vm.period, { it.label }, vm::selectPeriod)
            }
            // null = toutes les villes du périmètre.
            if (vm.cities is Loadable.Ready) item(key = "city") {
                // The options are null followed by every city id, so for ids a and b the chips are
                // all, a, b. The label is the city's name if cityById finds it, the raw id if not,
                // and the all-cities text for null.
                ChipRow(
                    listOf<String?>(null) + vm.cityList.map { it.id },
                    vm.dashboardCity,
                    { id -> id?.let { vm.cityById(it)?.name ?: it } ?: "Toutes les villes" },
                    vm::selectDashboardCity,
                )
            }
            // Binding s lets the Failed and Ready branches read message and data through smart
            // casts. Exactly one of the three branches adds items, and they sit between the chips
            // and the earnings.
            when (val s = vm.dashboard) {
                // A loading state shows a single centred spinner item with 32dp padding.
                Loadable.Loading -> item(key = "loading") {
                    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Somba.green)
                    }
                }
                is Loadable.Failed -> item(key = "failed") { ErrorState(s.message, onRetry = { vm.loadDashboard() }) }
                is Loadable.Ready -> dashboardItems(s.data, onOpenFlowTest, onOpenReviews)
            }
            // The earnings block depends only on driverEarnings, so it shows even while the
            // dashboard is loading or has failed.
            vm.driverEarnings?.let { e ->
                item(key = "earnings") {
                    // Both header texts sit in one item, so they scroll and recycle together.
                    Text(
                        "Gains des livreurs",
                        style = MaterialTheme.typography.titleMedium,
                        color = Somba.green,
                        modifier = Modifier.padding(start = 4.dp, top = 4.dp),
                    )
                    Text(
                        "Part plateforme ${e.platformPct} % · à encaisser ${fc(e.toCollect)} · à verser ${fc(e.toPay)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = Somba.muted,
                        modifier = Modifier.padding(start = 4.dp),
                    )
                }
                // The "d-" prefix keeps driver keys apart from store keys and the fixed section
                // keys. LazyColumn requires unique keys, so each driverId must appear only once in
                // e.drivers.
                items(e.drivers, key = { "d-${it.driverId}" }) { row ->
                    DashboardCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(row.name, style = MaterialTheme.typography.titleSmall)
                                Text(
                                    "${row.period.deliveries} livraison(s) · gains ${fc(row.period.earnings)}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = Somba.muted,
                                )
                                // The highlight is chosen with != 0, so a negative toRemit is
                                // shown in the warning colour just like a positive one.
                                Text(
                                    "Cash encaissé ${fc(row.balance.cashCollected)} · à remettre ${fc(row.balance.toRemit)}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = if (row.balance.toRemit != 0) Somba.onYellow else Somba.muted,
                                )
                            }
                            // The tap only stages the row for the dialog. The button stays
                            // disabled while vm.settling contains this driverId.
                            TextButton(
                                onClick = { settling = row },
                                enabled = row.driverId !in vm.settling,
                            ) { Text("Régler", color = Somba.green, fontWeight = FontWeight.Bold) }
                        }
                    }
                }
            }
        }
    }
    // The dialog is drawn outside the pull-to-refresh box. It shows the row as it was when tapped,
    // so its toRemit is that snapshot's value. Confirm calls settle with the id and name and then
    // clears the row; dismissing clears the row without calling settle.
    settling?.let { row ->
        AlertDialog(
            onDismissRequest = { settling = null },
            title = { Text("Régler le compte de ${row.name} ?") },
            text = { Text("Le solde de ${fc(row.balance.toRemit)} est remis à zéro.") },
            confirmButton = {
                TextButton(onClick = { settle(row.driverId, row.name); settling = null }, content = confirmLabel)
            },
            dismissButton = { TextButton(onClick = { settling = null }, content = cancelLabel) },
        )
    }
}

/**
 * Written as a LazyListScope extension so the Ready branch can add several keyed items straight
 * into the caller's LazyColumn.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.dashboardItems(
    d: Dashboard,
    onOpenFlowTest: () -> Unit,
    onOpenReviews: () -> Unit,
) {
    item(key = "figures") {
        DashboardCard {
            Text("${d.orders} commande(s)", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black, color = Somba.green)
            Text("Ventes ${fc(d.sales)} · commission ${fc(d.commission)}", style = MaterialTheme.typography.bodyMedium)
            Text(
                "Frais de livraison ${fc(d.deliveryFees)} · encaissés ${fc(d.deliveryFeesCollected)}",
                style = MaterialTheme.typography.bodySmall,
                color = Somba.muted,
            )
            // The ad revenue line appears when either the fc or the usd amount is above zero.
            if (d.adRevenue.fc > 0 || d.adRevenue.usd > 0) {
                Text("Publicités ${fc(d.adRevenue.fc)} · ${d.adRevenue.usd} USD", style = MaterialTheme.typography.bodySmall, color = Somba.muted)
            }
            if (d.pendingApprovals > 0) {
                Text("${d.pendingApprovals} proposition(s) à valider", style = MaterialTheme.typography.labelLarge, color = Somba.onYellow)
            }
            // Status pills are split into the first three and the rest. With 5 statuses the rows
            // hold 3 and 2 pills. The second Row does not wrap, so every status after the third
            // shares that one line.
            if (d.byStatus.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    d.byStatus.take(3).forEach { AdminStatusPill("${it.status} · ${it.count}") }
                }
                if (d.byStatus.size > 3) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    d.byStatus.drop(3).forEach { AdminStatusPill("${it.status} · ${it.count}") }
                }
            }
        }
    }
    item(key = "claims") {
        // The whole card opens reviews when tapped. Its background turns yellowSoft only when
        // openClaims is above zero.
        Card(
            onClick = onOpenReviews,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = if (d.openClaims > 0) Somba.yellowSoft else Color.White),
        ) {
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Avis et réclamations", style = MaterialTheme.typography.titleSmall)
                    Text(
                        if (d.openClaims > 0) "${d.openClaims} réclamation(s) à traiter" else "Aucune réclamation à traiter",
                        style = MaterialTheme.typography.bodySmall,
                        color = Somba.muted,
                    )
                }
                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = Somba.muted)
            }
        }
    }
    val missing = d.missingPhotosToday
    // With a count of zero no photos item is added at all, rather than an empty card.
    if (missing.count > 0) item(key = "photos") {
        DashboardCard {
            Text("Photos manquantes aujourd'hui", style = MaterialTheme.typography.titleSmall, color = Somba.onYellow)
            Text(
                "${missing.count} sur ${missing.delivered} livrée(s) · ${missing.noPickup} sans photo au retrait · " +
                    "${missing.noDelivery} sans photo à la livraison · ${missing.noPhotoHandovers} remise(s) sans photo",
                style = MaterialTheme.typography.bodySmall,
                color = Somba.muted,
            )
            // sortedWith returns a sorted copy by MissingPhotoDeliveredAtComparator each time this
            // item composes; missing.orders itself is left as it was.
            missing.orders.sortedWith(MissingPhotoDeliveredAtComparator()).forEach {
                Text("${it.number} · ${shortDate(it.deliveredAt)}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    // The city breakdown card is left out when cityFigures is empty.
    if (d.cityFigures.isNotEmpty()) item(key = "cities") {
        DashboardCard {
            Text("Par ville", style = MaterialTheme.typography.titleSmall, color = Somba.green)
            d.cityFigures.forEach {
                Text("${it.name} · ${it.orders} commande(s) · ${fc(it.sales)}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    // Unlike the cards before it, the circuit-test card is always added once the dashboard is
    // ready.
    item(key = "flow") {
        Card(
            onClick = onOpenFlowTest,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = Somba.yellowSoft),
            content = circuitTestCard,
        )
    }
    // The header is always added, so the empty-sales text or the store rows always appear under
    // it.
    item(key = "stores-header", content = storeHeader)
    if (d.perStore.isEmpty()) {
        item(key = "stores-empty", content = emptySalesText)
    } else {
        // Stores are listed in StoreStatSalesDescending order on a copy of perStore. The "s-"
        // prefix keeps their keys apart from driver keys, and each storeId must be unique.
        items(d.perStore.sortedWith(StoreStatSalesDescending()), key = { "s-${it.storeId}" }) { StoreStatRow(it) }
    }
}

@Composable
private fun StoreStatRow(stat: StoreStat) {
    DashboardCard {
        Text(stat.storeName, style = MaterialTheme.typography.titleSmall)
        Text(
            "${stat.orders} commande(s) · ventes ${fc(stat.sales)} · commission ${fc(stat.commission)}",
            style = MaterialTheme.typography.bodySmall,
            color = Somba.muted,
        )
    }
}

/**
 * Shared white card with 18dp corners. Its content runs in a padded Column, so consecutive
 * children are spaced 4dp apart.
 */
@Composable
private fun DashboardCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
    }
}
