/*
 * Shows a driver's delivery space: a scaffold with a top bar, a snackbar and pull-to-refresh wraps
 * a lazy list driven by the load state of the view model's orders. Once orders are ready,
 * DriverSpaceScreen splits them into unfinished and finished lists and derives the summary
 * figures. It passes these, with the saved tab index, to lazyListContent, which builds either the
 * in-progress tab or the earnings and completed tab. Location sharing comes from
 * rememberDriverTracking and is requested only for a user flagged as driver, outside an acted-as
 * space, who has an order in status "Motard en route".
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.filled.Password
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.ixverix.driverapp.tracking.DriverTrackingService
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.User
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.ActAs
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin.AdminStatusPill
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin.shortDate
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.BagPhotoStep
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ChangePasswordSheet
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ErrorState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.LOCATION_PERMISSIONS
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.OptionalDeliveryPhoto
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.TempPasswordBanner
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.YellowButton
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.hasLocationPermission
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.rememberPhotoCapture
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba


/**
 * Entry point of the driver space. It reads orders, the refresh flag, photo state and acceptance
 * state from vm, and the signed-in user and acted-as space from appVm. onClose is wired to the top
 * bar, and onOpenOrder receives an order id when a row is tapped. Haptics and snackbars are driven
 * by view model counters and by a message that this screen consumes after showing it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DriverSpaceScreen(
    vm: DriverSpaceViewModel,
    appVm: AppViewModel,
    onClose: () -> Unit,
    onOpenOrder: (Long) -> Unit,
) {
    // Snapshot used only to decide whether tracking is wanted; the content below reads vm.orders
    // again in its own when.
    val orders = vm.orders
    val canvas = Somba.Canvas
    // Formulaire de changement de mot de passe
    val showChangePassword = rememberSaveable { mutableStateOf(false) }
    // Open tab index, saved across recreation: 0 shows the in-progress tab and any other value
    // shows the earnings and completed tab.
    val tick = rememberSaveable { mutableIntStateOf(0) }
    val snackbar = remember { SnackbarHostState() }

    val feedback = LocalHapticFeedback.current

    val user = appVm.user
    // Non-null only when appVm.actAs is ActAs.DriverSpace. A non-null name switches the title to
    // "Livraisons", hides the temporary-password banner and makes isDriver false, which turns off
    // the tracking request and its card.
    val spaceName = (appVm.actAs as? ActAs.DriverSpace)?.name
    val isDriver = user != null && user.isDriver && spaceName == null
    // Suivi de position tant qu'une course est « en route »
    val tracking = rememberDriverTracking(
        isDriver && (orders as? Loadable.Ready<List<Order>>)?.data?.any {
            // While orders are Loading or Failed, the safe call yields null, and null == true is
            // false. Tracking is therefore wanted only once a loaded list holds an order whose
            // status text is exactly this string.
            it.status == "Motard en route"
        } == true
    )

    // Rafraîchissement automatique toutes les 20 s
    AutoRefreshEffect(20_000L) { initial ->
        vm.load(if (initial) StaffLoad.Initial else StaffLoad.Silent)
    }
    // Retour haptique pour une nouvelle course ou une course acceptée
    LaunchedEffect(vm.newOrderTick) {
        // The > 0 check skips the initial zero value; each later change of the counter restarts
        // this effect and fires one long-press vibration.
        if (vm.newOrderTick > 0) feedback.performHapticFeedback(HapticFeedbackType.LongPress)
    }
    LaunchedEffect(vm.acceptedTick) {
        if (vm.acceptedTick > 0) feedback.performHapticFeedback(HapticFeedbackType.LongPress)
    }
    // showSnackbar suspends until the snackbar is dismissed or times out, so consumeMessage runs
    // only afterwards. A new message arriving while one is showing cancels this run and starts
    // another with the new text.
    LaunchedEffect(vm.message) {
        vm.message?.let {
            snackbar.showSnackbar(it)
            vm.consumeMessage()
        }
    }

    Scaffold(
        topBar = {
            driverSpaceTopBar(spaceName, user, onClose, vm)
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = canvas,
    ) { padding ->
        // Tirer pour rafraîchir
        PullToRefreshBox(
            isRefreshing = vm.refreshing,
            onRefresh = { vm.load(StaffLoad.Pull) },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            // Each Loadable state gets its own full-size content: a spinner, an error with retry,
            // or the list.
            when (val current = vm.orders) {
                Loadable.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Somba.Green)
                }
                is Loadable.Failed -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Retry calls vm.load with no argument, unlike the timer, pull and top-bar
                    // paths, which pass an explicit StaffLoad kind.
                    ErrorState(current.message, { vm.load() })
                }
                is Loadable.Ready -> {
                    // Unfinished orders. After sorting, the element at index 0 is the one
                    // DriverOrderRow marks as priority, so the comparator decides which order gets
                    // the yellow border and badge.
                    val active = current.data.filter { !it.isFinished }.sortedWith(ByCreatedAsc)
                    // Finished orders, cancelled ones included; they fill the completed tab and
                    // feed doneToday.
                    val archives =
                        current.data.filter { it.isFinished }.sortedWith(ByUpdatedDesc)
                    // Available orders come from vm.available rather than vm.orders, and are shown
                    // only while vm.orders is Ready.
                    val availableOrders = vm.available.sortedWith(ByCreatedAsc)
                    // Counts finished, non-cancelled orders by their last update time, not their creation time.
                    val doneToday = archives.count { !it.isCancelled && isToday(it.updatedAt) }
                    // Sum of the totals of unfinished cash orders. For example, two cash orders of
                    // 3000 and 4500 plus a prepaid one give 7500, shown in the summary tile.
                    val cashToCollect = active
                        .filter { it.isCash }
                        .sumOf { it.total }
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The mutable tab and password-sheet holders are passed down so list items
                        // can change them directly.
                        lazyListContent(
                            user, spaceName,
                            isDriver, active, availableOrders, vm,
                            archives, showChangePassword, tick, doneToday,
                            cashToCollect, tracking, onOpenOrder, feedback,
                        )
                    }
                }
            }
        }
    }

    // The sheet needs a user. Both of its closing callbacks only clear the flag, and the password
    // change itself goes through appVm.changePassword.
    if (showChangePassword.value && user != null) {
        ChangePasswordSheet(
            user.mustChangePassword,
            { current, next -> appVm.changePassword(current, next) },
            { showChangePassword.value = false },
            { showChangePassword.value = false },
        )
    }
}

/** Barre du haut de l'espace livreur. */
@Composable
private fun driverSpaceTopBar(spaceName: String?, user: User?, onClose: () -> Unit, vm: DriverSpaceViewModel) {
    val title = if (spaceName != null) {
        "Livraisons"
    } else {
        // Keeps the text before the first space of the name, so a two-word name greets by its
        // first word and a one-word name stays whole. A missing user or name falls back to "Mes
        // livraisons".
        user?.name?.substringBefore(' ')?.let { "Bonjour $it" } ?: "Mes livraisons"
    }
    // The top-bar refresh uses the same Pull load as the pull gesture, and spaceName is forwarded
    // as the last argument.
    StaffTopBar(
        title,
        "LIVREUR",
        onClose,
        { vm.load(StaffLoad.Pull) },
        vm.refreshing,
        spaceName
    )
}

