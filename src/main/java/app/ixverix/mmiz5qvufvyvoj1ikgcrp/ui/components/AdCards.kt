/*
 * Compose building blocks for showing an ad. Small formatters turn timestamps, placement and
 * payment state into French labels and icons. Composables layer these into a status pill, a stats
 * row and a thumbnail, and AdListCard stacks all of them into one card. The report half builds a
 * plain-text campaign summary from the same Ad fields and the shared period formatter, then hands
 * it to shareAdReport, which tries the advertiser's phone before the system chooser. Every date
 * shown goes through adDay, so all dates use one fixed time zone and locale.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Ad
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdPlacement
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdStatus
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.adPrice
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.imageUrl
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import coil3.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Time zone used to format ad dates. */
internal val KINSHASA: TimeZone = TimeZone.getTimeZone("Africa/Kinshasa")

/**
 * A fresh formatter is built on each call, so no SimpleDateFormat instance, which is not
 * thread-safe, is shared between callers. The pattern gives an unpadded day, the abbreviated
 * French month and a four-digit year. Setting the zone keeps the calendar day the same whatever
 * the device's own zone is.
 */
internal fun adDay(ms: Long): String =
    SimpleDateFormat("d MMM yyyy", Locale.FRENCH).apply { timeZone = KINSHASA }.format(Date(ms))

/**
 * Both bounds go through adDay, so the card and the text report print identical period strings.
 */
internal fun adPeriod(ad: Ad): String = "Du ${adDay(ad.startsAt)} au ${adDay(ad.endsAt)}"

/**
 * The when has no else branch, so a new AdPlacement value stops compiling here until it gets an
 * icon. AdThumb draws this icon when an ad has no image.
 */
internal fun AdPlacement.icon(): ImageVector = when (this) {
    AdPlacement.Banner -> Icons.Rounded.Campaign
    AdPlacement.Featured -> Icons.Rounded.Star
    AdPlacement.Products -> Icons.Rounded.Inventory2
    AdPlacement.Push -> Icons.Rounded.NotificationsActive
}

/** Color-coded status pill. */
@Composable
internal fun AdStatusPill(status: AdStatus, modifier: Modifier = Modifier) {
    // Pairs a background with a text color for each status. With no else branch, a new status must
    // get its own color pair here.
    val (bg, fg) = when (status) {
        AdStatus.Running -> Somba.green to Color.White
        AdStatus.Scheduled -> Somba.yellowSoft to Somba.onYellow
        AdStatus.Ended -> Somba.line to Somba.muted
        AdStatus.Suspended -> Somba.ink to Color.White
    }
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only running ads get the small yellow dot before the label, a cue beyond color alone.
        if (status == AdStatus.Running) {
            Box(Modifier.size(6.dp).clip(CircleShape).background(Somba.yellow))
            Spacer(Modifier.width(6.dp))
        }
        Text(status.label, color = fg, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
    }
}

/** Price of the ad with its payment state. */
internal fun adMoneyLabel(ad: Ad): String = when {
    // Branch order matters: a free launch wins even when paid is also true, so such an ad never
    // shows a price.
    ad.freeLaunch -> "Offerte (lancement)"
    ad.paid -> "${adPrice(ad.price, ad.currency)} · payée"
    else -> "${adPrice(ad.price, ad.currency)} · à encaisser"
}

/** Views / Clicks / Orders / Sales row. */
@Composable
internal fun AdStatsRow(ad: Ad, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        StatCell("Vues", ad.stats.views.toString(), Modifier.weight(1f))
        StatCell("Clics", ad.stats.clicks.toString(), Modifier.weight(1f))
        StatCell("Commandes", ad.stats.orders.toString(), Modifier.weight(1f))
        // Weights 1, 1, 1 and 1.4 give the sales cell 1.4/4.4 of the width left after spacing,
        // against 1/4.4 for each count.
        StatCell("Ventes", fc(ad.stats.sales), Modifier.weight(1.4f))
    }
}

@Composable
private fun StatCell(label: String, value: String, modifier: Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Somba.canvas)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The value is kept to one line with an ellipsis, so a long figure is cut short instead of
        // making one cell taller than its neighbours.
        Text(
            value,
            color = Somba.ink,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleSmall,
        )
        Text(label, color = Somba.muted, textAlign = TextAlign.Center, maxLines = 1, style = MaterialTheme.typography.labelSmall)
    }
}

/** Square ad thumbnail, falling back to the placement glyph when no image. */
@Composable
internal fun AdThumb(ad: Ad, size: Dp = 64.dp) {
    Box(
        Modifier
            .size(size)
            .clip(RoundedCornerShape(14.dp))
            .background(Somba.greenSoft),
        contentAlignment = Alignment.Center,
    ) {
        // A null from imageUrl() selects the placement icon, drawn at half the box size, e.g. 32
        // dp for the default 64 dp.
        val url = ad.imageUrl.imageUrl()
        if (url != null) {
            // Crop fills the whole square and cuts off overflow instead of letterboxing.
            AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Icon(ad.placementKind.icon(), null, Modifier.size(size / 2), tint = Somba.green)
        }
    }
}

