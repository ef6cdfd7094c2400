/*
 * Builds the admin screen for customer reviews and claims, with one tab for claims and one for all
 * reviews, both fed by the AdminViewModel's Loadable lists. AdminReviewsScreen starts a load on
 * entry and shows each view-model message in a snackbar before clearing it. It keeps the selected
 * tab and each tab's filter in saveable state. Once the chosen list is Ready, it hands the list to
 * ClaimsList or ReviewsList, which split, count and filter it and draw a ClaimRow or
 * AdminReviewCard per entry. Hide and show actions go back through vm.setReviewHidden, and
 * claimOutcome turns a claim's solution, refund and status into one summary line.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminReview
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.EmptyState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ErrorState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.StarsRow
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.TagPills
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

@Composable
fun AdminReviewsScreen(
    vm: AdminViewModel,
    onBack: () -> Unit,
    onOpenClaim: (Long) -> Unit,
) {
    // Tab 0 is the claims list and tab 1 is all reviews. rememberSaveable keeps the choice across
    // configuration changes such as rotation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // filter means "hidden only" on the reviews tab, and claimFilter means "resolved only" on the
    // claims tab. Each tab keeps its own flag, so switching tabs does not reset the other tab's
    // filter.
    var filter by rememberSaveable { mutableStateOf(false) }
    var claimFilter by rememberSaveable { mutableStateOf(false) }
    val snack = remember { SnackbarHostState() }

    // Keyed on Unit, so it runs once each time the screen enters composition. It passes true only
    // when claims are already Ready, which is the same value the refresh button and pull gesture
    // pass. A first visit passes false.
    LaunchedEffect(Unit) { vm.loadReviews(vm.claims is Loadable.Ready) }
    // The effect restarts whenever vm.message changes. showSnackbar suspends until the snackbar is
    // dismissed, and only then is the message consumed. If a new message arrives first, the
    // running coroutine is cancelled and the new one is shown. Consuming the message sets it to
    // null, which restarts the effect with nothing to do.
    LaunchedEffect(vm.message) {
        vm.message?.let { message ->
            snack.showSnackbar(message)
            vm.consumeMessage()
        }
    }

    // Stays null while claims are loading or failed, so the tab shows no count then. With 3 open
    // claims the tab reads "Réclamations (3)", and with 0 it reads plain "Réclamations".
    val openCount = (vm.claims as? Loadable.Ready)?.data?.count { it.isClaimOpen }
    Scaffold(
        containerColor = Somba.canvas,
        snackbarHost = { SnackbarHost(snack) },
        topBar = {
            Column {
                TopAppBar(
                    title = {
                        Text(
                            "Avis & réclamations",
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Black,
                        )
                    },
                    navigationIcon = {
                        IconButton(onBack) {
                            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Retour")
                        }
                    },
                    actions = {
                        IconButton(onClick = { vm.loadReviews(true) }) {
                            Icon(Icons.Rounded.Refresh, contentDescription = "Actualiser")
                        }
                    },
                    colors =
                        TopAppBarDefaults.topAppBarColors(
                            containerColor = Somba.greenDark,
                            titleContentColor = Color.White,
                            actionIconContentColor = Color.White,
                            navigationIconContentColor = Color.White,
                        ),
                    windowInsets = WindowInsets.statusBars,
                )
                // The indicator tracks the selected tab's content width and is drawn 48dp wide in
                // yellow on the dark green bar.
                PrimaryTabRow(
                    selectedTabIndex = tab,
                    containerColor = Somba.greenDark,
                    contentColor = Color.White,
                    indicator = {
                        TabRowDefaults.PrimaryIndicator(
                            modifier = Modifier.tabIndicatorOffset(tab, matchContentSize = true),
                            color = Somba.yellow,
                            width = 48.dp,
                        )
                    },
                    divider = { HorizontalDivider(color = Color.White.copy(alpha = 0.15f)) },
                ) {
                    Tab(
                        selected = tab == 0,
                        onClick = { tab = 0 },
                        unselectedContentColor = Color.White.copy(alpha = 0.7f),
                        text = {
                            Text(
                                if (openCount != null && openCount > 0) "Réclamations ($openCount)" else "Réclamations",
                            )
                        },
                    )
                    Tab(
                        selected = tab == 1,
                        onClick = { tab = 1 },
                        unselectedContentColor = Color.White.copy(alpha = 0.7f),
                        text = { Text("Tous les avis", fontWeight = FontWeight.Bold) },
                    )
                }
            }
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = vm.reviewsRefreshing,
            onRefresh = { vm.loadReviews(true) },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            // Both tabs share one loading, error and ready switch because claims and reviews are
            // both Loadable lists of AdminReview.
            val list = if (tab == 0) vm.claims else vm.reviews
            when (list) {
                Loadable.Loading -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Somba.green)
                    }
                }
                is Loadable.Failed -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // Retry calls loadReviews with its default argument, unlike the refresh
                        // paths, which pass true.
                        ErrorState(message = list.message, onRetry = { vm.loadReviews() })
                    }
                }
                is Loadable.Ready -> {
                    // The tab is checked again because both lists have the same type, so only the
                    // tab says which list view to draw.
                    if (tab == 0) {
                        ClaimsList(
                            all = list.data,
                            resolvedOnly = claimFilter,
                            onFilter = { claimFilter = it },
                            onOpen = { onOpenClaim(it.id) },
                        )
                    } else {
                        // The toggle asks for the opposite of the review's current hidden flag.
                        // busy holds the ids of reviews whose change is still pending.
                        ReviewsList(
                            all = list.data,
                            hiddenOnly = filter,
                            onFilter = { filter = it },
                            busy = vm.busyReviews,
                            onToggle = { vm.setReviewHidden(it, !it.hidden) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Splits the claims into open (to do) and not open (done) and shows one group depending on
 * resolvedOnly. It sums refund amounts over the done group only. For example, done claims of
 * refund 2000, blank 500, voucher 1000 and any other solution 300 give refunded 2500 and vouchers
 * 1000, and the 300 is counted in neither total.
 */