/**
 * Corps de la liste : onglet « En cours » (résumé, suivi, mes livraisons, commandes prêtes sans
 * motard) ou « Gains et terminées » (gains, caisse, avis, livraisons terminées). [tick] est
 * l'onglet ouvert.
 */
private fun LazyListScope.lazyListContent(
    user: User?,
    spaceName: String?,
    isDriver: Boolean,
    active: List<Order>,
    availableOrders: List<Order>,
    vm: DriverSpaceViewModel,
    archives: List<Order>,
    showChangePassword: MutableState<Boolean>,
    tick: MutableIntState,
    doneToday: Int,
    cashToCollect: Int,
    tracking: TrackingState,
    onOpenOrder: (Long) -> Unit,
    feedback: HapticFeedback,
) {
    // The banner is hidden while an admin acts as a driver's space.
    if (user != null && user.mustChangePassword && spaceName == null) {
        // Fixed string keys such as "pwd" and "tabs" keep item identity stable across
        // recompositions, so animateItem can follow moves.
        item(key = "pwd") {
            TempPasswordBanner({ showChangePassword.value = true })
        }
    }
    // The in-progress label counts assigned and available orders together; for example, 2 active
    // and 3 available give "En cours (5)".
    item(key = "tabs") {
        StaffSegmented(
            listOf("En cours (" + (active.size + availableOrders.size) + ")", "Gains et terminées"),
            tick.intValue,
            { tick.intValue = it }
        )
    }
    // Index 0 builds the in-progress tab; every other index falls to the else branch.
    if (tick.intValue == 0) {
        item(key = "summary") {
            DriverSummary(active.size, doneToday, cashToCollect)
        }
        // Carte de suivi GPS dès qu'une livraison est en route.
        if (isDriver && active.any { it.status == "Motard en route" }) {
            // Same status test as the tracking request in DriverSpaceScreen, but applied to
            // unfinished orders only. The card shows running, denied and the retry action from
            // rememberDriverTracking.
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
            item(key = "h-active", content = ComposableSingletonsDriverSpaceScreen.myDeliveriesTitle)
            // Rows are keyed by order id, and only index 0 is passed as first. Each callback is
            // built for its own order. For the photo filter, with busyPhotos holding "42:pickup"
            // and "142:delivery", order 42 gets {"pickup"}; the colon in the prefix keeps order 4
            // from matching "42:pickup" and order 42 from matching "142:delivery".
            items(active.size, key = DriverSpaceItemKey({ _, o -> o.id }, active), contentType = DriverSpaceItemContentType(active)) { i ->
                val order = active[i]
                // busyPhotos entries read "orderId:kind"; only this order's kinds are kept.
                DriverOrderRow(
                    order,
                    i == 0,
                    OpenOrderAction(onOpenOrder, order),
                    vm.busyPhotos.filter { it.startsWith("${order.id}:") }.map { it.substringAfter(':') }.toSet(),
                    UploadPhotoAction(vm, order),
                    UploadDeliveryPhotoAction(vm, order),
                    PhotoErrorReporter(vm),
                    DeliverOrderAction(vm, order),
                    Modifier.animateItem()
                )
            }
        }
        // Header with the count of available orders. The items below are keyed with an "a-" prefix
        // so they stay distinct from the active rows.
        if (availableOrders.isNotEmpty()) {
            item(key = "h-available") {
                SectionTitle("Commandes prêtes sans motard (" + availableOrders.size + ")")
            }
            // The first available order is flagged only while the driver has no order of their own.
            items(availableOrders.size, key = KeyByIndexedItem({ _, o -> "a-" + o.id }, availableOrders), contentType = NullContentTypeByIndexedItem(availableOrders)) { i ->
                val order = availableOrders[i]
                // The card is busy while its id is in vm.accepting, which disables the accept
                // button and shows a spinner.
                AvailableOrderCard(
                    order,
                    active.isEmpty() && i == 0,
                    order.id in vm.accepting,
                    HapticAcceptAction(feedback, vm, order),
                    Modifier.animateItem()
                )
            }
        }
        // The empty state appears only when there are neither assigned nor available orders.
        if (active.isEmpty() && availableOrders.isEmpty()) {
            item(key = "empty", content = ComposableSingletonsDriverSpaceScreen.noDeliveriesState)
        }
    } else {
        // Earnings and reviews are nullable, and each card is left out until its value is present.
        // The completed list shows either way.
        val earnings = vm.earnings
        if (earnings != null) {
            item(key = "earnings") {
                DriverEarningsCard(earnings, Modifier.animateItem())
            }
            // Both earnings cards use the same value, so they appear and disappear together.
            item(key = "cash") {
                DriverCashBalanceCard(earnings, Modifier.animateItem())
            }
        }
        val reviews = vm.reviews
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
        // Archives include cancelled orders, so the empty state shows only when nothing has
        // finished at all.
        if (archives.isEmpty()) {
            item(key = "empty-done", content = ComposableSingletonsDriverSpaceScreen.noCompletedDeliveriesState)
        } else {
            // The header's count is doneToday, which excludes cancelled orders even though they
            // are listed below.
            item(key = "h-done") {
                SectionTitle("Livrées · " + doneToday + " aujourd'hui")
            }
            // Each archived order is rendered through DeliveredRowItem, keyed by its id.
            items(archives.size, key = KeyByItem({ it.id }, archives), contentType = ContentTypeByItem(DefaultItemKey, archives)) { DeliveredRowItem(archives, onOpenOrder)(this, it) }
        }
    }
}

