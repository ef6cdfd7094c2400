/*
 * Builds a store staff screen: a scaffold whose bottom bar switches between orders, products and
 * sales tabs, plus a requests tab for pharmacies only, all fed by one StoreSpaceViewModel.
 * StoreSpaceScreen owns the selected tab as a MutableState and passes that same object to the top
 * bar and the tab-click helpers, so refresh and haptics read the tab at the moment they run. The
 * orders tab filters and sorts the overview's orders and renders cards whose action button depends
 * on the status string; hand-over goes through a code dialog that prefixes the digits with "ST-".
 * The products tab searches, groups by aisle and edits prices through a dialog that calls
 * setPrice. The sales tab totals today's delivered orders locally and shows the server's sales
 * figures beside them.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.TwoWheeler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreOverview
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreSales
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.User
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.ActAs
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin.AdminLoadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin.AdminStatusPill
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin.ChipRow
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin.shortDate
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin.sombaSwitchColors
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ChangePasswordSheet
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.DriverPhotosSection
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.EmptyState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ErrorState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ProductThumb
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.StoreLoyaltyPanel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.TempPasswordBanner
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ThinDivider
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.YellowButton
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.sombaFieldColors
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Wires the view model into a scaffold: a periodic load, a haptic buzz when a new-order tick
 * arrives, snackbar messages, badge counts and the tab body. onClose becomes the top bar's back
 * action. The password sheet is drawn outside the scaffold, so it overlays every tab.
 */
@Composable
fun StoreSpaceScreen(vm: StoreSpaceViewModel, appVm: AppViewModel, onClose: () -> Unit) {
    // Kept as a MutableState object rather than only as a delegate, because the top bar and
    // onTabSelected need the same state to read and write. rememberSaveable keeps the chosen tab
    // across configuration changes, and Orders is the first tab shown.
    val tabState = rememberSaveable { mutableStateOf(StoreTab.Orders) }
    var tab by tabState
    var showPwd by rememberSaveable { mutableStateOf(false) }
    val snack = remember { SnackbarHostState() }
    val haptics = LocalHapticFeedback.current
    val user = appVm.user
    // Periodic refresh; only the first load is not silent.
    AutoRefreshEffect(20_000) { initial ->
        vm.load(if (initial) StaffLoad.Initial else StaffLoad.Silent)
    }
    // The effect restarts each time newOrderTick changes. The zero guard means a tick still at
    // zero, such as on first composition, gives no buzz.
    LaunchedEffect(vm.newOrderTick) {
        if (vm.newOrderTick > 0) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    }
    // A null message shows nothing. A non-null message suspends here until the snackbar is
    // dismissed or times out.
    LaunchedEffect(vm.message) {
        // The message is cleared once the snackbar is gone: cleared first, the key would change and
        // cancel this effect with its snackbar.
        vm.message?.let { snack.showSnackbar(it); vm.consumeMessage() }
    }

    // Null until the overview is Ready, so while it is loading or has failed, the order badge
    // reads 0 and the pharmacy tab is hidden.
    val overview = (vm.overview as? Loadable.Ready)?.data
    // Counts orders whose status is exactly "Reçue". For example, three such orders put "3" on the
    // Orders badge, and zero hides the badge.
    val newOrders = overview?.orders?.count { it.status == "Reçue" } ?: 0
    // Availability requests tab is for pharmacies only.
    val isPharmacy = overview?.store?.isPharmacy == true
    // A null avail list counts as 0, which hides the Requests badge.
    val waitingReq = vm.avail?.count { it.waiting } ?: 0
    // Keeps the StoreTab.entries order and drops only Requests, and only when the store is not a
    // pharmacy. The navigation bar draws this list, while the body below switches on tab itself.
    val tabs = StoreTab.entries.filter { it != StoreTab.Requests || isPharmacy }

    // The top bar gets the tab state, so its refresh knows the open tab.
    Scaffold(
        topBar = { StoreSpaceTopBar(overview, user, onClose, vm, tabState, appVm) },
        bottomBar = {
            NavigationBar(containerColor = Color(0xFFFFFDF7)) {
                tabs.forEach { t ->
                    val selected = t == tab
                    // A selected item swaps to the tab's selectedIcon. A badge is drawn only when
                    // its count is above zero.
                    NavigationBarItem(
                        selected = selected,
                        onClick = { onTabSelected(t, haptics, tabState) },
                        icon = {
                            BadgedBox(badge = {
                                if (t == StoreTab.Orders && newOrders > 0) {
                                    Badge(containerColor = Somba.yellow, contentColor = Somba.onYellow) {
                                        Text("$newOrders", fontWeight = FontWeight.Bold)
                                    }
                                }
                                if (t == StoreTab.Requests && waitingReq > 0) {
                                    Badge(containerColor = Somba.yellow, contentColor = Somba.onYellow) {
                                        Text("$waitingReq", fontWeight = FontWeight.Bold)
                                    }
                                }
                            }) { Icon(if (selected) t.selectedIcon else t.icon, null) }
                        },
                        label = { Text(t.label, maxLines = 1) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Color.White, selectedTextColor = Somba.green,
                            indicatorColor = Somba.green,
                            unselectedIconColor = Somba.muted, unselectedTextColor = Somba.muted
                        )
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snack) },
        containerColor = Somba.canvas
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The temporary-password banner appears only for a user who must change the password
            // and is not in an act-as session. Tapping it opens the sheet below.
            if (user?.mustChangePassword == true && appVm.actAs == null) {
                TempPasswordBanner(
                    onClick = { showPwd = true },
                    modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp)
                )
            }
            // Crossfades between tab bodies keyed on the current tab. Every branch gets the same
            // vm, so all tabs read one shared overview and load state.
            AnimatedContent(tab, modifier = Modifier.fillMaxSize(), transitionSpec = { fadeIn() togetherWith fadeOut() }, label = "store-tab") { t ->
                when (t) {
                    StoreTab.Orders -> StoreOrdersTab(vm)
                    StoreTab.Products -> StoreProductsTab(vm)
                    StoreTab.Sales -> StoreSalesTab(vm)
                    StoreTab.Requests -> StoreAvailTab(vm)
                }
            }
        }
    }

    // Needs a non-null user. provisional mirrors mustChangePassword, and both dismissal and a
    // successful change close the sheet.
    if (showPwd && user != null) {
        ChangePasswordSheet(
            provisional = user.mustChangePassword,
            onSubmit = { old, new -> appVm.changePassword(old, new) },
            onDismiss = { showPwd = false },
            onChanged = { showPwd = false }
        )
    }
}

