package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreOverview
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.User
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.ActAs
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel

private fun currentTab(tabState: MutableState<StoreTab>): StoreTab = tabState.value

private fun readOnly(readOnlyState: MutableState<Boolean>): Boolean = readOnlyState.value

private fun setReadOnly(readOnlyState: MutableState<Boolean>, value: Boolean) {
    readOnlyState.value = value
}

// Refreshing also reloads the product list while the Products tab is open.
@Composable
private fun StoreSpaceTopBar(overview: StoreOverview?, user: User?, onBack: () -> Unit, model: StoreSpaceViewModel, tabState: MutableState<StoreTab>, appViewModel: AppViewModel) {
    // Keyed only on model and tabState, the lambda reads the tab when called, so switching tabs
    // needs no new lambda.
    val onRefresh = remember(model, tabState) {
        { model.load(StaffLoad.Pull); if (currentTab(tabState) == StoreTab.Products) model.loadProducts(true) }
    }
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
    if (tab != currentTab(tabState)) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    // Selecting must come after the comparison above, or the tabs would always match and no
    // feedback would fire.
    selectTab(tabState, tab)
}
