/*
 * Renders a bottom-sheet review form for an order and hands the result to onSubmit as one Review.
 * The fields start from initial when it is given, so a saved review can be edited. Each star
 * rating chooses which tag list is offered, and changing a rating clears its tags. The driver
 * rating, tags, comment and tip are shown only for delivered orders that have a driver. They are
 * still sent with every submission, holding their initial or zero values when hidden.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.StarRatingInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.TagPicker
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.TipChooser
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.sombaFieldColors
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Bilan de fin de repas.
 *
 * Une note en étoiles pour la cuisine, puis pour le livreur avec un pourboire. Une fois
 * la note du livreur donnée, une question de suivi propose des choix positifs ou des
 * problèmes selon la note.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReviewSheet(
    order: Order,
    driverName: String?,
    initial: Review?,
    onSubmit: (Review) -> Unit,
    onDismiss: () -> Unit,
) {
    // A rating of 0 means no star chosen yet. It is the default when there is no initial review.
    var rating by remember { mutableIntStateOf(initial?.rating ?: 0) }
    val cuisineTags = remember {
        // A snapshot list, so toggling a tag recomposes the picker. The tags of initial are copied
        // in once, when the list is first remembered.
        mutableStateListOf<String>().apply { initial?.let { addAll(it.tags) } }
    }
    var comment by remember { mutableStateOf(initial?.comment.orEmpty()) }

    // Driver fields use the same zero and empty defaults as the cuisine fields.
    var driverRating by remember { mutableIntStateOf(initial?.driverRating ?: 0) }
    val driverTags = remember {
        mutableStateListOf<String>().apply { initial?.driverTags?.let(::addAll) }
    }
    var driverComment by remember { mutableStateOf(initial?.driverComment.orEmpty()) }
    var tip by remember { mutableIntStateOf(initial?.tip ?: 0) }

    // Fallback wording for the driver labels when no name is known.
    val driver = driverName ?: "votre livreur"
    // Ratings split into three bands: 0 shows no tag question, 1..3 offers issues, and 4..5 offers
    // praise. For example, 3 stars lists REVIEW_ISSUES and 4 stars lists REVIEW_PRAISE.
    val notableCuisine = rating in 1..3
    val praiseMode = rating >= 4
    val tagOptions = if (praiseMode) SombaConfig.REVIEW_PRAISE else SombaConfig.REVIEW_ISSUES

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Somba.bg) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                "Votre avis, ${order.restaurantName}",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.ExtraBold,
                color = Somba.ink,
            )

            // Tags are cleared on every rating change, even within the same band. Otherwise a move
            // from 2 to 5 stars would keep issue tags that the praise list does not contain.
            StarRatingInput(rating = rating, onRatingChange = { rating = it; cuisineTags.clear() })
            StarWord(rating)

            // Together the two bands cover every rating from 1 up, so the question stays hidden
            // only while the rating is 0.
            AnimatedVisibility(visible = notableCuisine || praiseMode) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    TagQuestion(
                        if (praiseMode) "Qu'est-ce qui vous a plu ?" else "Qu'est-ce qui n'allait pas ?",
                    )
                    // The set passed in is a fresh copy of the selected tags. The last argument is
                    // true exactly when issues are listed.
                    TagPicker(tagOptions, cuisineTags.toSet(), { cuisineTags.toggle(it) }, !praiseMode)
                }
            }

            // take(500) keeps only the first 500 characters of each edit, pasted text included.
            OutlinedTextField(
                value = comment,
                onValueChange = { comment = it.take(500) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Un petit mot (facultatif)") },
                minLines = 2,
                shape = RoundedCornerShape(16.dp),
                colors = sombaFieldColors(),
            )

            // Only delivery orders with a known driver get this section. Pickup orders never show
            // the driver rating or the tip.
            if (order.deliveryMode == DeliveryMode.DELIVERY && order.driverId != null) {
                HorizontalDivider(Modifier.padding(vertical = 4.dp))

                Text(
                    "Évaluez la livraison",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = Somba.ink,
                )

                // Clearing the tags here follows the same rule as the cuisine rating, with the
                // same threshold of 4 stars.
                StarRatingInput(
                    rating = driverRating,
                    onRatingChange = { driverRating = it; driverTags.clear() },
                    label = "Note du livreur",
                )
                StarWord(driverRating)

                // The question appears once any driver star is chosen. With 4 or more stars it
                // offers DRIVER_PRAISE, and below that DRIVER_ISSUES.
                AnimatedVisibility(visible = driverRating > 0) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        TagQuestion(
                            if (driverRating >= 4) "Qu'est-ce qui vous a plu ?" else "Qu'est-ce qui n'allait pas ?",
                        )
                        // Below 4 stars the picker lists issues.
                        TagPicker(
                            if (driverRating >= 4) SombaConfig.DRIVER_PRAISE else SombaConfig.DRIVER_ISSUES,
                            driverTags.toSet(),
                            { driverTags.toggle(it) },
                            driverRating < 4,
                        )
                    }
                }

                // Capped at 500 characters, like the cuisine comment.
                OutlinedTextField(
                    value = driverComment,
                    onValueChange = { driverComment = it.take(500) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Un mot pour $driver (facultatif)") },
                    minLines = 2,
                    colors = sombaFieldColors(),
                )

                Spacer(Modifier.height(4.dp))
                Text("Pourboire pour $driver", style = MaterialTheme.typography.titleSmall, color = Somba.ink)
                // The tip is stored as whatever Int TipChooser reports. It starts at the tip of
                // initial or 0.
                TipChooser(tip = tip, onTip = { tip = it })
            }

            // Submitting is allowed only once the cuisine rating is above 0, and a driver rating
            // of 0 is still accepted. The tag lists are copied with toList. Comments are trimmed,
            // so a comment of only spaces is sent as an empty string.
            Button(
                onClick = {
                    onSubmit(
                        Review(
                            rating = rating,
                            tags = cuisineTags.toList(),
                            comment = comment.trim(),
                            driverRating = driverRating,
                            driverTags = driverTags.toList(),
                            driverComment = driverComment.trim(),
                            tip = tip,
                        ),
                    )
                },
                enabled = rating > 0,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Somba.ink1),
            ) {
                Icon(Icons.Filled.CheckCircle, null)
                Spacer(Modifier.width(8.dp))
                // The wording tells saving an edit of an existing review from publishing a first
                // one.
                Text(if (initial != null) "Enregistrer" else "Publier mon avis", fontWeight = FontWeight.Bold)
            }

            // Calls the same onDismiss as closing the sheet, so nothing is submitted.
            TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                Text("Plus tard", color = Somba.ink2)
            }
        }
    }
}

/**
 * Maps the star counts 1 to 5 to labels. Any other value, 0 included, gives the prompt to tap a
 * star.
 */
private fun Int.toStarWord(): String = when (this) {
    1 -> "Très décevant"
    2 -> "Décevant"
    3 -> "Correct"
    4 -> "Très bon"
    5 -> "Excellent"
    else -> "Appuyez sur une étoile"
}