/**
 * Ties location tracking to the active flag and returns its state. running mirrors
 * DriverTrackingService.running, denied is set after a failed permission check, and the retry
 * action re-checks or re-requests permission. asked is saveable, so the automatic prompt is shown
 * at most once per saved screen state, while denied is kept only in memory and starts false after
 * recreation.
 */
@Composable
private fun rememberDriverTracking(active: Boolean): TrackingState {
    val context: Context = LocalContext.current
    val running by DriverTrackingService.running.collectAsStateWithLifecycle()
    var asked by rememberSaveable { mutableStateOf(false) }
    var denied by remember { mutableStateOf(false) }

    // The returned map is ignored. denied is recomputed from hasLocationPermission, and the
    // service starts only when that check passes.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        denied = !hasLocationPermission(context)
        if (!denied) DriverTrackingService.start(context)
    }

    fun request() {
        val perms = LOCATION_PERMISSIONS.toMutableList()
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is added to the
        // request only there.
        if (Build.VERSION.SDK_INT >= 33) perms.add(Manifest.permission.POST_NOTIFICATIONS)
        launcher.launch(perms.toTypedArray())
    }

    // When active, start tracking; ask for permissions only once, then mark as denied.
    LaunchedEffect(active) {
        // Turning active off does nothing here; this effect never stops the service.
        if (!active) return@LaunchedEffect
        // Three cases. Permission already granted starts the service. The first activation without
        // permission opens the system prompt. Later activations without permission only set
        // denied, so the card asks for a tap instead of prompting again.
        if (hasLocationPermission(context)) {
            denied = false
            DriverTrackingService.start(context)
        } else if (!asked) {
            asked = true
            request()
        } else {
            denied = true
        }
    }

    // Unlike the effect, the tap handler ignores asked and requests permissions every time they
    // are missing.
    val onToggle: () -> Unit = onToggle@{
        if (hasLocationPermission(context)) {
            denied = false
            DriverTrackingService.start(context)
        } else {
            request()
        }
    }

    // running is read from the service's state flow, not from the start calls made in this
    // function.
    return TrackingState(running, denied, onToggle)
}

