package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ChangePasswordSheet
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.TempPasswordBanner
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

@Composable
fun StoreSpaceScreen(vm: StoreSpaceViewModel, appVm: AppViewModel, onClose: () -> Unit) {
    // rememberSaveable keeps the selected tab and the open sheet across configuration changes.
    var tab by rememberSaveable { mutableStateOf(StoreTab.Orders) }
    var showPwd by rememberSaveable { mutableStateOf(false) }
    val snack = remember { SnackbarHostState() }
    val haptics = LocalHapticFeedback.current
    val user = appVm.user
    // Periodic refresh; only the first load is not silent.
    AutoRefreshEffect(20_000) { initial ->
        vm.load(if (initial) StaffLoad.Initial else StaffLoad.Silent)
    }
    LaunchedEffect(vm.newOrderTick) {
        // Skips tick 0 so entering the screen does not vibrate. After that, each change of the
        // tick fires one long-press haptic.
        if (vm.newOrderTick > 0) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    }
    LaunchedEffect(vm.message) {
        // The message is captured by let before it is cleared, so the snackbar still gets the
        // text.
        vm.message?.let { vm.consumeMessage(); snack.showSnackbar(it) }
    }

    val overview = (vm.overview as? Loadable.Ready)?.data
    // Counts only orders whose status is exactly "Reçue". It is 0 while the overview is not ready,
    // which hides the Orders badge.
    val newOrders = overview?.orders?.count { it.status == "Reçue" } ?: 0
    // Availability requests tab is for pharmacies only.
    val isPharmacy = overview?.store?.isPharmacy == true
    // A null availability list counts as 0, so no Requests badge is shown.
    val waitingReq = vm.avail?.count { it.waiting } ?: 0
    // Requests is hidden until the overview is ready, because isPharmacy stays false while it is
    // loading or failed.
    val tabs = StoreTab.entries.filter { it != StoreTab.Requests || isPharmacy }

    // The top bar gets the tab setter, so it can switch tabs too.
    Scaffold(
        topBar = { StoreSpaceTopBar(overview, user, onClose, vm, { tab = it }, appVm) },
        bottomBar = {
            NavigationBar(containerColor = Color(0xFFFFFDF7)) {
                tabs.forEach { t ->
                    val selected = t == tab
                    NavigationBarItem(
                        selected = selected,
                        onClick = { tab = t },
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
            // The temporary-password banner appears only for the signed-in user's own session, not
            // while actAs is set.
            if (user?.mustChangePassword == true && appVm.actAs == null) {
                TempPasswordBanner(
                    onClick = { showPwd = true },
                    modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp)
                )
            }
            // Keyed on the tab, so each tab switch fades between whole tab contents.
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

    // The sheet also needs a user. If the user becomes null, the sheet leaves composition even
    // though showPwd is still true.
    if (showPwd && user != null) {
        ChangePasswordSheet(
            provisional = user.mustChangePassword,
            onSubmit = { old, new -> appVm.changePassword(old, new) },
            onDismiss = { showPwd = false },
            onChanged = { showPwd = false }
        )
    }
}
