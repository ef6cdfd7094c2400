package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder

/** A screen of the admin space pushed over [AdminScreen]; the last one pushed is shown. */
sealed interface AdminRoute {
    data object Reviews : AdminRoute
    data object Settings : AdminRoute
    data object Contact : AdminRoute
    data object Legal : AdminRoute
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
    when (routes.lastOrNull()) {
        null -> saveable.SaveableStateProvider("admin") {
            AdminScreen(
                vm = vm,
                onClose = onClose,
                onEditProduct = {},
                onEditStore = {},
                onEditDriver = {},
                onEditAd = {},
                onOpenAd = {},
                onEditPromo = {},
                onOpenFlowTest = {},
                onOpenReviews = { open(AdminRoute.Reviews) },
                onOpenSettings = { open(AdminRoute.Settings) },
            )
        }
        AdminRoute.Reviews -> AdminReviewsScreen(vm, onBack = back, onOpenClaim = {})
        AdminRoute.Settings -> AdminSettingsScreen(vm, onBack = back, onOpen = open)
        AdminRoute.Contact -> AdminContactScreen(vm, onBack = back)
        AdminRoute.Legal -> AdminLegalScreen(vm, onBack = back)
    }
}