/**
 * Reads the state's value when called, not when composed. Lambdas that call it later therefore see
 * the tab that is open at that moment.
 */
private fun currentTab(tabState: MutableState<StoreTab>): StoreTab = tabState.value

private fun readOnly(readOnlyState: MutableState<Boolean>): Boolean = readOnlyState.value

private fun setReadOnly(readOnlyState: MutableState<Boolean>, value: Boolean) {
    readOnlyState.value = value
}

// Refreshing also reloads the product list while the Products tab is open.
@Composable
private fun StoreSpaceTopBar(overview: StoreOverview?, user: User?, onBack: () -> Unit, model: StoreSpaceViewModel, tabState: MutableState<StoreTab>, appViewModel: AppViewModel) {
    // Remembered per model and tabState so the lambda stays stable across recompositions. Because
    // it calls currentTab at run time, a refresh started on Products also reloads products with
    // true.
    val onRefresh = remember(model, tabState) {
        { model.load(StaffLoad.Pull); if (currentTab(tabState) == StoreTab.Products) model.loadProducts(true) }
    }
    // The title falls back from the overview's store name to the user's storeName and then to "Mon
    // magasin". The spinner runs while either the overview or the products are refreshing.
    // location is set only during a StoreSpace act-as session.
    StaffTopBar(
        title = overview?.store?.name ?: user?.storeName ?: "Mon magasin",
        subtitle = "MAGASIN",
        onBack = onBack,
        onRefresh = onRefresh,
        isRefreshing = model.refreshing || model.refreshingProducts,
        location = (appViewModel.actAs as? ActAs.StoreSpace)?.name
    )
}