@Composable
private fun ClaimsList(
    all: List<AdminReview>,
    resolvedOnly: Boolean,
    onFilter: (Boolean) -> Unit,
    onOpen: (AdminReview) -> Unit,
) {
    val toDo = all.filter { it.isClaimOpen }
    val done = all.filter { !it.isClaimOpen }
    val shown = if (resolvedOnly) done else toDo
    // Handled claims without a chosen solution count as refunds
    val refunded = done.filter { it.claimSolution == "refund" || it.claimSolution.isBlank() }.sumOf { it.claimRefund }
    // Only claims whose solution is exactly "voucher" go into the voucher total.
    val vouchers = done.filter { it.claimSolution == "voucher" }.sumOf { it.claimRefund }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The summary line appears only when at least one claim is done, so a list with only open
        // claims starts with the filter chips.
        if (done.isNotEmpty()) {
            item(key = "refunded") {
                val text =
                    buildString {
                        // Adds a plural "s" only above one, so 1 gives "1 traitée" and 2 gives "2
                        // traitées".
                        append("${done.size} traitée${if (done.size > 1) "s" else ""} · remboursé ${fc(refunded)}")
                        // The voucher segment is left out when the voucher total is zero.
                        if (vouchers > 0) append(" · bons d'achat ${fc(vouchers)}")
                    }
                Text(
                    text,
                    style = MaterialTheme.typography.bodyMedium,
                    color = Somba.muted,
                    modifier = Modifier.padding(start = 4.dp),
                )
            }
        }
        // Both chips show their group's count whichever filter is active, so the admin sees the
        // other group's size too.
        item(key = "filters") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ReviewFilterChip("À traiter (${toDo.size})", !resolvedOnly, { onFilter(false) })
                ReviewFilterChip("Traitées (${done.size})", resolvedOnly, { onFilter(true) })
            }
        }
        if (shown.isEmpty()) {
            item(key = "empty") {
                EmptyState(
                    emoji = if (resolvedOnly) "📭" else "🎉",
                    title = if (resolvedOnly) "Aucune réclamation traitée" else "Aucune réclamation à traiter",
                    subtitle =
                        if (resolvedOnly) {
                            "Les réclamations marquées traitées restent ici."
                        } else {
                            "Quand un client signale un problème (produit manquant, sac ouvert, livreur impoli…), il apparaît ici."
                        },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        } else {
            // Each row is keyed by claim id, so a row keeps its identity when the list is reloaded
            // or reordered.
            items(shown, key = { "c-${it.id}" }) { review ->
                ClaimRow(claim = review, onClick = { onOpen(review) })
            }
        }
    }
}

/**
 * Shows a clickable claim card with its number, customer, date, status pill, up to three issue
 * tags and, for closed claims, the outcome line. The customer's full name is used when present,
 * and the short name when the full name is blank.
 */