/** The full ad card: thumb, placement, status pill, period, stats and (when
 *  [showAdvertiser] is set) the advertiser + money state. [onClick] makes it pressable. */
@Composable
internal fun AdListCard(
    ad: Ad,
    onClick: (() -> Unit)?,
    showAdvertiser: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // The body is held in one lambda so both Card variants below render identical content.
    val body: @Composable () -> Unit = {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AdThumb(ad)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // The title shows the advertiser, or the placement label when the advertiser
                    // is hidden. In that case the second line falls back to the ad text and is
                    // left out when the text is blank.
                    Text(
                        if (showAdvertiser) ad.advertiserName else ad.placementKind.label,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (showAdvertiser) {
                        Text(
                            ad.placementKind.label,
                            color = Somba.green,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else if (ad.text.isNotBlank()) {
                        Text(ad.text, color = Somba.ink, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                    }
                    Text(adPeriod(ad), color = Somba.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                }
                Spacer(Modifier.width(8.dp))
                AdStatusPill(ad.statusKind)
            }
            AdStatsRow(ad)
            if (showAdvertiser) {
                // Green means paid or free, and yellow means money is still due. One condition
                // drives both the text and background colors, so they always match.
                Text(
                    adMoneyLabel(ad),
                    color = if (ad.paid || ad.freeLaunch) Somba.green else Somba.onYellow,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (ad.paid || ad.freeLaunch) Somba.greenSoft else Somba.yellowSoft)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                )
            }
        }
    }
    // Material3 has separate clickable and plain Card overloads. A null onClick picks the plain
    // one, which has no ripple and no click semantics.
    if (onClick != null) {
        Card(
            onClick = onClick,
            modifier = modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) { body() }
    } else {
        Card(
            modifier = modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) { body() }
    }
}

// --- Report -----------------------------------------------------------------

/** Plain-text report of the ad's campaign for the advertiser. */
internal fun adReportText(ad: Ad, cityNames: List<String>): String {
    val sb = StringBuilder()
    sb.appendLine("📣 Rapport publicité Somba Sikoyo")
    sb.appendLine("Annonceur : ${ad.advertiserName}")
    sb.appendLine("Emplacement : ${ad.placementKind.label}")
    // Product names are listed only for the product placement, and only when there is at least
    // one.
    if (ad.placementKind == AdPlacement.Products && ad.productNames.isNotEmpty()) {
        sb.appendLine("Produits : ${ad.productNames.joinToString(", ")}")
    }
    if (cityNames.isNotEmpty()) sb.appendLine("Villes : ${cityNames.joinToString(", ")}")
    // The status label is lowercased so it reads as an aside after the period.
    sb.appendLine("${adPeriod(ad)} (${ad.statusKind.label.lowercase()})")
    sb.appendLine()
    sb.appendLine("👀 Vues : ${ad.stats.views}")
    // clickRate is printed with one decimal in the French locale, so the separator is a comma,
    // e.g. 12.5 gives "12,5".
    sb.appendLine("👆 Clics : ${ad.stats.clicks} (${"%.1f".format(Locale.FRANCE, ad.clickRate)} %)")
    // The notification count appears only for push ads that have sent at least one notification.
    if (ad.placementKind == AdPlacement.Push && ad.pushCount > 0) {
        sb.appendLine("🔔 Notifications envoyées : ${ad.pushCount}")
    }
    sb.appendLine("🛒 Commandes après clic : ${ad.stats.orders}")
    sb.appendLine("💰 Ventes : ${fc(ad.stats.sales)}")
    sb.appendLine()
    // append instead of appendLine, so the text ends without a trailing newline.
    sb.append("Merci pour votre confiance !")
    return sb.toString()
}

/** Opens the advertiser's WhatsApp with [text] when they have a phone number,
 *  else falls back to the system share sheet. Returns whether something was opened. */
internal fun shareAdReport(context: Context, ad: Ad, text: String): Boolean {
    val phone = ad.advertiserPhone
    // Short-circuit: openWhatsApp runs only for a non-blank phone, and a false return falls
    // through to the share sheet.
    if (phone.isNotBlank() && openWhatsApp(context, phone, text)) return true
    // System share sheet.
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // runCatching turns a failing startActivity, such as when no activity can handle the chooser,
    // into a false return instead of a crash.
    return runCatching { context.startActivity(Intent.createChooser(intent, "Partager le rapport")) }.isSuccess
}