// Gives haptic feedback only when the selected tab actually changes.
private fun onTabSelected(tab: StoreTab, haptic: HapticFeedback, tabState: MutableState<StoreTab>) {
    // Compares against the tab that is open before the write, so tapping the current tab gives no
    // haptic.
    if (tab != currentTab(tabState)) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    // Written even when it equals the current tab, which leaves the state unchanged.
    selectTab(tabState, tab)
}

private fun selectTab(tabState: MutableState<StoreTab>, tab: StoreTab) {
    tabState.value = tab
}

/**
 * The filter is saveable and starts on Current. The pickup target uses plain remember, so an open
 * hand-over dialog does not survive a configuration change. Both state objects are handed to
 * orderItemContent.
 */
@Composable
private fun StoreOrdersTab(model: StoreSpaceViewModel) {
    val filterState = rememberSaveable { mutableStateOf(OrderFilter.Current) }
    var filter by filterState
    val pickupForState = remember { mutableStateOf<Order?>(null) }
    var pickupFor by pickupForState

    // The dialog is open while pickupFor holds an order, and only dismissal clears it here. The
    // typed digits are sent as "ST-" plus the digits, so 1234 becomes "ST-1234". The alternative
    // path calls pickup with a third argument of true.
    pickupFor?.let { order ->
        val driver = order.driver
        CodeEntryDialog(
            title = "Remettre à ${driver?.name ?: "au livreur"}",
            message = "Demandez au livreur le numéro affiché dans son application et saisissez ses chiffres. Ne remettez le sac que si le numéro correspond.",
            confirmLabel = "Confirmer la remise",
            maxDigits = 6,
            prefix = "ST-",
            hint = "0000",
            onSubmit = { model.pickup(order, "ST-$it") },
            onDismiss = { pickupFor = null },
            // Offered only when a photo is required but none was taken yet.
            altLink = if (order.photoRequired && order.pickupPhotos.isEmpty())
                "Le livreur ne peut pas prendre la photo ? Remettre quand même" else null,
            altNotice = "Remise sans photo : elle sera enregistrée et signalée à l'administrateur. Vérifiez bien le sac fermé avant de le donner.",
            altConfirmLabel = "Remettre sans photo",
            onSubmitAlt = { model.pickup(order, "ST-$it", true) },
        )
    }

    // (filter == Current) != isFinished keeps unfinished orders under Current and finished ones
    // under the other filter. Current sorts by id ascending and the other sorts descending. For
    // example, unfinished ids 8, 3, 5 show as 3, 5, 8.
    OverviewLoadable(model) { data ->
        val shown = data.orders.filter { (filter == OrderFilter.Current) != it.isFinished }.let { visible ->
            if (filter == OrderFilter.Current) visible.sortedBy { it.id }
            else visible.sortedByDescending { it.id }
        }
        Column(Modifier.fillMaxSize()) {
            // Each chip counts over all orders, not just the shown ones. An order counts for the
            // Delivered chip when it is finished and for the other chip when it is not, so both
            // numbers stay visible whichever filter is active.
            ChipRow(
                OrderFilter.entries,
                filter,
                { "${it.label} (${data.orders.count { o -> o.isFinished == (it == OrderFilter.Delivered) }})" },
                { filter = it },
            )
            // Pulling runs a Pull load, and the indicator follows model.refreshing, the same flag
            // the top bar uses.
            PullToRefreshBox(model.refreshing, { model.load(StaffLoad.Pull) }, Modifier.fillMaxSize()) {
                if (shown.isEmpty()) {
                    // The empty state still sits inside a scrollable LazyColumn, so the pull
                    // gesture keeps working when there is nothing to list.
                    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center) {
                        item {
                            EmptyState(
                                emoji = if (filter == OrderFilter.Current) "🛒" else "📦",
                                title = if (filter == OrderFilter.Current) "Aucune commande en cours"
                                else "Aucune commande terminée",
                                subtitle = if (filter == OrderFilter.Current)
                                    "Les nouvelles commandes apparaissent ici automatiquement."
                                else "Les commandes livrées ou annulées s'affichent ici.",
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                } else {
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Rows are keyed by order id, so each card keeps its state when the sort
                        // or filter reorders the list. Under "En cours" the first card is flagged.
                        orderItemContent(shown, model, filterState, pickupForState)
                    }
                }
            }
        }
    }
}

/**
 * Wraps the card content in a card that animates its size, so it resizes smoothly when the content
 * changes. The border depends on lateness, on "Reçue" status and on the first flag.
 */
@Composable
internal fun StoreOrderCard(
    order: Order,
    first: Boolean,
    busy: Boolean,
    onAdvance: () -> Unit,
    onHandOver: () -> Unit,
    vm: StoreSpaceViewModel,
    modifier: Modifier = Modifier,
) {
    val received = order.status == "Reçue"
    // Finished orders hide the elapsed-time line.
    val active = !order.isFinished
    val late = order.isLate()
    val haptic = LocalHapticFeedback.current
    Card(
        modifier = modifier.fillMaxWidth().animateContentSize(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        // Late orders are outlined in red; new or first orders in yellow.
        border = when {
            // Checked first, so a late order that is also new or first is outlined in red, not
            // yellow.
            late -> BorderStroke(2.dp, Somba.Red)
            received || first -> BorderStroke(2.dp, Somba.Yellow)
            else -> null
        },
    ) {
        StoreOrderCardContent(
            order,
            showWaitTime = active,
            isBusy = busy,
            isPriority = first,
            isLate = late,
            model = vm,
            feedback = haptic,
            onAdvance = onAdvance,
            onHandOver = onHandOver,
        )
    }
}

/**
 * Declared on ColumnScope but lays out its own padded Column. From top to bottom it shows badges,
 * header, prescription, items, loyalty, totals, customer, driver, proof photos and finally one
 * action chosen by status.
 */
@Composable
private fun ColumnScope.StoreOrderCardContent(
    order: Order,
    showWaitTime: Boolean,
    isBusy: Boolean,
    isPriority: Boolean,
    isLate: Boolean,
    model: StoreSpaceViewModel,
    feedback: HapticFeedback,
    onAdvance: () -> Unit,
    onHandOver: () -> Unit,
) {
    Column(Modifier.padding(16.dp)) {
        // Badges — priorité & retard.
        if (isPriority || isLate) {
            // When both badges apply, the late badge comes before the priority badge.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (isLate) LateBadge()
                if (isPriority) PriorityBadge()
            }
            Spacer(Modifier.height(10.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                OrderNumberText(order.displayNumber)
                // The plural "s" is added only above one: 1 gives "1 article", 3 gives "3
                // articles", and 0 gives "0 article".
                Text(
                    shortDate(order.createdAt) + " · " + order.itemCount + " article" + if (order.itemCount > 1) "s" else "",
                    style = MaterialTheme.typography.bodySmall,
                    color = Somba.muted,
                )
                // Temps écoulé depuis la commande — le retard s'affiche en rouge.
                if (showWaitTime) {
                    // Red when late; otherwise the color comes from waitColor, based on the
                    // creation time.
                    Text(
                        "Commandée " + waitLabel(order.createdAt),
                        style = MaterialTheme.typography.labelLarge,
                        color = if (isLate) Somba.red else waitColor(order.createdAt),
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            AdminStatusPill(order.status)
        }
        Spacer(Modifier.height(14.dp))

        // Ordonnance jointe à la commande.
        val pack = order.prescription
        if (pack != null) {
            // Drawn only when the order carries a prescription. Toggling loyalty below calls
            // setLoyaltyCredited with the new checked value.
            StoreRxSection(order, pack, model)
            Spacer(Modifier.height(10.dp))
        }

        // Détail de ce que le client a commandé.
        if (order.items.isNotEmpty()) {
            OrderItemsList(order.items)
        }

        // Fidélité — la boutique coche (ou décoche) qu'elle a crédité les points du client.
        StoreLoyaltyPanel(order, busy = isBusy) { credited ->
            model.setLoyaltyCredited(order, credited)
        }

        ThinDivider()

        // Les articles, et le code promo qui les a réduits.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Total articles", style = MaterialTheme.typography.bodyMedium, color = Somba.muted, modifier = Modifier.weight(1f))
            // The articles total is the order subtotal, before the promo line.
            Text(fc(order.subtotal), style = MaterialTheme.typography.titleMedium, color = Somba.ink)
        }
        // The promo row appears only for a positive discount, shown with a minus sign, for example
        // "− " followed by fc(500).
        if (order.promoDiscount > 0) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Votre code promo " + order.promoCode,
                    style = MaterialTheme.typography.bodyMedium,
                    color = Somba.green,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                Text("− " + fc(order.promoDiscount), style = MaterialTheme.typography.titleMedium, color = Somba.green)
            }
        }
        // The payer is appended only when the order is for someone else and payerName is not
        // blank. Otherwise the line ends at the commune.
        Text(
            "Client : " + order.customerName + " · " + order.commune +
                // Commande offerte par un tiers.
                if (order.forOther && order.payerName.isNotBlank()) " · offerte par " + order.payerName else "",
            style = MaterialTheme.typography.bodySmall,
            color = Somba.muted,
            modifier = Modifier.padding(top = 2.dp),
        )
        // Le motard assigné à la commande.
        val assigned = order.driver
        if (assigned != null) {
            Spacer(Modifier.height(10.dp))
            // The driver row appears only when a driver is assigned. The plate is appended after "
            // · " only when it is not null.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Somba.greenSoft)
                    .padding(10.dp),
            ) {
                Icon(Icons.Rounded.TwoWheeler, null, tint = Somba.green, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    "Motard : " + assigned.name + (assigned.plate?.let { " · " + it } ?: ""),
                    style = MaterialTheme.typography.labelLarge,
                    color = Somba.green,
                )
            }
        }

        // Preuves de livraison — la boutique consulte ce que le motard a
        // déclaré (lecture seule) une fois la commande livrée.
        if (order.status == "Livrée") {
            // Proof photos are shown only for status "Livrée", with delivered = true.
            Spacer(Modifier.height(10.dp))
            DriverPhotosSection(order.photos, delivered = true)
        }

        Spacer(Modifier.height(14.dp))
        // Icônes des boutons d'action : indicateur pendant le traitement.
        val busyIndicator = busySpinner
        val handOverIcon = handOverButtonIcon
        // Aucune action tant que l'ordonnance bloque la commande.
        if (order.rxBlocked) {
            // Ordonnance bloquante : rien à afficher.
        } else when (order.status) {
            "Reçue" -> {
                // Statuses are compared as exact strings, and an rxBlocked order gets no action at
                // all. Any status not listed, "Livrée" included, falls to the last branch. While
                // busy the label becomes "Patientez…" and enabled is false.
                val label = if (isBusy) "Patientez…" else "Accepter et préparer"
                YellowButton(
                    label,
                    onClick = {
                        feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                        onAdvance()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isBusy,
                    icon = if (isBusy) busyIndicator else null,
                )
            }
            "En préparation" -> {
                // "En préparation" also calls onAdvance. While busy, a spinner replaces the check
                // icon and the button is disabled.
                Button(
                    onClick = {
                        feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                        onAdvance()
                    },
                    enabled = !isBusy,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Somba.green, contentColor = Color.White),
                ) {
                    if (isBusy) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = Color.White)
                    } else {
                        Icon(Icons.Rounded.CheckCircle, null)
                    }
                    Spacer(Modifier.width(10.dp))
                    Text("Prête pour le livreur", style = MaterialTheme.typography.titleMedium)
                }
            }
            "Prête" -> {
                // A ready order with no driver gets only a waiting note. The hand-over button,
                // which calls onHandOver, appears once a driver is set.
                if (order.driver == null) {
                    // Aucun livreur assigné pour l'instant.
                    StatusNote(Icons.Rounded.HourglassTop, "Prête · en attente d'un livreur")
                } else {
                    val label = if (isBusy) "Patientez…" else "Remettre au livreur"
                    YellowButton(
                        label,
                        onClick = {
                            feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            onHandOver()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isBusy,
                        icon = if (isBusy) busyIndicator else handOverIcon,
                    )
                }
            }
            "Annulée" -> CancelledNote(order.cancelReason)
            "Motard en route" -> StatusNote(Icons.Rounded.TwoWheeler, "Le motard a récupéré la commande")
            else -> StatusNote(Icons.Rounded.CheckCircle, "Livrée au client")
        }
    }
}