/**
 * Part of the driver space screen: shows the tracking card with its
 * shared-position status and the section title.
 */
@Composable
private fun TrackingCard(
    running: Boolean,
    denied: Boolean,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A tap retries only while tracking is not running; once running, tapping the card does
    // nothing.
    Card(
        onClick = { if (!running) onRetry() },
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (running) Somba.greenSoft else Somba.yellowSoft,
        ),
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(if (running) Somba.green else Somba.yellow))
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    if (running) "Position partagée avec le client" else "Position non partagée",
                    color = if (running) Somba.green else Somba.onYellow,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Running takes precedence over denied, so the denied hint disappears as soon as
                // the service reports running.
                Text(
                    text = when {
                        // The interval in this text is written here and is not read from the
                        // service.
                        running -> "Mise à jour toutes les 30 secondes pendant la livraison."
                        denied -> "Autorisez la localisation pour que le client voie votre moto arriver. Appuyez pour réessayer."
                        else -> "Appuyez pour partager votre position avec le client."
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = (if (running) Somba.green else Somba.onYellow).copy(alpha = 0.85f),
                )
            }
        }
    }
}

/**
 * Green section header, used for the available and delivered headers; internal, so it is visible
 * across the module.
 */
@Composable
internal fun SectionTitle(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleMedium,
        color = Somba.green,
        modifier = Modifier.padding(start = 4.dp, top = 4.dp),
    )
}

/**
 * Three tiles in one row: orders to deliver, deliveries done today and cash to collect. The cash
 * tile has weight 1.3 against 1 for the others, so after spacing it takes 1.3/3.3, about 39
 * percent, of the row width.
 */
@Composable
private fun DriverSummary(toDeliver: Int, doneToday: Int, cash: Int) {
    Row(Modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        SummaryTile("À livrer", "$toDeliver", Somba.green, Color.White, Modifier.weight(1f))
        SummaryTile("Livrées aujourd'hui", "$doneToday", Color.White, Somba.ink, Modifier.weight(1f))
        SummaryTile("Cash à encaisser", fc(cash), Somba.yellowSoft, Somba.onYellow, Modifier.weight(1.3f))
    }
}

