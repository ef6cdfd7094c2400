/*
 * Shared Compose pieces for the staff screens: a top bar with a refresh action, a segmented tab
 * row, badges, order item lists, a cancellation note and a sales card. It also has plain helpers
 * that turn a timestamp into a wait label, a wait color or a same-day test. The two wait helpers
 * each start from minutesAgo and apply their own thresholds, so a label and its color come from
 * the same timestamp independently. The composables hold no state; every value and callback comes
 * from the caller.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Ad
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.OrderItem
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin.shortDate
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.AdListCard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.minutesAgo
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import java.util.Calendar

// Pièces communes aux espaces livreur et magasin.

/**
 * Barre du haut d'un espace : retour, rôle ([subtitle]) et [title], l'espace ouvert par un
 * administrateur ([location]) et l'actualisation, remplacée par un indicateur pendant qu'elle
 * tourne.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StaffTopBar(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    isRefreshing: Boolean,
    location: String? = null,
) {
    // The title column stacks the role, then the title cut to one line with an ellipsis, then the
    // location line only when location is non-null.
    TopAppBar(
        title = {
            Column {
                Text(subtitle, style = MaterialTheme.typography.labelSmall, color = Somba.yellow, fontWeight = FontWeight.Bold)
                Text(title, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (location != null) {
                    Text("Espace de $location", style = MaterialTheme.typography.labelMedium, color = Color.White.copy(alpha = .75f))
                }
            }
        },
        navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Retour") } },
        actions = {
            if (isRefreshing) {
                // While isRefreshing is true the refresh button is not composed, so onRefresh
                // cannot be tapped again until the flag clears. The padding adds 12 dp per side,
                // so the 22 dp indicator takes 46 dp.
                CircularProgressIndicator(Modifier.padding(12.dp).size(22.dp), color = Somba.yellow, strokeWidth = 2.dp)
            } else {
                IconButton(onClick = onRefresh, content = ComposableSingletonsStaffCommon.refreshIcon)
            }
        },
        windowInsets = WindowInsets.statusBars,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Somba.greenDark,
            navigationIconContentColor = Color.White,
            titleContentColor = Color.White,
            actionIconContentColor = Color.White,
        ),
    )
}

/** Deux onglets ou plus côte à côte ; [selected] est l'indice de l'onglet ouvert. */
@Composable
fun StaffSegmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // A selected value outside 0 until options.size highlights no button, since each button
    // compares its own index.
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        // itemShape(i, options.size) picks the shape from the position, so only the first and last
        // buttons get the rounded outer ends.
        options.forEachIndexed { i, label ->
            SegmentedButton(
                selected = i == selected,
                onClick = { onSelect(i) },
                shape = SegmentedButtonDefaults.itemShape(i, options.size),
                colors = SegmentedButtonDefaults.colors(activeContainerColor = Somba.greenSoft, activeContentColor = Somba.green),
            ) { Text(label, maxLines = 1) }
        }
    }
}

/** Attente depuis [since] (ms), lue après « Commandée » : « à l'instant », « il y a 12 min », « il y a 1 h 05 », « il y a 2 j ». */
fun waitLabel(since: Long): String {
    val minutes = minutesAgo(since)
    return when {
        // Branches are tested in order with strict less-than, so exactly 60 minutes already falls
        // into the hour form, « il y a 1 h 00 ».
        minutes < 1 -> "à l'instant"
        minutes < 60 -> "il y a $minutes min"
        // Hours use integer division and the remainder is padded to two digits: 125 minutes gives
        // 125 / 60 = 2 and 125 % 60 = 5, so « il y a 2 h 05 ». From 1440 minutes on, 1500 gives
        // 1500 / 1440 = 1 day.
        minutes < 24 * 60 -> "il y a ${minutes / 60} h ${"%02d".format(minutes % 60)}"
        else -> "il y a ${minutes / (24 * 60)} j"
    }
}

/** Couleur de l'attente : vert jusqu'à 30 min, jaune jusqu'à 1 h, rouge au-delà. */
fun waitColor(since: Long): Color {
    val minutes = minutesAgo(since)
    return when {
        // Bounds are strict: 29 minutes is green, exactly 30 turns yellow and exactly 60 turns
        // red.
        minutes < 30 -> Somba.green
        minutes < 60 -> Somba.yellow
        else -> Somba.red
    }
}

/** Vrai si [ms] tombe aujourd'hui, dans le fuseau du téléphone. */
fun isToday(ms: Long): Boolean {
    // Both calendars come from Calendar.getInstance, so they share the device's default time zone.
    // Matching the year as well as the day of year keeps the same date in another year from
    // counting.
    val day = Calendar.getInstance().apply { timeInMillis = ms }
    val today = Calendar.getInstance()
    return day.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
        day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
}

@Composable
fun LateBadge() = StaffBadge("En retard", Somba.redSoft, Somba.red)

@Composable
fun PriorityBadge() = StaffBadge("Prioritaire", Somba.yellowSoft, Somba.onYellow)

/**
 * RoundedCornerShape(50) is a percentage, so the corners take half the height and the badge is a
 * pill whatever the text length. The clip comes before the background so the color follows that
 * shape.
 */
@Composable
private fun StaffBadge(text: String, background: Color, color: Color) {
    Text(
        text,
        Modifier.clip(RoundedCornerShape(50)).background(background).padding(horizontal = 10.dp, vertical = 4.dp),
        color = color,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
    )
}

/** Les articles d'une commande : quantité, nom et, avec [showPrices], le montant de la ligne. */
@Composable
fun OrderItemsList(items: List<OrderItem>, showPrices: Boolean = true) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items.forEach { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The quantity gets a fixed 40 dp column so names line up across rows. The name's
                // weight(1f) takes the remaining width and pushes the optional price to the right
                // edge.
                Text("${item.quantity} ×", Modifier.width(40.dp), color = Somba.green, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                // trim removes the separating space when the emoji is blank.
                Text("${item.emoji} ${item.name}".trim(), Modifier.weight(1f), color = Somba.ink, style = MaterialTheme.typography.bodyMedium)
                if (showPrices) {
                    // The line amount is unit price times quantity, for example 3 × 500 = 1500,
                    // passed to fc.
                    Text(fc(item.unitPrice * item.quantity), color = Somba.muted, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/** Note d'une commande annulée, avec son motif quand il est connu. */
@Composable
fun CancelledNote(reason: String?) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Somba.redSoft).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Block, null, Modifier.size(20.dp), tint = Somba.red)
        Spacer(Modifier.width(8.dp))
        // A null or blank reason leaves just « Commande annulée »; a reason such as « Rupture »
        // gives « Commande annulée · Rupture ».
        Text(
            "Commande annulée" + (reason?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
            color = Somba.red,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** Une publicité du magasin, sans l'annonceur. */
@Composable
fun AdCardCompact(ad: Ad) = AdListCard(ad, null, showAdvertiser = false)

/** Une commande livrée de l'historique des ventes : numéro, date, client et montant des articles. */
@Composable
fun SalesOrderCard(order: Order) {
    Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(order.displayNumber, style = MaterialTheme.typography.titleSmall, color = Somba.ink)
                // The date shown is order.updatedAt, formatted by shortDate.
                Text("${shortDate(order.updatedAt)} · ${order.customerName}", style = MaterialTheme.typography.bodySmall, color = Somba.muted)
            }
            // The amount is order.subtotal. It stays at the right edge because the text column
            // takes weight(1f).
            Text(fc(order.subtotal), style = MaterialTheme.typography.labelLarge, color = Somba.green, fontWeight = FontWeight.Bold)
        }
    }
}