@Composable
private fun StatusNote(icon: ImageVector, text: String) {
    // A rounded, canvas-colored row showing a green icon and green text, used for the statuses
    // that have no button.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Somba.canvas)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = Somba.green)
        Spacer(Modifier.width(8.dp))
        Text(text, color = Somba.green, style = MaterialTheme.typography.labelLarge)
    }
}

// Shows a spinner while loading, an error with retry on failure, or the content once ready.
@Composable
private fun OverviewLoadable(
    model: StoreSpaceViewModel,
    content: @Composable (StoreOverview) -> Unit,
) {
    // Retry calls load with its default argument, not a Pull or Silent load.
    when (val o = model.overview) {
        Loadable.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Somba.green)
        }
        is Loadable.Failed -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            ErrorState(o.message, onRetry = { model.load() })
        }
        is Loadable.Ready -> content(o.data)
    }
}

/**
 * Loads products each time the tab enters composition. The search text is saveable, while the
 * product picked for price editing is not.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StoreProductsTab(model: StoreSpaceViewModel) {
    LaunchedEffect(Unit) { model.loadProducts() }
    var searchQuery by rememberSaveable { mutableStateOf("") }
    val selectedProductState = remember { mutableStateOf<Product?>(null) }
    var selectedProduct by selectedProductState
    // AdminLoadable handles loading, error and empty states, and its retry reloads products.
    AdminLoadable(model.products, { model.loadProducts() }, "📦", "Aucun produit", "Marché Exemple ajoute les produits de votre magasin. Contactez-nous pour en ajouter.") { products ->
        val query = searchQuery.trim().lowercase()
        val visible = if (query.isEmpty()) products else products.filter { it.fullName.lowercase().contains(query) }
        // Counted over all products, not the filtered ones, so the summary ignores the search.
        val outCount = products.count { !it.inStock }
        androidx.compose.foundation.layout.Column(androidx.compose.ui.Modifier.fillMaxSize()) {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it.take(60) },
                modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp),
                placeholder = productSearchPlaceholder,
                leadingIcon = productSearchIcon,
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = sombaFieldColors(),
            )
            // For example, 40 products with 3 out of stock read "40 produits · 3 en rupture", and
            // 0 out of stock reads "tout est en stock".
            Text(
                text = "${products.size} produits · ${if (outCount == 0) "tout est en stock" else "$outCount en rupture"}",
                modifier = androidx.compose.ui.Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                color = Somba.muted,
                style = MaterialTheme.typography.labelMedium,
            )
            // Pulling reloads products with true, and the indicator follows refreshingProducts.
            PullToRefreshBox(
                isRefreshing = model.refreshingProducts,
                onRefresh = { model.loadProducts(true) },
                modifier = androidx.compose.ui.Modifier.fillMaxSize(),
            ) {
                // groupBy keeps aisles in the order their first product appears in visible. Each
                // header key "h-" plus the aisle is unique because aisles are distinct keys of the
                // map.
                LazyColumn(modifier = androidx.compose.ui.Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One header per aisle, followed by that aisle's products
                    visible.groupBy { it.aisle }.forEach { (aisle, groupProducts) ->
                        item(key = "h-$aisle") { Text(aisle, modifier = androidx.compose.ui.Modifier.padding(start = 4.dp, top = 8.dp), color = Somba.green, style = MaterialTheme.typography.titleSmall) }
                        productItemContent(groupProducts, model, selectedProductState)
                    }
                    if (visible.isEmpty()) {
                        // With no match there are no aisle headers, so only this line shows,
                        // quoting the raw search text.
                        item { Text("Aucun produit ne correspond à « $searchQuery ».", modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(24.dp), color = Somba.muted) }
                    }
                }
            }
        }
    }
    // The dialog lives outside AdminLoadable and closes by clearing selectedProduct.
    selectedProduct?.let { product -> PriceDialog(product, model, { selectedProduct = null }) }
}

/**
 * Tapping the price chip calls onEditPrice. The switch reports the new stock value and is disabled
 * while busy, and the name is greyed out when the product is out of stock.
 */