/**
 * Card with the value on top in heavy type and the label below at 75 percent alpha of the same
 * foreground. The value is cut to one line and the label to two.
 */
@Composable
private fun SummaryTile(label: String, value: String, bg: Color, fg: Color, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(18.dp)
    Card(modifier, shape = shape, colors = CardDefaults.cardColors(containerColor = bg)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(value, color = fg, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black, maxLines = 1)
            Text(label, color = fg.copy(alpha = 0.75f), style = MaterialTheme.typography.labelSmall, maxLines = 2)
        }
    }
}

/**
 * Carte d'une commande assignée : étape de route, statuts d'attente et de code, montant à
 * encaisser ou payé, puis l'action rapide de l'étape en cours.
 */
@Composable
private fun DriverOrderRow(
    order: Order,
    first: Boolean,
    onClick: () -> Unit,
    sendingKinds: Set<String>,
    onPhoto: (kind: String, jpeg: ByteArray) -> Unit,
    onRetakeDelivery: (ByteArray) -> Unit,
    onPhotoError: (String) -> Unit,
    onDeliver: suspend (code: String) -> Result<Order>,
    modifier: Modifier = Modifier,
) {
    // isLate drives both the red border and the late badge. Lateness wins the border over first,
    // while both badges can show together.
    val isLate = order.isLate()
    // The first card of the list is the priority one.
    val isPriority = first
    // Exact match on the raw status text: only "Motard en route" is the delivery step; every other
    // status shows step 1, pickup at the store.
    val isDelivery = order.status == "Motard en route"
    // Keyed on order.id so that an open code dialog does not carry over when this composable is
    // reused for another order.
    var showCodeDialog by remember(order.id) { mutableStateOf(false) }

    Card(
        onClick = onClick,
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        modifier = modifier
            .fillMaxWidth()
            .then(
                when {
                    // Une course en retard prime toujours : c'est l'alerte principale.
                    isLate -> Modifier.border(2.dp, Somba.Red, RoundedCornerShape(22.dp))
                    // Première course de la liste : liseré jaune.
                    first -> Modifier.border(2.dp, Somba.Yellow, RoundedCornerShape(22.dp))
                    else -> Modifier
                },
            ),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Indicateurs de charge : pastilles uniquement quand elles signalent
            // du retard ou de l'urgence.
            if (isPriority || isLate) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (isLate) LateBadge()
                    if (isPriority) PriorityBadge()
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The number takes the remaining width, which pushes the status pill to the end of
                // the row.
                OrderNumberText(order.displayNumber, modifier = Modifier.weight(1f))
                AdminStatusPill(order.status)
            }
            // Étape courante : récupérer chez le magasin, ou livrer le client dans sa commune.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (isDelivery) Icons.Rounded.LocationOn else Icons.Rounded.Storefront,
                    null,
                    modifier = Modifier.size(18.dp),
                    tint = if (isDelivery) Somba.onYellow else Somba.green,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    if (isDelivery) "Étape 2 · Livrer ${order.customerName} · ${order.commune}"
                    else "Étape 1 · Récupérer chez ${order.storeName}",
                    modifier = Modifier.weight(1f),
                    color = Somba.ink,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Ligne compacte d'attente : rouge si en retard, sinon couleur selon l'attente.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Late orders tint the whole wait line red; otherwise waitColor picks the color
                // from createdAt.
                val tint = if (isLate) Somba.red else waitColor(order.createdAt)
                Icon(Icons.Rounded.Schedule, null, modifier = Modifier.size(16.dp), tint = tint)
                Spacer(Modifier.width(6.dp))
                Text("Commandée ${waitLabel(order.createdAt)}", modifier = Modifier.weight(1f), color = tint, style = MaterialTheme.typography.labelLarge)
                // A lock appears before the amount when the order's code is blocked;
                // DriverQuickAction then offers only opening the order.
                if (order.codeBlocked) {
                    Icon(Icons.Rounded.Lock, "Bloquée", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.width(6.dp))
                }
                // Cash orders show their total to collect; any other payment shows "Payé".
                Text(if (order.isCash) fc(order.total) else "Payé", color = if (order.isCash) Somba.onYellow else Somba.green, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = Somba.muted)
            }
            // The code action only raises showCodeDialog, so code entry happens in the dialog
            // below and not in the quick action.
            DriverQuickAction(order, sendingKinds, onPhoto, onRetakeDelivery, onPhotoError, { showCodeDialog = true }, onClick)
        }
    }

    if (showCodeDialog) {
        // onSubmit returns onDeliver's Result, which leaves success and failure handling to
        // CodeEntryDialog.
        CodeEntryDialog(
            title = "Code du client",
            message = buildString {
                append("Demandez à ${order.customerName} son code à 4 chiffres, une fois les courses vérifiées.")
                // Paiement en espèces : rappeler d'encaisser le montant avant de valider.
                if (order.isCash) {
                    append(" Encaissez ${fc(order.total)} avant de valider.")
                }
            },
            confirmLabel = "Valider la livraison",
            maxDigits = 4,
            onSubmit = { onDeliver(it) },
            onDismiss = { showCodeDialog = false },
        )
    }
}

