package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.ActAs
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ChangePasswordSheet
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ErrorState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DriverSpaceScreen(
    vm: DriverSpaceViewModel,
    appVm: AppViewModel,
    onClose: () -> Unit,
    onOpenOrder: (Long) -> Unit,
) {
    val orders = vm.orders
    val canvas = Somba.Canvas
    // Formulaire de changement de mot de passe
    val showChangePassword = rememberSaveable { mutableStateOf(false) }
    val tick = rememberSaveable { mutableIntStateOf(0) }
    val snackbar = remember { SnackbarHostState() }

    val feedback = LocalHapticFeedback.current

    val user = appVm.user
    val spaceName = (appVm.actAs as? ActAs.DriverSpace)?.name
    // Only a signed-in driver acting in their own space counts as a driver here; while acting as a
    // named space this is false, so tracking stays off.
    val isDriver = user != null && user.isDriver() && spaceName == null
    // Suivi de position tant qu'une course est « en route »
    val tracking = rememberDriverTracking(
        isDriver && (orders as? Loadable.Ready<List<Order>>)?.data?.any {
            // Tracking runs only while an order's status equals this exact string, so changing the
            // wording elsewhere silently stops tracking.
            it.status == "Motard en route"
        } == true
    )

    // Rafraîchissement automatique toutes les 20 s
    AutoRefreshEffect(20_000L) { initial ->
        vm.load(if (initial) StaffLoad.Initial else StaffLoad.Silent)
    }
    // Retour haptique pour une nouvelle course ou une course acceptée
    LaunchedEffect(vm.newOrderTick) {
        // A zero tick means no event yet, so the first composition does not vibrate.
        if (vm.newOrderTick > 0) feedback.performHapticFeedback(HapticFeedbackType.LongPress)
    }
    LaunchedEffect(vm.acceptedTick) {
        // Same zero guard as the new-order tick, so only a real acceptance vibrates.
        if (vm.acceptedTick > 0) feedback.performHapticFeedback(HapticFeedbackType.LongPress)
    }
    LaunchedEffect(vm.message) {
        vm.message?.let {
            vm.consumeMessage()
            snackbar.showSnackbar(it)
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
            when (val current = vm.orders) {
                Loadable.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Somba.Green)
                }
                is Loadable.Failed -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Retry calls load without an explicit mode.
                    ErrorState(current.message, { vm.load() })
                }
                is Loadable.Ready -> {
                    // Open orders are shown oldest first, while archives are shown most recently
                    // updated first.
                    val active = current.data.filter { !it.isFinished }.sortedBy { it.createdAt }
                    val archives =
                        current.data.filter { it.isFinished }.sortedByDescending { it.updatedAt }
                    val availableOrders = vm.available.sortedBy { it.createdAt }
                    // Counts finished orders by their last update time, not their creation time.
                    val doneToday = archives.count { isToday(it.updatedAt) }
                    // Only unfinished cash orders count, so two open cash orders of 1500 and 2500
                    // give 4000.
                    val cashToCollect = active
                        .filter { it.isCash }
                        .sumOf { it.total }
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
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

    // The sheet also needs a user; both of its callbacks close it the same way.
    if (showChangePassword.value && user != null) {
        ChangePasswordSheet(
            user.mustChangePassword,
            { current, next -> appVm.changePassword(current, next) },
            { showChangePassword.value = false },
            { showChangePassword.value = false },
        )
    }
}
