/*
 * Top-level navigation is handled with plain Compose state. AppNavigation shows one space: the one
 * an admin is acting as, otherwise the store or driver space of the signed-in account, otherwise
 * the customer space. The customer space shows the last route pushed on the Navigator's stack, or
 * the tab scaffold when the stack is empty, and every tab switch clears the stack. The review,
 * claim, space-switcher and terms overlays are composed after the space. All of them read their
 * state from AppViewModel except the switcher, whose flag lives on the Navigator.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.ActAs
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens.CartScreen
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens.CheckoutScreen
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens.HomeScreen
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens.OrdersScreen
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens.StoreScreen
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens.SupportScreen
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff.DriverOrderDetailScreen
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff.DriverSpaceScreen
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff.DriverSpaceViewModel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff.StoreSpaceScreen
import androidx.compose.runtime.rememberCoroutineScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin.AdminSpace
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens.AccountScreen
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens.AvailScreen
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens.ClaimSheet
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens.ContactScreen
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens.LegalScreen
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens.LoyaltyScreen
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens.ReviewSheet
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens.SpaceSwitcherSheet
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens.SpaceTarget
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens.TermsGate
import kotlinx.coroutines.launch

/**
 * These route strings must match the branches in CustomerSpace: "home", "cart" and "orders" are
 * matched by name, and every other value shows the account screen. The first entry is the tab the
 * app opens on.
 */
private val TABS = listOf(
    Tab("home", "Accueil", Icons.Outlined.Home, Icons.Filled.Home),
    Tab("cart", "Panier", Icons.Outlined.ShoppingCart, Icons.Filled.ShoppingCart),
    Tab("orders", "Commandes", Icons.Outlined.ReceiptLong, Icons.Filled.ReceiptLong),
    Tab("account", "Compte", Icons.Outlined.AccountCircle, Icons.Filled.AccountCircle),
)

/** A screen pushed over the tabs; the last one pushed is shown, and Back pops it. */
sealed interface Route {
    // focusProductId is set when a product is opened from the home screen. It is null when the
    // store is opened on its own.
    data class Store(val storeId: String, val focusProductId: String? = null) : Route
    data object Checkout : Route
    // A null order number opens support without an order, which is how the account screen opens
    // it.
    data class Support(val orderNumber: String?) : Route
    data object Avail : Route
    data object Loyalty : Route
    data object Contact : Route
    data class Legal(val kind: String) : Route
    data object Admin : Route
}

/** The open tab and the screens pushed over it: plain Compose state, no navigation library. */
class Navigator {
    /**
     * tab is Compose state, so changing it recomposes CustomerSpace on the new tab.
     */
    var tab by mutableStateOf(TABS.first().route)
    /**
     * Because this is a snapshot state list, push and pop recompose whatever reads its last
     * element.
     */
    val routes = mutableStateListOf<Route>()
    /** True while the admin's space switcher is open. */
    var switching by mutableStateOf(false)

    fun push(route: Route) { routes.add(route) }
    /**
     * This removes the top route. It must only be called with a route on the stack, since removeAt
     * on an empty list throws. The back handler and the onBack callbacks in CustomerSpace call it
     * only while a route is shown.
     */
    fun pop() { routes.removeAt(routes.lastIndex) }

    /** Opens a tab and drops the screens pushed over the current one. */
    fun toTab(route: String) { routes.clear(); tab = route }
}

/** The app's frame: the space that fits the user's role, then the overlays on top of it. */
@Composable
fun AppNavigation() {
    // A single AppViewModel from the surrounding ViewModel store is shared by every space and
    // overlay below.
    val vm: AppViewModel = viewModel()
    // Because it is held with remember, one Navigator lasts as long as AppNavigation stays
    // composed.
    val nav = remember { Navigator() }
    val user = vm.user

    // Routing by role. A store or driver account has no customer space: it opens its own space.
    // An admin acting as a store or a driver sees that space until he leaves it.
    when (val actAs = vm.actAs) {
        is ActAs.StoreSpace -> StoreSpaceScreen(viewModel(key = "store-as:${actAs.storeId}"), vm, onClose = vm::clearActAs)
        is ActAs.DriverSpace -> DriverSpace(viewModel(key = "driver-as:${actAs.driverId}"), vm, onClose = vm::clearActAs)
        // With no acting role, the signed-in account decides. Each view model is keyed by role and
        // id ("store:" for an own account, "store-as:" when acting), so another store or driver
        // gets its own instance. Own spaces close by logging out; acted spaces close with
        // clearActAs.
        null -> when {
            user?.isStore == true -> StoreSpaceScreen(viewModel(key = "store:${user.id}"), vm, onClose = vm::logout)
            user?.isDriver == true -> DriverSpace(viewModel(key = "driver:${user.id}"), vm, onClose = vm::logout)
            // Customers, signed-out visitors and admins; the admin space opens from the account.
            else -> CustomerSpace(vm, nav)
        }
    }

    // Overlays hosted here, their state in the view model: terms gate, review and claim sheets.
    vm.reviewPrompt?.let { o -> ReviewSheet(o, { vm.submitReview(o, it) }, vm::uploadReviewPhoto, vm::dismissReview) }
    // Each sheet is shown while its prompt in the view model is non-null, and submitting passes
    // that prompt back with the sheet's result. Both sheets share uploadReviewPhoto.
    vm.claimPrompt?.let { o -> ClaimSheet(o, { vm.submitClaim(o, it) }, vm::uploadReviewPhoto, vm::dismissClaim) }
    val scope = rememberCoroutineScope()
    // The flag is reset before the pick is acted on, so the sheet closes in every case. Client and
    // Admin clear the acting role inside a coroutine and only then navigate. A store or driver
    // pick sets actAs, so the next composition shows that space.
    if (nav.switching) SpaceSwitcherSheet(vm, onDismiss = { nav.switching = false }, onPick = { target ->
        nav.switching = false
        when (target) {
            SpaceTarget.Client -> scope.launch { clearActAsFromNavigation(vm); nav.toTab("home") }
            SpaceTarget.Admin -> scope.launch { clearActAsFromNavigation(vm); nav.push(Route.Admin) }
            is SpaceTarget.Store -> vm.openAs(ActAs.StoreSpace(target.store.id, target.store.name))
            is SpaceTarget.Driver -> vm.openAs(ActAs.DriverSpace(target.driver.id, target.driver.name))
            is SpaceTarget.As -> vm.openAs(target.actAs)
        }
    })
    // The terms gate is composed last, so it sits over every space and sheet while acceptance is
    // needed.
    if (vm.needsTermsAcceptance) TermsGate(vm)
}

