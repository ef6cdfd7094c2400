/*
 * Builds the admin screen as a Scaffold driven by one saved `section` value: it picks the top-bar
 * title and actions, marks the selected bottom-nav item and chooses which section composable fills
 * the body. The view model is asked to load the admin scope once when the screen appears. Its
 * one-shot `message` is shown as a snackbar and then consumed. Top-bar actions also read
 * `vm.adsTab`, so they change with the ads tab as well as the section. `AdminScopeBar` renders
 * under the app bar from `vm.scope` and `vm.pendingApprovals` and stays empty until the scope is
 * loaded.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Admin screen: a top bar with the yellow ADMIN badge, the section title, a
 * close button and settings or add actions depending on the section, the admin
 * scope bar, and a bottom nav over all sections.  Each section is rendered by
 * its own composable.
 */
@Composable
fun AdminScreen(
    vm: AdminViewModel,
    onClose: () -> Unit,
    onEditProduct: (id: String?) -> Unit,
    onEditStore: (id: String?) -> Unit,
    onEditDriver: (id: Long?) -> Unit,
    onEditAd: (id: Long?) -> Unit,
    onOpenAd: (id: Long?) -> Unit,
    onEditPromo: (id: Long?) -> Unit,
    onOpenFlowTest: () -> Unit,
    onOpenReviews: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenApprovals: () -> Unit = {},
) {
    // rememberSaveable keeps the chosen section across configuration changes and saved-state
    // restore, starting on Dashboard; every other part of the screen reads this one value, so
    // changing it re-themes the title, actions, nav and body together.
    var section by rememberSaveable { mutableStateOf(AdminSection.Dashboard) }
    // The host is remembered so the same instance survives recomposition; a new one would drop a
    // snackbar that is still showing.
    val snackbarHost = remember { SnackbarHostState() }
    val haptics = LocalHapticFeedback.current

    // Keyed on Unit, this runs once when the screen enters composition and not on later
    // recompositions; until it fills `vm.scope`, AdminScopeBar draws nothing.
    LaunchedEffect(Unit) { vm.loadScope() }

    // Surface action results as snackbars.
    LaunchedEffect(vm.message) {
        // The message is cleared once its snackbar is gone, so a later message with the same text
        // changes the key and shows again; clearing it first would change the key and cancel this
        // effect, and its snackbar with it.
        vm.message?.let { msg ->
            snackbarHost.showSnackbar(msg)
            vm.consumeMessage()
        }
    }

    // The Scaffold measures the top bar (app bar plus scope bar) and the bottom nav and hands the
    // content the matching padding, which the body applies so nothing is hidden behind either bar.
    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The badge clips before painting the background so the yellow fill is
                            // a pill; the padding comes after the background, so it sits inside
                            // the fill around the text.
                            Text(
                                "ADMIN",
                                modifier = Modifier
                                    .clip(CircleShape)
                                    .background(Somba.yellow)
                                    .padding(horizontal = 8.dp, vertical = 3.dp),
                                style = MaterialTheme.typography.labelSmall,
                                color = Somba.onYellow,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(Modifier.width(10.dp))
                            // Limited to one ellipsized line so a long section title cannot push
                            // the action buttons out of the bar.
                            Text(
                                section.title,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.titleLarge,
                            )
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = onClose, content = AdminScreenSingletons.closeIconLambda)
                    },
                    actions = {
                        if (section.addLabel == null) {
                            // This check reads the unfiltered `addLabel`, so when the Ads tab-2
                            // filter below hides the add button, the settings button stays hidden
                            // too and the actions slot is empty.
                            IconButton(onClick = onOpenSettings, content = AdminScreenSingletons.settingsIconLambda)
                        }
                        val addLabel = section.addLabel
                            ?.takeIf { !(section == AdminSection.Ads && vm.adsTab == 2) }
                        addLabel?.let { label ->
                            TextButton(
                                onClick = {
                                    when (section) {
                                        // The add button reuses the section's edit callback with a
                                        // null id; the sections receive the same callbacks for
                                        // their own items.
                                        AdminSection.Products -> onEditProduct(null)
                                        AdminSection.Stores -> onEditStore(null)
                                        AdminSection.Drivers -> onEditDriver(null)
                                        // On Ads the target follows the open tab: adsTab 1 calls
                                        // onEditPromo(null), any other tab calls onEditAd(null);
                                        // tab 2 never gets here because its label was filtered
                                        // out. The else branch covers Dashboard and Orders.
                                        AdminSection.Ads ->
                                            if (vm.adsTab == 1) onEditPromo(null) else onEditAd(null)
                                        else -> Unit
                                    }
                                },
                            ) {
                                // No content description on the icon because the label text beside
                                // it already names the action.
                                Icon(
                                    Icons.Rounded.Add,
                                    contentDescription = null,
                                    tint = Somba.yellow,
                                )
                                Text(
                                    label,
                                    color = Somba.yellow,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            }
                        }
                    },
                    windowInsets = WindowInsets.statusBars,
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Somba.greenDark,
                        titleContentColor = Color.White,
                        navigationIconContentColor = Color.White,
                        actionIconContentColor = Somba.yellow,
                    ),
                )
                // Placed in the same Column as the app bar, the scope bar is part of the topBar
                // slot, so the Scaffold's content padding also clears it.
                AdminScopeBar(vm, onOpenApprovals)
            }
        },
        bottomBar = {
            NavigationBar(containerColor = Color(0xFFFFFDF7)) {
                // The order of the enum entries is the order of the bottom-nav items.
                AdminSection.entries.forEach { item ->
                    val selected = item == section
                    // Tapping the item that is already selected skips the haptic tick; the
                    // assignment writes the same value, so nothing visible changes.
                    NavigationBarItem(
                        selected = selected,
                        onClick = {
                            if (item != section) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            section = item
                        },
                        icon = {
                            Icon(
                                if (selected) item.selectedIcon else item.icon,
                                contentDescription = null,
                            )
                        },
                        label = {
                            Text(
                                item.label,
                                softWrap = false,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(
                            indicatorColor = Somba.green,
                            selectedIconColor = Color.White,
                            selectedTextColor = Somba.green,
                            unselectedIconColor = Somba.muted,
                            unselectedTextColor = Somba.muted,
                        ),
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHost) },
        containerColor = Somba.canvas,
    ) { padding ->
        AnimatedContent(
            targetState = section,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "admin-section",
        ) { active ->
            when (active) {
                // Branches on `active`, the AnimatedContent target, and not on `section`, so
                // during the fade the outgoing content keeps drawing the old section while the new
                // one fades in.
                AdminSection.Dashboard -> AdminDashboardSection(vm, onOpenFlowTest, onOpenReviews)
                AdminSection.Orders -> AdminOrdersSection(vm)
                AdminSection.Products -> AdminProductsSection(vm, onEditProduct)
                AdminSection.Stores -> AdminStoresSection(vm, onEditStore)
                AdminSection.Drivers -> AdminDriversSection(vm, onEditDriver)
                AdminSection.Ads -> AdminAdsSection(vm, onOpenAd, onEditPromo)
            }
        }
    }
}

/**
 * Bandeau sous la barre du haut : le périmètre de l'administrateur (toutes les villes ou les
 * siennes) et, s'il y en a, les propositions en attente de validation, qui ouvrent la file.
 * Rien n'est affiché tant que le périmètre n'est pas chargé.
 */
@Composable
fun AdminScopeBar(vm: AdminViewModel, onOpenApprovals: () -> Unit) {
    // The early return draws no row at all while the scope is null, so the top bar is shorter
    // until loading finishes.
    val scope = vm.scope ?: return
    Row(
        Modifier
            .fillMaxWidth()
            .background(Somba.greenDark)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this text whatever width the count badge leaves, so the city list is
        // the part that gets ellipsized. For example, cities A and B give "Administrateur · A, B";
        // an empty list leaves only "Administrateur · ".
        Text(
            if (scope.superAdmin) "Super-administrateur · toutes les villes"
            else "Administrateur · ${scope.cityNames.joinToString(", ")}",
            color = Color.White.copy(alpha = 0.85f),
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The badge appears only for a positive count; zero hides it, so the approval queue can
        // only be opened from here when something is waiting.
        if (vm.pendingApprovals > 0) {
            // clickable sits after clip, so the ripple stays inside the pill, and before padding,
            // so the padded area is part of the touch target.
            Text(
                "${vm.pendingApprovals} à valider",
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Somba.yellow)
                    .clickable(onClick = onOpenApprovals)
                    .padding(horizontal = 10.dp, vertical = 3.dp),
                color = Somba.onYellow,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