@Composable
internal fun ClaimRow(
    claim: AdminReview,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val open = claim.isClaimOpen
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        onClick = onClick,
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        claim.number,
                        color = Somba.green,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black,
                    )
                    Text(
                        "${claim.customerFullName.ifBlank { claim.customerName }} · ${shortDate(claim.createdAt)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = Somba.muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                ClaimStatusPill(open)
                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null, tint = Somba.muted)
            }
            val tags = claim.issueTags
            if (tags.isNotEmpty()) {
                // Caps the pills at three and adds an overflow count. For example, 5 tags show the
                // first 3 plus "+2", while exactly 3 tags show all three with no extra pill.
                TagPills(tags.take(3) + if (tags.size > 3) listOf("+${tags.size - 3}") else emptyList())
            } else {
                // A claim with no issue tags is labelled as a low rating without a tag.
                Text("Note basse sans étiquette", style = MaterialTheme.typography.bodySmall, color = Somba.muted)
            }
            // The outcome line is drawn only for claims that are no longer open.
            if (!open) {
                Text(
                    claimOutcome(claim),
                    style = MaterialTheme.typography.labelLarge,
                    color = Somba.greenDark,
                )
            }
        }
    }
}

/**
 * Draws a pill that is yellow "À TRAITER" when open and green "TRAITÉE" otherwise.
 * RoundedCornerShape(50) rounds the corners by 50 percent, which gives the pill shape.
 */
@Composable
internal fun ClaimStatusPill(open: Boolean) {
    Text(
        text = if (open) "À TRAITER" else "TRAITÉE",
        style = MaterialTheme.typography.labelSmall,
        color = if (open) Somba.onYellow else Color.White,
        fontWeight = FontWeight.Bold,
        modifier =
            Modifier
                .clip(RoundedCornerShape(50))
                .background(if (open) Somba.yellow else Somba.green)
                .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/**
 * Builds the outcome text from the claim's status first, then from its solution label and refund.
 * A status of exactly "open" always returns one of two progress texts, chosen by whether a
 * processing time is set. Otherwise, with label L and refund 1500 the result is "L · " plus
 * fc(1500). With a blank label and refund 1500 it is "Remboursé" plus the amount. With a blank
 * label and refund 0 it is "Sans compensation".
 */
internal fun claimOutcome(claim: AdminReview): String {
    val resolution = SombaConfig.solutionLabel(claim.claimSolution)
    if (claim.claimStatus == "open") {
        return if (claim.claimProcessingAt != null) "En cours de traitement" else "Reçue · à prendre en charge"
    }
    return when {
        resolution.isNotBlank() && claim.claimRefund > 0 -> "$resolution · ${fc(claim.claimRefund)}"
        resolution.isNotBlank() -> resolution
        claim.claimRefund > 0 -> "Remboursé ${fc(claim.claimRefund)}"
        else -> "Sans compensation"
    }
}

/**
 * Lists every review, or only the hidden ones when hiddenOnly is set, under a summary and two
 * filter chips. The summary counts all reviews, hidden ones included, but the tip total leaves
 * hidden reviews out. For example, tips of 500, 0 and 1000 where the 1000 review is hidden give a
 * total of 500 over 3 reviews.
 */
@Composable
private fun ReviewsList(
    all: List<AdminReview>,
    hiddenOnly: Boolean,
    onFilter: (Boolean) -> Unit,
    busy: Set<Long>,
    onToggle: (AdminReview) -> Unit,
) {
    val hiddenCount = all.count { it.hidden }
    val shown = if (hiddenOnly) all.filter { it.hidden } else all
    val tipTotal = all.filter { !it.hidden }.sumOf { it.tip }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "summary") {
            Text(
                "${all.size} avis · pourboires notés ${fc(tipTotal)}",
                style = MaterialTheme.typography.bodyMedium,
                color = Somba.muted,
                modifier = Modifier.padding(start = 4.dp),
            )
        }
        item(key = "filters") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ReviewFilterChip("Tous (${all.size})", !hiddenOnly, { onFilter(false) })
                ReviewFilterChip("Masqués ($hiddenCount)", hiddenOnly, { onFilter(true) })
            }
        }
        if (shown.isEmpty()) {
            item(key = "empty") {
                EmptyState(
                    emoji = if (hiddenOnly) "🙈" else "⭐",
                    title = if (hiddenOnly) "Aucun avis masqué" else "Pas encore d'avis",
                    subtitle =
                        if (hiddenOnly) {
                            "Les avis que vous masquez apparaissent ici."
                        } else {
                            "Les clients peuvent noter une commande une fois livrée."
                        },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        } else {
            // Rows are keyed by review id, so each card keeps its identity when a toggle moves it
            // in or out of the hidden filter.
            items(shown, key = { it.id }) { review ->
                AdminReviewCard(
                    review = review,
                    busy = review.id in busy,
                    onToggle = { onToggle(review) },
                )
            }
        }
    }
}