/** The driver's space and the order detail it opens, both on the one [driverVm]. */
@Composable
private fun DriverSpace(driverVm: DriverSpaceViewModel, vm: AppViewModel, onClose: () -> Unit) {
    // orderId is saveable, so an open order survives activity recreation. A null value shows the
    // driver space itself.
    var orderId by rememberSaveable { mutableStateOf<Long?>(null) }
    // Keeps the space's open tab while the order detail covers it.
    val saveable = rememberSaveableStateHolder()
    val open = orderId
    if (open == null) {
        // Opening an order stores its id, which swaps this branch for the detail screen.
        saveable.SaveableStateProvider("driver") { DriverSpaceScreen(driverVm, vm, onClose, onOpenOrder = { orderId = it }) }
    } else {
        // The handler is registered only while the detail shows, so system Back returns to the
        // driver space rather than leaving it.
        BackHandler { orderId = null }
        DriverOrderDetailScreen(driverVm, open, onBack = { orderId = null })
    }
}

/**
 * This is the customer's frame. A pushed route covers the whole screen without the bottom bar, and
 * an empty stack shows the tab scaffold. Every navigation callback it hands to a screen goes
 * through nav.
 */
@Composable
private fun CustomerSpace(vm: AppViewModel, nav: Navigator) {
    // Keeps each tab's state (the sign-up form, say) while a pushed screen covers it.
    val saveable = rememberSaveableStateHolder()
    // Only the top of the stack is composed. Routes below it come back only after the ones above
    // are popped.
    val route = nav.routes.lastOrNull()
    if (route != null) {
        // Back pops one route at a time and returns to the current tab once the stack is empty.
        BackHandler { nav.pop() }
        when (route) {
            is Route.Store -> StoreScreen(
                vm = vm,
                storeId = route.storeId,
                onBack = nav::pop,
                onOpenCart = { nav.toTab("cart") },
                focusProductId = route.focusProductId,
            )
            // Signing in and placing an order both go through toTab, which empties the whole
            // stack, not just the Checkout route.
            Route.Checkout -> CheckoutScreen(
                vm = vm,
                onBack = nav::pop,
                onSignIn = { nav.toTab("account") },
                onPlaced = { nav.toTab("orders") },
            )
            is Route.Support -> SupportScreen(route.orderNumber, onBack = nav::pop)
            // Popping and then pushing replaces Avail with Checkout, so Back from checkout goes to
            // whatever was under Avail.
            Route.Avail -> AvailScreen(vm, onBack = nav::pop, onCheckout = { nav.pop(); nav.push(Route.Checkout) })
            Route.Loyalty -> LoyaltyScreen(vm, onBack = nav::pop)
            Route.Contact -> ContactScreen(onBack = nav::pop)
            is Route.Legal -> LegalScreen(vm, route.kind, onBack = nav::pop)
            // AdminSpace gets an unkeyed viewModel() from the same owner that AppViewModel comes
            // from.
            Route.Admin -> AdminSpace(viewModel(), onClose = nav::pop)
        }
        // Returning here skips the Scaffold, so a pushed screen replaces both the tabs and the
        // bottom bar.
        return
    }
    val openStore = { id: String -> nav.push(Route.Store(id)) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                // A selected tab shows its filled icon. Tapping any item, including the current
                // one, goes through toTab and clears the stack.
                TABS.forEach { t ->
                    NavigationBarItem(
                        selected = nav.tab == t.route,
                        onClick = { nav.toTab(t.route) },
                        icon = { Icon(if (nav.tab == t.route) t.selectedIcon else t.icon, contentDescription = null) },
                        label = { Text(t.label) },
                    )
                }
            }
        },
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
            // The holder is keyed by tab route, so each tab restores its own saved state when it
            // is shown again. The else branch makes any route not named here show the account
            // screen.
            saveable.SaveableStateProvider(nav.tab) { when (nav.tab) {
                "home" -> HomeScreen(
                    vm,
                    onOpenStore = openStore,
                    onOpenProduct = { s, p -> nav.push(Route.Store(s, p)) },
                    onOpenAvail = { nav.push(Route.Avail) },
                )
                "cart" -> CartScreen(vm, onBrowse = { nav.toTab("home") }, onCheckout = { nav.push(Route.Checkout) })
                "orders" -> OrdersScreen(vm, onHelp = { nav.push(Route.Support(it)) }, onBrowse = { nav.toTab("home") })
                else -> AccountScreen(
                    vm,
                    onOpenLoyalty = { nav.push(Route.Loyalty) },
                    onOpenContact = { nav.push(Route.Contact) },
                    onOpenSupport = { nav.push(Route.Support(null)) },
                    onOpenLegal = { nav.push(Route.Legal(it)) },
                    onSwitchSpace = { nav.switching = true },
                )
            } }
        }
    }
}
