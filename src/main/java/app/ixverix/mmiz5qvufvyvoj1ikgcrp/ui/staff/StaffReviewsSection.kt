/*
 * Renders a staff member's review summary as a single Compose card. StaffReviewsCard reads one
 * StaffReviews value and lays out, top to bottom: a rating tile and optional tips tile, tag pills,
 * a notice for one or two ratings, then the review list, passing each review to ReviewLine. The
 * only local state is the saveable expanded flag, which decides whether three or all reviews reach
 * ReviewLine. With showTips set, the card shows the tips tile, the top three praise tags and
 * per-review tip chips; without it, it shows all praise tags plus reported issues and no tip
 * amounts.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StaffReview
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StaffReviews
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.orderNumberOf
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin.shortDate
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.StarsRow
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.TagCountPills
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.TagPills
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ThinDivider
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ratingText
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Card summarising a staff member's customer reviews: rating, optionally the
 * tips received, praised and reported tags, and the latest reviews (the first
 * three, expandable to all).
 */
@Composable
fun StaffReviewsCard(data: StaffReviews, title: String, showTips: Boolean, modifier: Modifier = Modifier) {
    // rememberSaveable keeps the toggle across recomposition and configuration changes such as
    // rotation; it has no key, so it is not reset when a different data value is passed in.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // take(3) returns the whole list when it has fewer items, so 2 reviews give 2 shown; 5 reviews
    // collapsed give the first 3, expanded give all 5.
    val shown = if (expanded) data.reviews else data.reviews.take(3)
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = Somba.green,
            )

            // Headline metrics: rating and, when shown, tips.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // weight(1f) against the tips tile's 1.3f splits the row width 1 : 1.3, so with
                // tips the rating tile gets about 43% (1 / 2.3); without tips it fills the row
                // alone.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Somba.greenSoft)
                        .padding(12.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.Star, null, modifier = Modifier.size(22.dp), tint = Somba.yellow)
                        Spacer(Modifier.width(4.dp))
                        // A null rating shows a dash instead of a formatted number.
                        Text(
                            text = data.rating?.let { ratingText(it) } ?: "–",
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Black,
                            color = Somba.green,
                        )
                    }
                    Text(
                        text = when (data.ratingCount) {
                            0 -> "Pas encore d'avis"
                            1 -> "1 avis"
                            else -> "${data.ratingCount} avis"
                        },
                        style = MaterialTheme.typography.labelSmall,
                        color = Somba.green.copy(alpha = 0.8f),
                    )
                }
                if (showTips) {
                    Column(
                        modifier = Modifier
                            .weight(1.3f)
                            .clip(RoundedCornerShape(16.dp))
                            .background(Somba.yellowSoft)
                            .padding(12.dp),
                    ) {
                        // maxLines = 1 keeps the formatted total on one line inside the tile;
                        // longer text is clipped rather than wrapped.
                        Text(
                            text = fc(data.tipsTotal),
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Black,
                            color = Somba.onYellow,
                            maxLines = 1,
                        )
                        // With no tipped orders a generic label is shown; otherwise the label
                        // carries the order count, for example "Pourboires · 4 commande(s)".
                        Text(
                            text = if (data.tipsCount == 0) "Pourboires reçus"
                            else "Pourboires · ${data.tipsCount} commande(s)",
                            style = MaterialTheme.typography.labelSmall,
                            color = Somba.onYellow.copy(alpha = 0.8f),
                        )
                    }
                }
            }

            // Praised tags; limited to the top three when tips are shown.
            val praise = if (showTips) data.praise.take(3) else data.praise
            if (praise.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        if (showTips) "Vos compliments les plus reçus" else "Compliments des clients",
                        style = MaterialTheme.typography.titleSmall,
                        color = Somba.ink,
                    )
                    TagCountPills(praise)
                }
            }

            // Reported issues are only listed when tips are hidden.
            if (!showTips && data.issues.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Problèmes signalés", style = MaterialTheme.typography.titleSmall, color = Somba.ink)
                    TagCountPills(data.issues)
                }
            }

            // Only one or two ratings trigger this notice; zero is already covered by "Pas encore
            // d'avis", and from three on the message says the rating is visible to customers.
            if (data.ratingCount in 1..2) {
                Text(
                    text = "Les clients verront votre note à partir de 3 avis. En attendant, ils voient « Nouveau ».",
                    style = MaterialTheme.typography.bodySmall,
                    color = Somba.muted,
                )
            }

            // The empty message is driven by the reviews list, not ratingCount, so a non-zero
            // count with no review entries still shows it.
            if (data.reviews.isEmpty()) {
                Text(
                    text = "Les avis des clients apparaîtront ici après leurs livraisons.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = Somba.muted,
                )
            } else {
                // A divider goes only between items: index 0 skips it, so n reviews get n − 1
                // dividers.
                shown.forEachIndexed { i, review ->
                    if (i > 0) ThinDivider()
                    ReviewLine(review, showTips)
                }
                // The toggle exists only when there are more reviews than the collapsed three, and
                // its label shows the full total, for example "Voir les 8 avis".
                if (data.reviews.size > 3) {
                    TextButton(onClick = { expanded = !expanded }) {
                        Text(
                            text = if (expanded) "Voir moins" else "Voir les ${data.reviews.size} avis",
                            color = Somba.green,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Lays out one review: a header row with stars, customer name with order number, and date,
 * followed by tags, the quoted comment, the tip chip and the products line, each optional part
 * shown only when it has content.
 */
@Composable
private fun ReviewLine(review: StaffReview, showTip: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StarsRow(review.rating)
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the name whatever width the stars and date leave, and maxLines = 1
            // keeps a long name from pushing the date out of the row.
            Text(
                text = "${review.customerName} · ${orderNumberOf(review.orderId)}",
                modifier = Modifier.weight(1f),
                color = Somba.ink,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
            )
            Text(
                text = shortDate(review.createdAt),
                color = Somba.muted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        TagPills(review.tags)
        // isNotBlank skips whitespace-only comments as well as empty ones.
        if (review.comment.isNotBlank()) {
            Text(
                text = "« ${review.comment} »",
                style = MaterialTheme.typography.bodyMedium,
                color = Somba.ink,
            )
        }
        // showTip mirrors the card's showTips, and only a positive tip produces the chip.
        if (showTip && review.tip > 0) {
            Text(
                text = "Pourboire : ${fc(review.tip)}",
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Somba.yellowSoft)
                    .padding(horizontal = 10.dp, vertical = 3.dp),
                style = MaterialTheme.typography.labelMedium,
                color = Somba.onYellow,
                fontWeight = FontWeight.Bold,
            )
        }
        if (review.products.isNotEmpty()) {
            // trim drops the leading space left when emoji is empty, so a product named "Riz"
            // rated 4 with no emoji renders as "Riz 4★"; several products are joined with " · ".
            Text(
                text = review.products.joinToString(" · ") { "${it.emoji} ${it.name} ${it.rating}★".trim() },
                color = Somba.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