@Composable
internal fun StoreProductRow(product: Product, busy: Boolean, onEditPrice: () -> Unit, onStock: (Boolean) -> Unit) {
    Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            ProductThumb(product, 52.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(product.fullName, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    color = if (product.inStock) Somba.ink else Somba.muted)
                Row(
                    Modifier.padding(top = 4.dp).clip(CircleShape).background(Somba.greenSoft)
                        .clickable(onClick = onEditPrice).padding(horizontal = 10.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(fc(product.price), style = MaterialTheme.typography.labelLarge, color = Somba.green, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(6.dp))
                    Icon(Icons.Rounded.Edit, "Modifier le prix", Modifier.size(14.dp), tint = Somba.green)
                }
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Switch(checked = product.inStock, onCheckedChange = onStock, enabled = !busy, colors = sombaSwitchColors())
                Text(if (product.inStock) "En stock" else "Rupture",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (product.inStock) Somba.green else MaterialTheme.colorScheme.error)
            }
        }
    }
}

/**
 * State is remembered without keys. Each time the dialog enters composition it starts from the
 * product's current price, with no error and not saving.
 */
@Composable
private fun PriceDialog(
    product: Product,
    vm: StoreSpaceViewModel,
    onDismiss: () -> Unit,
) {
    val priceText = remember { mutableStateOf(product.price.toString()) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Only the digits of the typed text count towards the price.
    val priceValue = priceText.value.filter { it.isDigit() }.toIntOrNull()

    // Only a positive value is sent; empty text or "0" shows "Saisissez un prix valide". saving
    // disables both buttons and blocks outside dismissal until the result returns. On success
    // saving stays true while onDismiss removes the dialog.
    fun save() {
        if (priceValue != null && priceValue > 0) {
            saving.value = true
            errorText.value = null
            scope.launch {
                // Success closes the dialog; a failure shows its message under the field.
                vm.setPrice(product, priceValue)
                    .onSuccess { onDismiss() }
                    .onFailure {
                        errorText.value = it.message
                        saving.value = false
                    }
            }
        } else {
            errorText.value = "Saisissez un prix valide"
        }
    }

    // Tapping outside or pressing back is ignored while a save is in flight.
    AlertDialog(
        onDismissRequest = { if (!saving.value) onDismiss() },
        confirmButton = {
            TextButton(onClick = ::save, enabled = !saving.value) {
                Text(
                    if (saving.value) "Patientez…" else "Enregistrer",
                    color = Somba.green, fontWeight = FontWeight.Bold,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !saving.value, content = cancelPriceEditText)
        },
        title = editPriceTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(product.fullName, color = Somba.muted, style = MaterialTheme.typography.bodyMedium)
                OutlinedTextField(
                    value = priceText.value,
                    onValueChange = { v ->
                        priceText.value = v.filter { ch -> ch.isDigit() }.take(8)
                        errorText.value = null
                    },
                    textStyle = MaterialTheme.typography.titleLarge,
                    label = priceLabel,
                    suffix = fcSuffix,
                    supportingText = {
                        Text(
                            errorText.value ?: priceValue?.let { fc(it) } ?: "",
                            color = if (errorText.value != null) Somba.brick else Somba.muted,
                        )
                    },
                    isError = errorText.value != null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = sombaFieldColors(),
                )
            }
        },
    )
}

