package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder

/** A screen of the admin space pushed over [AdminScreen]; the last one pushed is shown. */
sealed interface AdminRoute {
    data object Reviews : AdminRoute
    data class Claim(val id: Long) : AdminRoute
    data object Settings : AdminRoute
    data object Contact : AdminRoute
    data object Legal : AdminRoute
    data object Approvals : AdminRoute
    data object Accounts : AdminRoute
    data class AccountEditor(val id: Long?) : AdminRoute
    data object Log : AdminRoute
    data object Cities : AdminRoute
    data class CityEditor(val id: String?) : AdminRoute
    data object Avail : AdminRoute
    data object FlowTest : AdminRoute
    data class AdDetail(val id: Long) : AdminRoute
    data class AdEditor(val id: Long?) : AdminRoute
    data class PromoEditor(val id: Long?) : AdminRoute
    data class ProductEditor(val id: String?) : AdminRoute
    data class StoreEditor(val id: String?) : AdminRoute
    data class StoreAccount(val storeId: String, val id: Long?) : AdminRoute
    data class DriverEditor(val id: Long?) : AdminRoute
}

/**
 * The admin space: [AdminScreen] with its sections, and the screens it opens pushed over it. Back
 * pops the last screen, then leaves the space through [onClose].
 */
@Composable
fun AdminSpace(vm: AdminViewModel, onClose: () -> Unit) {
    val routes = remember { mutableStateListOf<AdminRoute>() }
    // Keeps the open section and its lists' state while a pushed screen covers the admin screen.
    val saveable = rememberSaveableStateHolder()
    val open: (AdminRoute) -> Unit = { routes.add(it) }
    val back: () -> Unit = { routes.removeAt(routes.lastIndex) }
    BackHandler { if (routes.isEmpty()) onClose() else back() }
    when (val route = routes.lastOrNull()) {
        null -> saveable.SaveableStateProvider("admin") {
            AdminScreen(
                vm = vm,
                onClose = onClose,
                onEditProduct = { open(AdminRoute.ProductEditor(it)) },
                onEditStore = { open(AdminRoute.StoreEditor(it)) },
                onEditDriver = { open(AdminRoute.DriverEditor(it)) },
                onEditAd = { open(AdminRoute.AdEditor(it)) },
                onOpenAd = { id -> open(if (id == null) AdminRoute.AdEditor(null) else AdminRoute.AdDetail(id)) },
                onEditPromo = { open(AdminRoute.PromoEditor(it)) },
                onOpenFlowTest = { open(AdminRoute.FlowTest) },
                onOpenReviews = { open(AdminRoute.Reviews) },
                onOpenSettings = { open(AdminRoute.Settings) },
                onOpenApprovals = { open(AdminRoute.Approvals) },
            )
        }
        AdminRoute.Reviews -> AdminReviewsScreen(vm, onBack = back, onOpenClaim = { open(AdminRoute.Claim(it)) })
        is AdminRoute.Claim -> AdminClaimDetailScreen(vm, route.id, onBack = back)
        AdminRoute.Settings -> AdminSettingsScreen(vm, onBack = back, onOpen = open)
        AdminRoute.Contact -> AdminContactScreen(vm, onBack = back)
        AdminRoute.Legal -> AdminLegalScreen(vm, onBack = back)
        AdminRoute.Approvals -> AdminApprovalsScreen(vm, onBack = back)
        AdminRoute.Accounts -> AdminAccountsScreen(vm, onBack = back, onEdit = { open(AdminRoute.AccountEditor(it)) })
        is AdminRoute.AccountEditor -> AdminAccountEditorScreen(vm, route.id, onBack = back)
        AdminRoute.Log -> AdminLogScreen(vm, onBack = back)
        AdminRoute.Cities -> AdminCitiesScreen(vm, onBack = back, onEdit = { open(AdminRoute.CityEditor(it)) })
        is AdminRoute.CityEditor -> AdminCityEditorScreen(vm, route.id, onBack = back)
        AdminRoute.Avail -> AdminAvailScreen(vm, onBack = back)
        AdminRoute.FlowTest -> AdminFlowTestScreen(vm, onBack = back)
        is AdminRoute.AdDetail -> AdminAdDetailScreen(vm, route.id, onBack = back, onEdit = { open(AdminRoute.AdEditor(it)) })
        is AdminRoute.AdEditor -> AdminAdEditorScreen(vm, route.id, onBack = back)
        is AdminRoute.PromoEditor -> AdminPromoEditorScreen(vm, route.id, onBack = back)
        is AdminRoute.ProductEditor -> AdminProductEditorScreen(vm, route.id, onBack = back)
        is AdminRoute.StoreEditor -> AdminStoreEditorScreen(vm, route.id, onBack = back, onEditAccount = { s, a -> open(AdminRoute.StoreAccount(s, a)) })
        is AdminRoute.StoreAccount -> AdminStoreAccountScreen(vm, route.storeId, route.id, onBack = back)
        is AdminRoute.DriverEditor -> AdminDriverEditorScreen(vm, route.id, onBack = back)
    }
}
