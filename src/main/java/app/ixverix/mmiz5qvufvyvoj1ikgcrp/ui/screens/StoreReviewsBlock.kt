/*
 * Loads a store's public reviews and shows them as one of four states: an error line, a spinner,
 * an empty-state message, or a rating summary card followed by review cards. StoreReviewsBlock
 * starts one SombaApi.storePublicReviews call per store id, putting the result into data or
 * setting failed, and picks the state from those two values on each recomposition. Summary and
 * ReviewCard only render the PublicReviews and PublicReview values they are given. The showAll
 * flag caps the list at FIRST_PAGE cards until the user taps the button.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.PublicReview
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.PublicReviews
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.StarsRow
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.TagPills
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ratingText
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Number of reviews shown before the "show all" button is used.
private const val FIRST_PAGE = 5

/**
 * Read-only summary of what customers say about a store: the overall rating,
 * the praise tags and a list of the written reviews.
 */
@Composable
fun StoreReviewsBlock(
    storeId: String,
    modifier: Modifier = Modifier,
) {
    // The state is keyed on storeId, so passing another store resets it to null and brings back
    // the spinner. Null means the call has not finished yet.
    var data by remember(storeId) { mutableStateOf<PublicReviews?>(null) }
    var failed by remember(storeId) { mutableStateOf(false) }
    // rememberSaveable keeps the expanded list across configuration changes. Because it is keyed
    // on storeId, a different store starts collapsed again.
    var showAll by rememberSaveable(storeId) { mutableStateOf(false) }

    // The effect restarts only when storeId changes, so recompositions do not refetch. runCatching
    // turns any thrown exception from the call into the failed flag.
    LaunchedEffect(storeId) {
        runCatching { SombaApi.storePublicReviews(storeId) }
            .onSuccess { data = it }
            .onFailure { failed = true }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "Avis des clients",
            style = MaterialTheme.typography.titleLarge,
            color = Somba.green,
            fontWeight = FontWeight.Bold,
        )

        // The order of the branches matters: failed is checked before data, so an error wins over
        // the spinner. The else branch is reached only once data holds a value.
        when {
            failed -> Text(
                "Les avis n'ont pas pu être chargés.",
                style = MaterialTheme.typography.bodySmall,
                color = Somba.muted,
            )

            data == null -> Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Somba.green,
                    strokeWidth = 2.dp,
                )
            }

            else -> {
                // data cannot be null here because the previous branch handles null. Binding it to
                // r gives the rest of the block one fixed reference.
                val r = data!!
                // The empty message needs both a zero count and an empty list. A store with
                // ratings but no written reviews still gets the Summary card, with no cards below
                // it.
                if (r.ratingCount == 0 && r.reviews.isEmpty()) {
                    Text(
                        "Pas encore d'avis. Après votre livraison, vous pourrez noter ce magasin.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Somba.muted,
                    )
                } else {
                    Summary(r)
                    // For example, with 12 reviews and showAll false, take(5) shows five cards and
                    // the button reads "Voir les 12 avis". With exactly 5 reviews all are shown
                    // and no button appears.
                    val visible = if (showAll) r.reviews else r.reviews.take(FIRST_PAGE)
                    visible.forEach { ReviewCard(it) }
                    // Once tapped, the button disappears for good, since nothing sets showAll back
                    // to false.
                    if (!showAll && r.reviews.size > FIRST_PAGE) {
                        TextButton(onClick = { showAll = true }) {
                            Text(
                                "Voir les ${r.reviews.size} avis",
                                color = Somba.green,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Green card with two columns. On the left are the numeric rating (or "Nouveau" when there is
 * none), five stars and the count. On the right are up to three praise tags, or a fixed sentence
 * when there are none.
 */
@Composable
private fun Summary(reviews: PublicReviews) {
    Card(
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Somba.green),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                if (reviews.rating == null) {
                    Text("Nouveau", color = Somba.yellow, fontSize = 22.sp, fontWeight = FontWeight.Black)
                } else {
                    // ratingText formats the rating for display. This branch is taken only when
                    // the rating is non-null.
                    Text(ratingText(reviews.rating), color = Somba.yellow, fontSize = 36.sp, fontWeight = FontWeight.Black)
                }
                if (reviews.rating != null) {
                    Row(verticalAlignment = Alignment.Top) {
                        for (i in 0 until 5) {
                            // The filled-star count is the rating rounded to the nearest whole
                            // number. A rating of 3.5 rounds to 4 filled stars and 3.4 rounds to
                            // 3. Stars with index 0 up to that count minus one are yellow, and the
                            // rest are faint white.
                            val filled = i < Math.round(reviews.rating.toDouble()).toInt()
                            Icon(
                                Icons.Rounded.Star,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = if (filled) Somba.yellow else Color.White.copy(alpha = 0.25f),
                            )
                        }
                    }
                }
                // The count is shown even when the rating is null, so a new store can show "0
                // avis".
                Text(
                    "${reviews.ratingCount} avis",
                    color = Color.White.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Spacer(Modifier.width(18.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // An empty praise list swaps the heading and tag rows for one fixed sentence.
                if (reviews.praise.isEmpty()) {
                    Text(
                        "Les clients notent la fraîcheur, l'emballage et la rapidité.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.White.copy(alpha = 0.85f),
                    )
                } else {
                    Text(
                        "Les clients apprécient",
                        style = MaterialTheme.typography.labelMedium,
                        color = Color.White.copy(alpha = 0.8f),
                    )
                    // Only the first three praise entries are shown, in the order the list already
                    // has.
                    reviews.praise.take(3).forEach { p ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .size(6.dp)
                                    .clip(CircleShape)
                                    .background(Somba.yellow),
                            )
                            Spacer(Modifier.width(8.dp))
                            // weight(1f) lets the label take the remaining width, which keeps the
                            // count pinned to the right edge. maxLines = 1 keeps each praise row
                            // on one line.
                            Text(
                                p.label,
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.labelLarge,
                                color = Color.White,
                                maxLines = 1,
                            )
                            Text(
                                "${p.count}",
                                style = MaterialTheme.typography.labelLarge,
                                color = Somba.yellow,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * White card whose header holds an initial avatar, the customer name, the formatted date and the
 * star row. The comment and tag pills are added only when present.
 */
@Composable
private fun ReviewCard(review: PublicReview) {
    Card(
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(Somba.greenSoft),
                    contentAlignment = Alignment.Center,
                ) {
                    // take(1) on an empty name yields an empty string, which leaves the avatar
                    // circle blank instead of throwing.
                    Text(
                        review.customerName.take(1).uppercase(),
                        color = Somba.green,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(review.customerName, style = MaterialTheme.typography.titleSmall)
                    // Date(long) reads createdAt as epoch milliseconds. The pattern gives the day,
                    // the abbreviated French month and a four-digit year, and a new formatter is
                    // built on each composition of the card.
                    Text(
                        SimpleDateFormat("d MMM yyyy", Locale.FRENCH).format(Date(review.createdAt)),
                        style = MaterialTheme.typography.labelSmall,
                        color = Somba.muted,
                    )
                }
                StarsRow(review.rating)
            }
            // Comments made only of whitespace count as blank and are skipped, so no empty text
            // row is added.
            if (review.comment.isNotBlank()) {
                Text(review.comment, style = MaterialTheme.typography.bodyMedium, color = Somba.ink)
            }
            if (review.tags.isNotEmpty()) {
                // The tag row is left out when the review has no tags, so it adds no extra
                // spacing.
                TagPills(review.tags)
            }
        }
    }
}