/**
 * Only orders with status "Livrée" count. Today's figures filter those by updatedAt and sum their
 * subtotals, so two deliveries today of 3000 and 4500 give 7500. The hero and the net tile use
 * data.sales from the server instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StoreSalesTab(model: StoreSpaceViewModel) = OverviewLoadable(model) { data ->
    val delivered = data.orders.filter { order -> order.status == "Livrée" }
    val today = delivered.filter { order -> isToday(order.updatedAt) }
    val todayRevenue = today.sumOf { order -> order.subtotal }
    PullToRefreshBox(
        isRefreshing = model.refreshing,
        onRefresh = { model.load(StaffLoad.Pull) },
        modifier = Modifier.fillMaxSize()
    ) {
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Most recently delivered first.
            storeSalesTabContent(model, delivered.sortedWith(ByUpdatedDesc), data.sales, todayRevenue, today)
        }
    }
}

/**
 * Emits the list in a fixed order: hero, tiles, then reviews and ads when loaded, then the sales
 * history. LazyColumn keys must be unique across the whole list, so the section keys are fixed
 * strings and ad keys carry an "ad-" prefix.
 */
private fun LazyListScope.storeSalesTabContent(
    model: StoreSpaceViewModel,
    orders: List<Order>,
    sales: StoreSales,
    todaySales: Int,
    todayOrders: List<Order>
) {
    item(key = "hero") {
        Card(
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Somba.Green)
        ) {
            Box {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(140.dp)
                        .clip(CircleShape)
                        .background(Somba.Yellow.copy(alpha = 0.16f))
                )
                Column(modifier = Modifier.padding(20.dp)) {
                    Text(
                        "Total des ventes livrées",
                        style = MaterialTheme.typography.labelLarge,
                        color = Somba.Yellow
                    )
                    Text(
                        fc(sales.sales),
                        fontSize = 34.sp,
                        fontWeight = FontWeight.Black,
                        color = Color.White,
                        maxLines = 1
                    )
                    // Both words take an "s" only above one: 1 gives "1 commande livrée", and 2
                    // gives "2 commandes livrées".
                    Text(
                        "${sales.deliveredOrders} commande${if (sales.deliveredOrders > 1) "s" else ""} livrée${if (sales.deliveredOrders > 1) "s" else ""}",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.White.copy(alpha = 0.8f)
                    )
                }
            }
        }
    }

    item(key = "tiles") {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            SalesTile(
                label = "Aujourd'hui",
                value = fc(todaySales),
                caption = "${todayOrders.size} livrée${if (todayOrders.size > 1) "s" else ""}",
                modifier = Modifier.weight(1f)
            )
            // commissionRate is a fraction: it is multiplied by 100 and rounded, so 0.15 shows "15
            // %". The commission amount follows in parentheses.
            SalesTile(
                label = "Net pour vous",
                value = fc(sales.net),
                caption = "Après commission ${(sales.commissionRate * 100).roundToInt()} % (${fc(
                    sales.commission
                )})",
                modifier = Modifier.weight(1f),
                accent = true
            )
        }
    }

    // ===== Reviews =====
    model.reviews?.let { r ->
        item(key = "reviews") { StaffReviewsCard(r, "Avis de vos clients", showTips = false) }
    }
    // ===== Ads =====
    model.ads?.let { adsList ->
        item(key = "ads-h", content = adsHeader)
        // A non-null but empty ads list still shows the header, with an empty notice. A null list
        // skips the whole section.
        if (adsList.isEmpty()) {
            item(key = "ads-empty", content = noAdsNotice)
        } else {
            items(adsList, key = { "ad-" + it.id }) { ad -> AdCardCompact(ad) }
        }
    }

    item(key = "h", content = salesHistoryHeader)
    // The history header always shows. Orders arrive already sorted by the caller, and an empty
    // list gets a notice in their place.
    if (orders.isEmpty()) {
        item(key = "empty", content = noSalesNotice)
    } else {
        items(orders, key = { it.id }) { order -> SalesOrderCard(order) }
    }
}

/**
 * accent switches the tile to a soft yellow background with onYellow text. The label, value and
 * caption otherwise use the muted and ink colors.
 */
@Composable private fun SalesTile(label: String, value: String, caption: String, modifier: Modifier = Modifier, accent: Boolean = false) {
    Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = if (accent) Somba.yellowSoft else Color.White), modifier = modifier) {
        Column(Modifier.padding(14.dp).fillMaxWidth()) { Text(label, style = MaterialTheme.typography.labelMedium, color = if (accent) Somba.onYellow else Somba.muted); Text(value, style = MaterialTheme.typography.titleLarge, color = if (accent) Somba.onYellow else Somba.ink, maxLines = 1, overflow = TextOverflow.Ellipsis); Text(caption, style = MaterialTheme.typography.labelSmall, color = if (accent) Somba.onYellow.copy(alpha = 0.75f) else Somba.muted, maxLines = 2) }
    }
}