/**
 * Draws a filter chip that is green with white text when selected and white when not.
 */
@Composable
private fun ReviewFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        colors =
            FilterChipDefaults.filterChipColors(
                selectedContainerColor = Somba.green,
                selectedLabelColor = Color.White,
                containerColor = Color.White,
            ),
    )
}

/**
 * Draws a review card with a header, the store part, the driver part, order tags, tip and product
 * ratings, plus a button to hide or show the review. A hidden review gets a faded background and a
 * dimmed body, and the button stays at full opacity so it still reads as usable.
 */
@Composable
internal fun AdminReviewCard(
    review: AdminReview,
    busy: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = if (review.hidden) Somba.line.copy(alpha = 0.5f) else Color.White),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "${review.number} · ${review.customerName}",
                        style = MaterialTheme.typography.titleSmall,
                        color = Somba.green,
                    )
                    Text(shortDate(review.createdAt), style = MaterialTheme.typography.bodySmall, color = Somba.muted)
                }
                // Only one badge is shown, and "MASQUÉ" wins over "RÉCLAMATION" when a hidden
                // review also has an open claim.
                if (review.hidden) {
                    Text(
                        "MASQUÉ",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        modifier =
                            Modifier
                                .clip(RoundedCornerShape(50))
                                .background(Somba.muted)
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                    )
                } else if (review.isClaimOpen) {
                    Text(
                        "RÉCLAMATION",
                        style = MaterialTheme.typography.labelSmall,
                        color = Somba.onYellow,
                        fontWeight = FontWeight.Bold,
                        modifier =
                            Modifier
                                .clip(RoundedCornerShape(50))
                                .background(Somba.yellow)
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                    )
                }
            }
            // The 0.6 alpha dims only the review content, not the header or the toggle button
            // below it.
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.alpha(if (review.hidden) 0.6f else 1f),
            ) {
                ReviewPart("Magasin · ${review.storeName}", review.storeRating, review.storeComment)
                TagPills(review.storeTags)
                // The driver section appears only when the driver rating is present. A missing
                // driver name is shown as a dash.
                review.driverRating?.let { rating ->
                    ReviewPart("Livreur · ${review.driverName ?: "—"}", rating, review.driverComment)
                    TagPills(review.driverTags)
                }
                if (review.orderTags.isNotEmpty()) {
                    Text("État de la commande", style = MaterialTheme.typography.labelLarge, color = Somba.ink)
                    TagPills(review.orderTags)
                }
                // The tip pill appears only for a positive tip and falls back to a generic driver
                // label when there is no driver name.
                if (review.tip > 0) {
                    Text(
                        "Pourboire ${fc(review.tip)} pour ${review.driverName ?: "le livreur"}",
                        style = MaterialTheme.typography.labelMedium,
                        color = Somba.onYellow,
                        fontWeight = FontWeight.Bold,
                        modifier =
                            Modifier
                                .clip(RoundedCornerShape(50))
                                .background(Somba.yellowSoft)
                                .padding(horizontal = 10.dp, vertical = 3.dp),
                    )
                }
                if (review.products.isNotEmpty()) {
                    Text(
                        review.products.joinToString(" · ") { "${it.emoji} ${it.name} ${it.rating}★".trim() },
                        style = MaterialTheme.typography.bodySmall,
                        color = Somba.muted,
                    )
                }
            }
            // The button is disabled while this review's id is in the busy set, which blocks a
            // second toggle before the first one finishes.
            OutlinedButton(
                onClick = onToggle,
                enabled = !busy,
            ) {
                // The icon and label name the action a click performs. A hidden review offers to
                // show again, and a visible review offers to hide.
                Icon(
                    if (review.hidden) Icons.Rounded.Visibility else Icons.Rounded.VisibilityOff,
                    contentDescription = null,
                    tint = Somba.green,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text(if (review.hidden) "Afficher à nouveau" else "Masquer cet avis", color = Somba.green)
            }
        }
    }
}

/**
 * Draws a labelled rating row with the comment under it. The label takes the remaining width and
 * ends in an ellipsis so the stars are not pushed off the row.
 */
@Composable
internal fun ReviewPart(
    label: String,
    rating: Int,
    comment: String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                label,
                style = MaterialTheme.typography.labelLarge,
                color = Somba.ink,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            StarsRow(rating)
        }
        // A blank comment draws nothing, so no empty guillemets appear.
        if (comment.isNotBlank()) {
            Text("« $comment »", style = MaterialTheme.typography.bodyMedium, color = Somba.ink)
        }
    }
}