// Quick-action block that shows the right photo or code step for an order's current status.
@Composable
private fun DriverQuickAction(
    order: Order,
    sendingKinds: Set<String>,
    onPhoto: (String, ByteArray) -> Unit,
    onRetakeDelivery: (ByteArray) -> Unit,
    onPhotoError: (String) -> Unit,
    onEnterCode: () -> Unit,
    onOpen: () -> Unit,
) {
    // All three capture launchers are created before the status branches, so they exist whichever
    // branch renders. Pickup and delivery captures report through onPhoto with the kind "pickup"
    // or "delivery", matching the kinds checked in sendingKinds. The retake capture goes to
    // onRetakeDelivery.
    val pickupCapture = rememberPhotoCapture({ onPhoto("pickup", it) }, onPhotoError)
    val deliveryCapture = rememberPhotoCapture({ onPhoto("delivery", it) }, onPhotoError)
    val retakeCapture = rememberPhotoCapture(onRetakeDelivery, onPhotoError)
    val prescription = order.prescription
    // True only when a prescription exists, asks for the original and has no original yet; a null
    // prescription gives false.
    val needsOriginal = prescription?.needOriginal == true && prescription.originalCount == 0

    // Pre-pickup statuses show the hand-over block and "Motard en route" shows the delivery steps;
    // any other status renders nothing here.
    if (order.status in setOf("Reçue", "En préparation", "Prête")) {
        // The mandatory hint depends only on pickupPhotos being empty, while the photo step
        // appears only when photoRequired is true.
        HandOverNumberBlock(
            order.displayNumber,
            if (order.pickupPhotos.isEmpty()) "Obligatoire : vérifiez et fermez le sac, prenez-le en photo, puis donnez le numéro." else null,
            if (order.photoRequired) {
                {
                    BagPhotoStep(
                        "Prendre la photo du sac",
                        order.pickupPhotos,
                        "pickup" in sendingKinds,
                        pickupCapture
                    )
                }
            } else null,
        )
    } else if (order.status == "Motard en route") {
        when {
            // Branch order matters: a blocked code or a missing prescription original sends the
            // driver to the order screen before any photo or code step is offered.
            order.codeBlocked || needsOriginal -> {
                YellowButton(
                    text = if (order.codeBlocked) "Livraison bloquée · voir la commande" else "Photo de l'ordonnance · voir la commande",
                    onClick = onOpen,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // When a photo is required and none has been taken yet, only the photo step shows, so
            // the code button stays hidden.
            order.photoRequired && order.deliveryPhotos.isEmpty() -> {
                BagPhotoStep(
                    "Photo du sac remis au client",
                    order.deliveryPhotos,
                    "delivery" in sendingKinds,
                    deliveryCapture,
                    hint = "Obligatoire avant le code du client à 4 chiffres."
                )
            }

            else -> {
                // At this point either no photo is required or one already exists; the code button
                // is shown in both cases.
                if (order.photoRequired) {
                    BagPhotoStep(
                        "Photo du sac remis au client",
                        order.deliveryPhotos,
                        false,
                        deliveryCapture
                    )
                } else {
                    // Without a required photo, the optional step offers both a first capture and
                    // a retake.
                    OptionalDeliveryPhoto(
                        photos = order.deliveryPhotos,
                        sending = "delivery" in sendingKinds,
                        onTake = deliveryCapture,
                        onRetake = retakeCapture
                    )
                }
                Button(
                    onClick = onEnterCode,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Somba.green,
                        contentColor = Color.White
                    )
                ) {
                    Icon(Icons.Filled.Password, null)
                    Spacer(Modifier.width(10.dp))
                    Text("Valider livraison", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/** Une commande DISPONIBLE : magasin, direction et bouton d'acceptation. Adresse client masquée. */
@Composable
private fun AvailableOrderCard(
    order: Order,
    first: Boolean,
    busy: Boolean,
    onAccept: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // first is true only for the top available order while the driver has no assigned one; it adds
    // a yellow border and the priority badge.
    Card(
        modifier = modifier.fillMaxWidth()
            .then(if (first) Modifier.border(2.dp, Somba.yellow, RoundedCornerShape(24.dp)) else Modifier),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (first) PriorityBadge()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    OrderNumberText(order.displayNumber)
                    Text(
                        "Commandée ${waitLabel(order.createdAt)}",
                        style = MaterialTheme.typography.labelLarge,
                        color = waitColor(order.createdAt),
                    )
                }
                Text(
                    if (order.isCash) fc(order.total) else "Payé",
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (order.isCash) Somba.yellowSoft else Somba.greenSoft)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.titleSmall,
                    color = if (order.isCash) Somba.onYellow else Somba.green,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Magasin + direction : c'est tout ce qu'on dévoile avant.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Storefront, null, Modifier.size(18.dp), tint = Somba.green)
                Spacer(Modifier.width(8.dp))
                // Blank parts are dropped before joining, so a blank commune leaves only the store
                // name, with no separator.
                Text(
                    listOf(order.storeName, order.storeCommune).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodyMedium, color = Somba.ink,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.LocationOn, null, Modifier.size(18.dp), tint = Somba.onYellow)
                Spacer(Modifier.width(8.dp))
                // The if expression is the right operand of +, so the "Vers" prefix is kept in
                // both cases. Pharmacy orders show a label instead of the item count.
                Text(
                    "Vers ${order.commune} · " +
                        if (order.isPharmacy) "Commande pharmacie" else "${order.itemCount} article(s)",
                    style = MaterialTheme.typography.bodyMedium, color = Somba.ink,
                )
            }
            // The pickup hint mentions the bag photo only when the order requires one.
            Text(
                if (order.photoRequired) "Après acceptation : photo du sac au magasin, puis donnez le numéro."
                else "Après acceptation : au magasin, donnez le numéro.",
                style = MaterialTheme.typography.bodySmall, color = Somba.muted,
            )
            // While busy, the button is disabled, its label changes and a small spinner is passed
            // as the icon.
            YellowButton(
                text = if (busy) "Patientez…" else "Accepter cette livraison",
                onClick = onAccept,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                icon = if (busy) {
                    { CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) }
                } else null,
            )
        }
    }
}

/**
 * Row for a finished order. Cancelled orders show a red block icon, "Annulée" in the details and a
 * dash instead of an amount. Other orders show a green check and either the cash total or "Payé".
 */
@Composable
fun DeliveredRow(order: Order, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Card(
        onClick = onClick, modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            if (order.isCancelled) Icon(Icons.Rounded.Block, "Annulée", tint = Somba.red)
            else Icon(Icons.Rounded.CheckCircle, null, tint = Somba.green)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("${order.displayNumber} · ${order.customerName}", style = MaterialTheme.typography.titleSmall)
                // listOfNotNull drops the cancelled label for other orders and drops the tip part
                // when the tip is zero or less. For example, a delivered order with no tip reads
                // as commune · date.
                Text(
                    listOfNotNull(if (order.isCancelled) "Annulée" else null, order.commune, shortDate(order.updatedAt),
                        order.tip.takeIf { it > 0 }?.let { "pourboire ${fc(it)}" }).joinToString(" · "),
                    color = Somba.muted, style = MaterialTheme.typography.bodySmall
                )
            }
            Text(if (order.isCancelled) "—" else if (order.isCash) fc(order.total) else "Payé",
                color = if (order.isCancelled) Somba.red else Somba.green,
                style = MaterialTheme.typography.labelLarge)
        }
    }
}
