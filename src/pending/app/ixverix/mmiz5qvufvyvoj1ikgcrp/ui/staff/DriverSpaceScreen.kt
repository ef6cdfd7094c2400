/*
 * Builds a driver delivery screen from an AppViewModel and a DriverSpaceViewModel created on that
 * model's client under the key "driver_space". Orders load on first composition and again through
 * the resume and location-permission hooks. They are then split from viewModel.state.orders into
 * owned unfinished, assignable and delivered lists using isMine and exact status text. A saved tab
 * index picks either the in-progress list or the earnings and delivered list. A declaration
 * overlay shows while a declaring order id is set, and a password sheet shows while passwordSetup
 * is set and a user is present.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.lifecycle.viewmodel.compose.viewModel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ChangePasswordSheet
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.TempPasswordBanner

/**
 * When deliverOrderId is non-null, it switches the title to "Livraisons" and hides the password
 * banner; onSignOut is the top bar's close action.
 */
@Composable
fun DriverSpaceScreen(
    vm: AppViewModel,
    onSignOut: () -> Unit,
    deliverOrderId: String? = null,
    viewModel: DriverSpaceViewModel = viewModel(key = "driver_space") {
        // The factory runs only when no view model exists under this key, so later compositions
        // reuse the same instance and its client.
        DriverSpaceViewModel(vm.client)
    }
) {
    val client = vm.client
    // user is null until the app model has one, which hides the banner and the password sheet.
    val user = vm.user.collectAsState().value

    var passwordSetup by rememberSaveable { mutableStateOf(false) }
    // Onglet local à l'écran : 0 = en cours, 1 = gains et terminées.
    var tab by rememberSaveable { mutableIntStateOf(0) }

    val haptic = LocalHapticFeedback.current

    val tracking = rememberTracking(client)

    // À la reprise de l'app, on recharge les commandes.
    val refreshOnResume = rememberLifecycleOnResume { viewModel.load(StaffLoad.Refresh) }
    // On a grant, tracking is retried only when recheckAfterPermission returns true and tracking
    // is currently denied. On refusal the recheck still runs and its result is ignored.
    val permissionLauncher = rememberLocationPermissions { granted ->
        if (granted) {
            viewModel.recheckAfterPermission().also { hadSession ->
                if (hadSession && tracking.denied) tracking.retry()
            }
        } else {
            viewModel.recheckAfterPermission()
        }
    }
    // The resume action reloads at once and registers a deferred action that reloads a second time
    // only when no order is "Motard en route".
    refreshOnResume.invoke {
        viewModel.load(StaffLoad.Refresh)
        refreshOnResume.deferAction {
            if (viewModel.state.orders.none { it.status == "Motard en route" }) {
                viewModel.load(StaffLoad.Refresh)
            }
        }
    }

    // Keyed on Unit, so it runs once each time the screen enters composition. The sheet is forced
    // open when the client reports no custom password.
    LaunchedEffect(Unit) {
        viewModel.load(StaffLoad.Initial)
        // Invite à choisir son propre mot de passe.
        if (!client.isUsingCustomPassword) passwordSetup = true
    }
    rememberPressureLoader(viewModel)

    val contact = rememberContactActions()
    // The site flag gates the tracking card; currency is passed only to the declaration overlay.
    val trackingEnabled = client.siteFlag(SiteControl.DRIVER_TRACKING)
    val currency = client.siteCurrency

    // Partition by ownership and status text. An order owned by someone else with a status other
    // than "Prêt" or "Prête" falls in no list, and both spellings count as ready.
    val active = viewModel.state.orders.filter { it.isMine && it.status != "Arrivée à destination" }
    val assignable = viewModel.state.orders.filter { !it.isMine && (it.status == "Prêt" || it.status == "Prête") }
    val done = viewModel.state.orders.filter { it.isMine && it.status == "Arrivée à destination" }
    // Null fees count as zero, and the total is truncated by toInt. For example, 1500.0, 750.5 and
    // null give 2250.5, shown as 2250 in the summary's third tile.
    val earned = done.sumOf { it.driverFee ?: 0.0 }.toInt()
    // Counted from the deliveredToday flag on owned orders, independently of the done list's
    // status test.
    val doneTodayCount = viewModel.state.orders.filter { it.isMine && it.deliveredToday }.size

    AppScreenScaffold(
        topBar = {
            val title = if (deliverOrderId != null) {
                "Livraisons"
            } else {
                user?.name?.substringBefore(' ')?.let { "Bonjour $it" } ?: "Mes livraisons"
            }
            StaffTopBar(
                title,
                "LIVREUR",
                onSignOut,
                { viewModel.load(StaffLoad.Pull) },
                viewModel.refreshing,
                deliverOrderId
            )
        }
    ) {
        // Diagnostic de suivi affiché au-dessus de la liste.
        com.rork_tools.auto_call_app.ui.components.DiagnosticCard()
        Column(modifier = Modifier.fillMaxSize()) {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(LkSpace.lg),
                verticalArrangement = Arrangement.spacedBy(LkSpace.md)
            ) {
                // Banner only for a user who must change the password, and never while
                // deliverOrderId is set.
                if (user != null && user.mustChangePassword && deliverOrderId == null) {
                    item(key = "pwd") {
                        TempPasswordBanner({ passwordSetup = true })
                    }
                }
                item(key = "tabs") {
                    // The tab label counts owned unfinished orders and assignable orders together.
                    StaffSegmented(
                        listOf("En cours (" + (active.size + assignable.size) + ")", "Gains et terminées"),
                        tab,
                        { tab = it }
                    )
                }
                if (tab == 0) {
                    item(key = "summary") {
                        DriverSummary(active.size, doneTodayCount, earned)
                    }
                    // Carte de suivi GPS dès qu'une livraison est en route.
                    if (trackingEnabled && active.any { it.status == "Motard en route" }) {
                        // Shown only when the site flag is on and an owned unfinished order is
                        // "Motard en route".
                        item(key = "tracking") {
                            TrackingCard(
                                tracking.running,
                                tracking.denied,
                                tracking.retry,
                                Modifier.animateItem()
                            )
                        }
                    }
                    if (active.isNotEmpty()) {
                        item(key = "h-active") {
                            SectionTitle("Mes livraisons")
                        }
                        itemsIndexed(active, key = { _, o -> o.id }) { _, order ->
                            ActiveDeliveryCard(order, contact, viewModel)
                        }
                    }
                    if (assignable.isNotEmpty()) {
                        item(key = "h-available") {
                            SectionTitle("Commandes prêtes sans motard (" + assignable.size + ")")
                        }
                        // Assignable rows use an "a-" prefix so their keys stay distinct from the
                        // owned rows above.
                        itemsIndexed(assignable, key = { _, o -> "a-" + o.id }) { _, order ->
                            AvailableOrderCard(order, active, viewModel, haptic)
                        }
                    }
                    if (active.isEmpty() && assignable.isEmpty()) {
                        item(key = "empty") {
                            Text("Aucune livraison pour le moment")
                        }
                    }
                } else {
                    // The earnings and reviews cards are left out while their values are null.
                    val earnings = viewModel.earnings
                    if (earnings != null) {
                        item(key = "earnings") {
                            DriverEarningsCard(earnings, Modifier.animateItem())
                        }
                        item(key = "cash") {
                            DriverCashBalanceCard(earnings, Modifier.animateItem())
                        }
                    }
                    val reviews = viewModel.reviews
                    if (reviews != null) {
                        item(key = "reviews") {
                            StaffReviewsCard(
                                reviews,
                                "Ma note et mes pourboires",
                                true,
                                Modifier.animateItem()
                            )
                        }
                    }
                    if (done.isEmpty()) {
                        item(key = "empty-done") {
                            Text("Aucune livraison terminée")
                        }
                    } else {
                        item(key = "h-done") {
                            // The header counts deliveredToday orders, which may differ from the
                            // number of rows listed below.
                            SectionTitle("Livrées · " + doneTodayCount + " aujourd'hui")
                        }
                        items(done, key = { it.id }) { order ->
                            DoneDeliveryRow(order, contact)
                        }
                    }
                }
            }
        }

        // st is null when orderById finds nothing. Toggling, confirming and closing are all
        // delegated to the view model.
        if (viewModel.declaringOrderId != null) {
            val st = viewModel.declaringOrderId?.let { viewModel.state.orderById(it) }
            DeclareOverlay(
                order = st,
                currency = currency,
                confirming = viewModel.declaring,
                checkedKeys = viewModel.declareChecked,
                errorText = viewModel.declareError,
                onToggleItem = viewModel::toggleDeclared,
                onConfirm = viewModel::confirmDeclaredCollection,
                onClose = viewModel::closeDeclaration
            )
        }
    }

    // Choix du mot de passe, ouvert par le bandeau ou au démarrage ; il faut un utilisateur.
    if (passwordSetup && user != null) {
        // Both closing callbacks clear passwordSetup; the change itself goes through
        // vm.changePassword.
        ChangePasswordSheet(
            user.mustChangePassword,
            { current, next -> vm.changePassword(current, next) },
            { passwordSetup = false },
            { passwordSetup = false },
        )
    }
}
