package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material.icons.rounded.TwoWheeler
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.OrderDriver
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.StarRatingInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ThinDivider
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.YellowButton
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import kotlinx.coroutines.CoroutineScope

/**
 * These thin accessors read the hoisted state holders. Reading them during composition still
 * subscribes this content to their changes.
 */
private fun storeStars(state: MutableIntState): Int = state.intValue
private fun storeNote(state: MutableState<String>): String = state.value

// Evaluation du livreur
private fun driverStars(state: MutableIntState): Int = state.intValue
private fun driverNote(state: MutableState<String>): String = state.value

// Evaluation de la commande
private fun orderStars(state: MutableIntState): Int = state.intValue
private fun problemNote(state: MutableState<String>): String = state.value

private fun isPhotoUploading(state: MutableState<Boolean>): Boolean = state.value
private fun setPhotoUploading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSubmitting(state: MutableState<Boolean>): Boolean = state.value
private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun errorMessage(state: MutableState<String?>): String? = state.value

private fun sentOrder(state: MutableState<Order?>): Order? = state.value

/**
 * Change une note (magasin ou livreur). Reinitialise les tags si l'evaluation
 * bascule entre "bien" (>= 4) et "pas bien" (< 4), et efface le message d'erreur.
 */
private fun setStoreRating(tags: SnapshotStateList<String>, stars: MutableIntState, error: MutableState<String?>, rating: Int) {
    // Tags are cleared only when the new rating crosses the 4-star line, because the good and bad
    // tag sets differ. Going from 5 to 3 clears them, but 5 to 4 or 2 to 1 keeps them. From the
    // initial 0, a first rating of 4 or 5 clears, while 1 to 3 does not.
    if ((rating >= 4) != (storeStars(stars) >= 4)) tags.clear()
    setStoreStars(stars, rating)
    setErrorMessage(error, null)
}

private fun setDriverRating(tags: SnapshotStateList<String>, stars: MutableIntState, error: MutableState<String?>, rating: Int) {
    // The same 4-star crossing rule as the store rating applies to the driver's tags. Any new
    // rating also clears the error message.
    if ((rating >= 4) != (driverStars(stars) >= 4)) tags.clear()
    setDriverStars(stars, rating)
    setErrorMessage(error, null)
}

/**
 * Contenu de la feuille d'avis : remerciements une fois l'avis envoye,
 * sinon le formulaire de notation.
 */
@Composable
private fun AnimatedContentScope.ReviewSheetContent(
    order: Order,
    onDismiss: () -> Unit,
    sentOrderState: MutableState<Order?>,
    driver: OrderDriver?,
    driverName: String,
    needsPhoto: Boolean,
    scope: CoroutineScope,
    storeStarsState: MutableIntState,
    storeNoteState: MutableState<String>,
    driverStarsState: MutableIntState,
    driverNoteState: MutableState<String>,
    tipState: MutableIntState,
    productRatings: SnapshotStateMap<String, Int>,
    driverTags: SnapshotStateList<String>,
    storeTags: SnapshotStateList<String>,
    problemTags: SnapshotStateList<String>,
    hasProblem: Boolean,
    problemPhotos: SnapshotStateList<String>,
    flagged: Boolean,
    problemNoteState: MutableState<String>,
    onSubmit: Function2<*, *, *>,
    haptics: HapticFeedback,
    canSubmit: Boolean,
    errorState: MutableState<String?>,
    onAddPhoto: Function3<*, *, *, *>,
    photoUploadingState: MutableState<Boolean>,
    submittingState: MutableState<Boolean>,
    finished: Boolean,
) {
    if (finished) {
        // When no sent order has been recorded yet, the thanks screen falls back to the order
        // passed in.
        ThanksContent(sentOrder(sentOrderState) ?: order, onDismiss)
    } else {
        // imePadding and navigationBarsPadding keep the bottom of the scrolling form reachable
        // above the keyboard and the navigation bar.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(bottom = 16.dp),
        ) {
            Text("Votre avis compte", color = Somba.green, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Text(
                "Commande ${order.displayNumber} · ${order.storeName}",
                color = Somba.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            // This fixed gap separates the header from the first card, whichever card comes first.
            Spacer(Modifier.height(16.dp))

            // 1. Le livreur d'abord
            if (driver != null) {
                RateCard(
                    icon = Icons.Rounded.TwoWheeler,
                    title = "$driverName, votre livreur",
                    subtitle = "Ponctualité, politesse, soin",
                ) {
                    DriverRatingBlock(
                        driverStarsState,
                        driverTags,
                        driverNoteState,
                        driverName,
                        tipState,
                        errorState,
                    )
                }
                // The gap belongs to the driver branch, so without a driver the status card starts
                // right under the header spacer.
                Spacer(Modifier.height(12.dp))
            }

            // 2. L'état de la commande
            RateCard(
                icon = Icons.Rounded.Inventory2,
                title = "État de la commande",
                subtitle = "Comment vos courses sont-elles arrivées ?",
            ) {
                StatusAndItemsBlock(
                    problemTags,
                    problemPhotos,
                    problemNoteState,
                    hasProblem,
                    flagged,
                    errorState,
                    order,
                    scope,
                    onAddPhoto,
                    photoUploadingState,
                )
            }
            Spacer(Modifier.height(12.dp))

            // 3. Le magasin (après, sous la carte état)
            RateCard(
                icon = Icons.Rounded.Storefront,
                title = order.storeName,
                subtitle = "Fraîcheur, choix, préparation",
            ) {
                StoreRatingBlock(
                    storeStarsState,
                    storeTags,
                    storeNoteState,
                    errorState,
                )
            }

            // Notation individuelle des produits (facultatif)
            if (order.items.isNotEmpty()) {
                // The spacer sits inside the check, so an order with no items leaves no extra gap
                // below the store card.
                Spacer(Modifier.height(12.dp))
                Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
                    Column(Modifier.padding(16.dp)) {
                        Text("Vos produits", color = Somba.ink, style = MaterialTheme.typography.titleMedium)
                        Text(
                            "Facultatif : notez ceux que vous voulez",
                            color = Somba.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The divider goes only between items, never above the first one.
                        order.items.forEachIndexed { index, item ->
                            if (index > 0) ThinDivider()
                            Row(
                                modifier = Modifier.padding(top = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(item.emoji, fontSize = 22.sp)
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    item.name,
                                    modifier = Modifier.weight(1f),
                                    color = Somba.ink,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 2,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                            StarRatingInput(
                                productRatings[item.productId] ?: 0,
                                { productRatings[item.productId] = it },
                                item.name,
                                28.dp,
                            )
                        }
                    }
                }
            }

            // Visibility depends on whether an error is set. orEmpty() supplies text while the
            // message is null, for example during the exit animation.
            AnimatedVisibility(visible = errorMessage(errorState) != null) {
                Text(
                    errorMessage(errorState).orEmpty(),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }

            Spacer(Modifier.height(16.dp))

            // Indication affichée sous le bouton d'envoi
            val hint = when {
                // Only the first matching hint is shown, so missing stars take priority over
                // upload and photo hints. Driver stars are checked only when a driver exists,
                // because otherwise no driver card is rendered.
                driver != null && driverStars(driverStarsState) == 0 -> "Touchez les étoiles du livreur"
                storeStars(storeStarsState) == 0 -> "Touchez les étoiles du magasin"
                isPhotoUploading(photoUploadingState) -> "Envoi de la photo…"
                needsPhoto -> "Ajoutez une photo du problème pour envoyer votre réclamation"
                else -> null
            }
            // The label and the progress indicator follow the submitting flag, but whether the
            // button is enabled depends on canSubmit alone.
            YellowButton(
                if (isSubmitting(submittingState)) "Envoi…" else "Envoyer mon avis",
                {
                    // The state holders themselves are passed rather than their values, so the
                    // submission can read and update them.
                    submitReview(
                        scope,
                        submittingState,
                        errorState,
                        driver,
                        productRatings,
                        driverTags,
                        storeTags,
                        problemTags,
                        hasProblem,
                        problemPhotos,
                        flagged,
                        onSubmit,
                        storeStarsState,
                        storeNoteState,
                        driverStarsState,
                        driverNoteState,
                        tipState,
                        problemNoteState,
                        haptics,
                        sentOrderState,
                    )
                },
                Modifier.fillMaxWidth(),
                canSubmit,
                if (isSubmitting(submittingState)) {
                    { CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) }
                } else {
                    // No indicator is shown while the form is not submitting.
                    null
                },
            )
            if (hint != null) {
                Text(
                    hint,
                    color = if (needsPhoto) Somba.onYellow else Somba.muted,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    fontWeight = if (needsPhoto) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                )
            }
            // This only calls onDismiss and never submits, so ratings entered so far are not sent
            // from here.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                Text("Plus tard", color = Somba.muted)
            }
        }
    }
}
