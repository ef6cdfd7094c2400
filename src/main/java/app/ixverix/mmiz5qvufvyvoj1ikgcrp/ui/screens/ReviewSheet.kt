/*
 * Builds the post-delivery review bottom sheet. ReviewSheet owns the form state, remembered per
 * order id, works out whether sending is allowed, and passes every holder down through
 * ReviewSheetContent to the driver, order-status and store cards and the optional per-product
 * stars. Child blocks write to the shared states directly, so a rating change clears that card's
 * tags and the shared error text, and status issue tags decide whether the product list and the
 * mandatory problem photo appear. Sending raises the submitting flag and launches sendReview in
 * the sheet's coroutine scope. Whenever the sent-order state holds an order, AnimatedContent swaps
 * the form for the thanks screen.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddAPhoto
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material.icons.rounded.TwoWheeler
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.OrderDriver
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ReviewInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.imageUrl
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.STAR_WORDS
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.StarRatingInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.TagPicker
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ThinDivider
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.TipChooser
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.YellowButton
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.rememberPhotoUri
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.sombaFieldColors
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.validTip
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Review flow shown in a modal bottom sheet.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReviewSheet(
    order: Order,
    onSubmit: suspend (ReviewInput) -> Result<Order>,
    onUploadPhoto: suspend (Context, Uri) -> Result<String>,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true opens the sheet straight at full height instead of stopping at
    // a half-expanded step, which suits a long scrolling form.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Scope tied to this composition; the submit and photo-upload coroutines launched in it are
    // cancelled if the sheet leaves the composition.
    val scope = rememberCoroutineScope()
    // Read here because the non-composable submit helpers cannot read CompositionLocals, so it is
    // passed down to them as a plain value.
    val haptic = LocalHapticFeedback.current
    val driver = order.driver
    // First word of the trimmed driver name, e.g. " Jean Paul " gives "Jean"; with no driver or no
    // name the result is the empty string, never null.
    val firstName = driver?.name?.trim()?.split(" ")?.firstOrNull().orEmpty()

    // State; most of it resets when the order changes.
    val stars = remember(order.id) { mutableIntStateOf(0) }
    // Keyed on order.id like the star states, so switching to another order discards the typed
    // comment instead of carrying it over.
    val note = remember(order.id) { mutableStateOf("") }
    val driverStars = remember(order.id) { mutableIntStateOf(0) }
    val driverNote = remember(order.id) { mutableStateOf("") }
    // Starts from the tip already on the order. canSubmit also requires validTip on it, so a
    // starting value that validTip rejects blocks sending until the user picks another.
    val tip = remember(order.id) { mutableIntStateOf(order.tip) }
    // Map from product id to the star value chosen in the optional per-product list, handed down
    // as productRatings; a product never rated has no entry.
    val tags = remember(order.id) { mutableStateMapOf<String, Int>() }
    // These three lists are passed by position to ReviewSheetContent: this one becomes the driver
    // card's tags, the next one the store card's tags, and driverIssues the order-status tags that
    // hasProductIssue and hasOrderIssue inspect.
    val productIssues = remember(order.id) { mutableStateListOf<String>() }
    val orderIssues = remember(order.id) { mutableStateListOf<String>() }
    val driverIssues = remember(order.id) { mutableStateListOf<String>() }
    // Receives the product ids picked under a product-issue tag in the status card, not image
    // data.
    val photos = remember(order.id) { mutableStateListOf<String>() }
    // Holds the uploaded problem photo URL that the photo section writes; null means no photo,
    // which together with an order issue tag blocks sending.
    val optionalNote = remember(order.id) { mutableStateOf<String?>(null) }
    // Not keyed on order.id, so this flag, the upload flag and the error survive an order change:
    // a send or upload still running keeps its flag, and the message stays.
    val submitting = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Null while the form shows; once it holds an order, the AnimatedContent target turns true and
    // the thanks screen renders that order.
    val orderDefective = remember(order.id) { mutableStateOf<Order?>(null) }

    // Both flags read the status-card tag list: hasProductIssue reveals the "which products"
    // picker and hasOrderIssue reveals the mandatory photo section.
    val hasProductIssue = driverIssues.any { it in SombaConfig.PRODUCT_ISSUE_TAGS }
    val hasOrderIssue = driverIssues.any { it in SombaConfig.ORDER_ISSUES }
    // An order issue requires a note before submitting.
    val missingIssueNote = hasOrderIssue && optionalNote.value == null
    // Product ratings, tags, notes and the product picks play no part here, so they stay optional.
    // Example: no driver, 4 store stars, a tip validTip accepts, nothing running and no issue tag
    // gives true.
    val canSubmit = stars.intValue > 0 &&
        (driver == null || driverStars.intValue > 0) &&
        validTip(tip.intValue) &&
        !uploading.value &&
        !submitting.value &&
        !missingIssueNote

    // Swiping the sheet away or tapping outside it calls the same onDismiss as the "Plus tard"
    // button and the thanks screen's close button.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Somba.canvas,
    ) {
        // Content switches once a result order is set.
        AnimatedContent(
            targetState = orderDefective.value != null,
            transitionSpec = { (fadeIn() + scaleIn(initialScale = 0.92f)) togetherWith fadeOut() },
            label = "review",
        ) { defective ->
            ReviewSheetContent(order, onDismiss, orderDefective, driver, firstName, missingIssueNote, scope, stars, note, driverStars, driverNote, tip, tags, productIssues, orderIssues, driverIssues, hasProductIssue, photos, hasOrderIssue, optionalNote, onSubmit, haptic, canSubmit, error, onUploadPhoto, uploading, submitting, defective)
        }
    }
}

/**
 * Each accessor below only reads or assigns .value or .intValue on the holder it gets. A read
 * through them during composition still registers with the snapshot system, so the calling
 * composable recomposes when the value changes.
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

private fun setStoreStars(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setDriverStars(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setErrorMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Change une note (magasin ou livreur). Reinitialise les tags si l'evaluation
 * bascule entre "bien" (>= 4) et "pas bien" (< 4), et efface le message d'erreur.
 */
private fun setStoreRating(tags: SnapshotStateList<String>, stars: MutableIntState, error: MutableState<String?>, rating: Int) {
    // Clears the tags only when the rating crosses the 4-star line, because the picker swaps
    // between the praise and issue lists there. Examples: 5 to 4 keeps them, 4 to 3 clears them, 0
    // to 3 keeps the empty list, 0 to 4 clears it.
    if ((rating >= 4) != (storeStars(stars) >= 4)) tags.clear()
    // Stored only after the comparison, which must read the previous rating.
    setStoreStars(stars, rating)
    // Any rating change also hides the shared error text shown above the send button.
    setErrorMessage(error, null)
}

/**
 * Same 4-star rule as setStoreRating, applied to the driver stars and the driver card's tag list.
 */
private fun setDriverRating(tags: SnapshotStateList<String>, stars: MutableIntState, error: MutableState<String?>, rating: Int) {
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
    problemNoteState: MutableState<String?>,
    onSubmit: suspend (ReviewInput) -> Result<Order>,
    haptics: HapticFeedback,
    canSubmit: Boolean,
    errorState: MutableState<String?>,
    onAddPhoto: suspend (Context, Uri) -> Result<String>,
    photoUploadingState: MutableState<Boolean>,
    submittingState: MutableState<Boolean>,
    finished: Boolean,
) {
    // finished is this content's AnimatedContent target, so during the transition the outgoing
    // form and the incoming thanks screen are each drawn with their own value.
    if (finished) {
        // Prefers the order in the sent-order state, so the thanks text can use its review status.
        // Falls back to the order shown in the form when that state is null.
        ThanksContent(sentOrder(sentOrderState) ?: order, onDismiss)
    } else {
        // verticalScroll lets the long form scroll; imePadding keeps a focused text field above
        // the keyboard, and navigationBarsPadding keeps the last buttons clear of the system bar.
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
            Spacer(Modifier.height(16.dp))

            // 1. Le livreur d'abord
            if (driver != null) {
                // Drawn only when the order has a driver, which matches canSubmit skipping the
                // driver-star check when driver is null.
                RateCard(
                    icon = Icons.Rounded.TwoWheeler,
                    title = "$driverName, votre livreur",
                    subtitle = "Ponctualité, politesse, soin",
                ) {
                    // Driver stars, driver tags, driver note and tip are all written directly by
                    // this block.
                    DriverRatingBlock(
                        driverStarsState,
                        driverTags,
                        driverNoteState,
                        driverName,
                        tipState,
                        errorState,
                    )
                }
                Spacer(Modifier.height(12.dp))
            }

            // 2. L'état de la commande
            RateCard(
                icon = Icons.Rounded.Inventory2,
                title = "État de la commande",
                subtitle = "Comment vos courses sont-elles arrivées ?",
            ) {
                // Order matters. The list passed first is the one hasProblem and flagged were
                // computed from, problemPhotos receives product ids, and problemNoteState receives
                // the uploaded photo URL.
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
                // These store stars are the ones canSubmit always requires, whether or not there
                // is a driver.
                StoreRatingBlock(
                    storeStarsState,
                    storeTags,
                    storeNoteState,
                    errorState,
                )
            }

            // Notation individuelle des produits (facultatif)
            if (order.items.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                // Plain surface rather than RateCard, since this section has no icon header.
                Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
                    Column(Modifier.padding(16.dp)) {
                        Text("Vos produits", color = Somba.ink, style = MaterialTheme.typography.titleMedium)
                        Text(
                            "Facultatif : notez ceux que vous voulez",
                            color = Somba.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The divider goes between items only, never before the first one.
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
                            // Shows 0 for a product with no entry. A tap writes the map entry
                            // keyed by productId, so two items with the same productId share one
                            // rating.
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

            // Visibility and text read the same error state. orEmpty covers the exit animation,
            // when the state is already null but the text is still composed.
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
                // First matching case wins, in the order the form is filled: driver stars, store
                // stars, a running upload, then the missing photo. Example: a driver with 0 stars
                // and the store at 0 shows only the driver hint. A running send or a tip validTip
                // rejects shows no hint.
                driver != null && driverStars(driverStarsState) == 0 -> "Touchez les étoiles du livreur"
                storeStars(storeStarsState) == 0 -> "Touchez les étoiles du magasin"
                isPhotoUploading(photoUploadingState) -> "Envoi de la photo…"
                // needsPhoto is the flag from ReviewSheet, true only while an order issue tag is
                // ticked and no photo URL is stored.
                needsPhoto -> "Ajoutez une photo du problème pour envoyer votre réclamation"
                else -> null
            }
            // Label and trailing spinner both follow the submitting state. canSubmit is passed
            // alongside, and it is the only gate here, since submitReview checks nothing itself.
            YellowButton(
                if (isSubmitting(submittingState)) "Envoi…" else "Envoyer mon avis",
                {
                    // Arguments are positional: each value fills submitReview's parameter in the
                    // same position, e.g. hasProblem fills canSubmit and problemNoteState fills
                    // deliveryNote, so reordering either list changes what gets sent.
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
                    null
                },
            )
            // Bold onYellow styling is kept for the missing-photo hint; the other hints use the
            // muted colour.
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
            // Leaves without sending, through the same onDismiss as dismissing the sheet.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                Text("Plus tard", color = Somba.muted)
            }
        }
    }
}

/** Note du livreur : étoiles, tags, un mot et le pourboire. */
@Composable
private fun DriverRatingBlock(
    stars: MutableIntState,
    tags: SnapshotStateList<String>,
    note: MutableState<String>,
    driverName: String,
    tip: MutableIntState,
    error: MutableState<String?>,
) {
    // Every star tap goes through setDriverRating, which may clear the driver tags and always
    // clears the error.
    StarRatingInput(stars.intValue, { setDriverRating(tags, stars, error, it) }, "Note du livreur")
    StarWord(stars.intValue)
    // Question and picker appear only after the first star, because the option list depends on the
    // rating.
    AnimatedVisibility(visible = stars.intValue > 0) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Below 4 stars the picker lists issues.
            TagQuestion(if (stars.intValue >= 4) "Qu'est-ce qui vous a plu ?" else "Qu'est-ce qui n'allait pas ?")
            // The last argument marks the list as issues below 4 stars. selected gets a new Set
            // copy; toggles edit the live list, which recomposes this picker with a fresh copy.
            TagPicker(
                if (stars.intValue >= 4) SombaConfig.DRIVER_PRAISE else SombaConfig.DRIVER_ISSUES,
                tags.toSet(),
                { tags.toggle(it) },
                stars.intValue < 4,
            )
        }
    }
    // take(500) cuts typed or pasted text to 500 characters instead of rejecting it.
    OutlinedTextField(
        value = note.value,
        onValueChange = { note.value = it.take(500) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Un mot pour $driverName (facultatif)") },
        minLines = 2,
        colors = sombaFieldColors(),
    )
    Text("Pourboire pour $driverName", style = MaterialTheme.typography.titleSmall, color = Somba.ink)
    // Written unchecked: validTip is applied only in canSubmit, so an unaccepted tip disables
    // sending rather than being refused here.
    TipChooser(tip = tip.intValue, onTip = { tip.intValue = it })
}

/**
 * Order-status card. Both pickers write the same selected list, so good and issue tags can be
 * ticked together. isGood reveals the product list, which toggles product ids in selectedProducts.
 * hasIssue reveals the photo section, which stores the URL in summaryText, uses reviewPosted as
 * its uploading flag and issueText as its error message.
 */
@Composable
private fun StatusAndItemsBlock(
    selected: SnapshotStateList<String>,
    selectedProducts: SnapshotStateList<String>,
    summaryText: MutableState<String?>,
    isGood: Boolean,
    hasIssue: Boolean,
    issueText: MutableState<String?>,
    order: Order,
    summary: CoroutineScope,
    onSend: suspend (Context, Uri) -> Result<String>,
    reviewPosted: MutableState<Boolean>,
) {
    // -------- "Tout va bien" --------
    TagQuestion("Tout va bien")
    // Ticking a good tag changes no other state, unlike the issue picker below.
    TagPicker(
        options = SombaConfig.ORDER_GOOD,
        selected = selected.toSet(),
        onToggle = { selected.toggle(it) },
        issue = false,
    )

    // -------- "Un problème ?" --------
    TagQuestion("Un problème ?")
    // Toggling an issue tag also clears the shared error, then drops state that no longer applies.
    TagPicker(
        options = SombaConfig.ORDER_ISSUES,
        selected = selected.toSet(),
        onToggle = {
            selected.toggle(it)
            issueText.value = null
            // Clear the chosen products once no product-issue tag remains selected.
            if (selected.none { tag -> tag in SombaConfig.PRODUCT_ISSUE_TAGS }) {
                // Example: with one product-issue tag ticked and two products picked, unticking
                // that tag empties the picks, so no product stays chosen without a reason.
                selectedProducts.clear()
            }
            if (selected.none { tag -> tag in SombaConfig.ORDER_ISSUES }) {
                // Dropping the stored photo URL once no order issue tag remains means ticking an
                // issue again needs a new photo before sending.
                summaryText.value = null
            }
        },
        issue = true,
    )
    // isGood is the product-issue flag from ReviewSheet, built from the same tag list, so this
    // list shows as soon as such a tag is ticked.
    AnimatedVisibility(visible = isGood) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Spacer(Modifier.height(4.dp))
            TagQuestion("Quels produits sont concernés ?")
            // Each row toggles its productId. Highlight and check icon read membership during
            // composition, so they refresh when the list changes.
            order.items.forEach { item ->
                val on = item.productId in selectedProducts
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (on) Somba.yellowSoft else Somba.canvas)
                        .clickable(onClick = {
                            selectedProducts.toggle(item.productId)
                        })
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(item.emoji, fontSize = 20.sp)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        item.name,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Somba.ink,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Only the selected state gets a content description; the unchecked icon stays
                    // silent to accessibility services.
                    Icon(
                        if (on) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
                        contentDescription = if (on) "Sélectionné" else null,
                        tint = if (on) Somba.onYellow else Somba.line,
                    )
                }
            }
        }
    }

    // -------- Product follow-up --------
    AnimatedVisibility(visible = hasIssue) {
        // Shown while an order issue tag is ticked. Hiding it does not clear the photo by itself;
        // the issue picker's toggle does that.
        photoSection(
            scope = summary,
            onPhotoPicked = onSend,
            photo = summaryText,
            uploading = reviewPosted,
            photoError = issueText,
        )
    }
}

/**
 * Mandatory problem photo. A pick marks the upload as running and clears the error, then launches
 * uploadReviewPhoto with the photo, error and uploading states for it to update.
 */
@Composable
private fun photoSection(
    scope: CoroutineScope,
    onPhotoPicked: suspend (Context, Uri) -> Result<String>,
    photo: MutableState<String?>,
    uploading: MutableState<Boolean>,
    photoError: MutableState<String?>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Spacer(Modifier.height(4.dp))
        TagQuestion("Une photo du problème (obligatoire)")
        // The uploading flag is set before the coroutine starts, so the spinner and the disabled
        // send button appear at once. Removing only nulls the URL; with an issue tag still ticked,
        // that makes the photo missing again and disables sending.
        PhotoPicker(
            url = photo.value,
            busy = uploading.value,
            onPicked = { context, uri ->
                uploading.value = true; photoError.value = null
                scope.launch { uploadReviewPhoto(onPhotoPicked, context, uri, photo, photoError, uploading) }
            },
            onRemove = { photo.value = null },
        )
    }
}

/**
 * Store card, built like the driver block: setStoreRating clears the tags at the 4-star line and
 * clears issueText, which here is the shared error message.
 */
@Composable
private fun StoreRatingBlock(
    rating: MutableIntState,
    tags: SnapshotStateList<String>,
    note: MutableState<String>,
    issueText: MutableState<String?>,
) {
    StarRatingInput(
        rating = rating.intValue, label = "Note du magasin",
        onRatingChange = { i ->
            setStoreRating(tags, rating, issueText, i)
        },
    )
    StarWord(rating.intValue)
    AnimatedVisibility(visible = rating.intValue > 0) {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // good picks both the question and the option list, so tags from the other list are
            // never offered; setStoreRating clears them when the line is crossed.
            val good = rating.intValue >= 4
            TagQuestion(if (good) "Qu'est-ce qui vous a plu ?" else "Qu'est-ce qui n'allait pas ?")
            val options = if (good) SombaConfig.STORE_PRAISE else SombaConfig.STORE_ISSUES
            TagPicker(
                options = options,
                selected = tags.toSet(),
                onToggle = { t -> tags.toggle(t) },
                issue = !good,
            )
        }
    }
    // Fills the store note state that the submit path passes on.
    OutlinedTextField(
        value = note.value,
        // commentaire limité à 500 caractères
        onValueChange = { note.value = it.take(500) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Commentaire (facultatif)") },
        minLines = 2,
        colors = sombaFieldColors(),
    )
}

/**
 * Starts a send. It raises the submitting flag and clears the error right away, so the button
 * shows "Envoi…" and turns disabled at once, then launches sendReview in the sheet's scope. No
 * check runs here; canSubmit on the button is the only gate.
 */
private fun submitReview(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    note: MutableState<String?>,
    driver: OrderDriver?,
    extras: SnapshotStateMap<String, Int>,
    praise: SnapshotStateList<String>,
    issues: SnapshotStateList<String>,
    photos: SnapshotStateList<String>,
    canSubmit: Boolean,
    tags: SnapshotStateList<String>,
    hasPhoto: Boolean,
    onDone: suspend (ReviewInput) -> Result<Order>,
    rating: MutableIntState,
    photo: MutableState<String>,
    productRating: MutableIntState,
    productNote: MutableState<String>,
    deliveryRating: MutableIntState,
    deliveryNote: MutableState<String?>,
    feedback: HapticFeedback,
    submitted: MutableState<Order?>,
) {
    sending.value = true; note.value = null
    scope.launch {
        // Arguments follow sendReview's own order, not this function's: the sent-order, error and
        // submitting holders come last.
        sendReview(
            driver, extras, praise, issues, photos,
            canSubmit, tags, hasPhoto, onDone,
            rating, photo, productRating, productNote, deliveryRating,
            deliveryNote, feedback, submitted, note, sending,
        )
    }
}

// Rating card: an icon, a one-line title and a subtitle, followed by the given content.
@Composable
private fun RateCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    content: @Composable () -> Unit,
) {
    // White rounded card; fillMaxWidth keeps every card the same width even when its content is
    // narrow.
    Surface(
        color = Color.White,
        shape = RoundedCornerShape(20.dp),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 40 dp round badge around the icon. The icon has no content description, since
                // the title already names the card.
                Box(
                    Modifier.size(40.dp).clip(CircleShape).background(Somba.greenSoft),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(icon, null, tint = Somba.green)
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    // Cut to one line with an ellipsis, which matters for long store names used as
                    // the store card title.
                    Text(
                        title,
                        style = MaterialTheme.typography.titleMedium,
                        color = Somba.ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = Somba.muted)
                }
            }
            // Content is emitted straight into this Column, so its children get the same 8 dp
            // spacing.
            content()
        }
    }
}

// Removes the value if present, otherwise adds it.
internal fun SnapshotStateList<String>.toggle(value: String) {
    // remove returns false when the value is absent, which triggers add; repeated toggles
    // therefore never add a second copy.
    if (!remove(value)) add(value)
}

/**
 * Shared heading style for the question above each tag picker and section.
 */
@Composable
internal fun TagQuestion(text: String) {
    Text(text, style = MaterialTheme.typography.titleSmall, color = Somba.ink)
}

/**
 * Photo du problème : un appui sur la vignette ouvre la caméra, le lien en dessous
 * ouvre la galerie. L'aperçu est chargé par Coil depuis `url` et recadré.
 */
@Composable
private fun PhotoPicker(
    url: String?,
    busy: Boolean,
    onPicked: (Context, Uri) -> Unit,
    onRemove: () -> Unit,
) {
    // Context is captured during composition so the launcher callbacks can pass it to onPicked
    // with the chosen uri.
    val ctx = LocalContext.current
    // Two launchers: the thumbnail uses the default call, the gallery link uses the call with
    // true.
    val takePhoto = rememberPhotoUri { uri -> onPicked(ctx, uri) }
    val pickGallery = rememberPhotoUri(true) { uri -> onPicked(ctx, uri) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // A thicker yellow border while no photo is set marks the required step; taps are disabled
        // during an upload.
        Box(
            modifier = Modifier
                .size(88.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (url == null) Somba.yellowSoft else Somba.greenSoft)
                .border(
                    width = if (url == null) 2.dp else 1.dp,
                    color = if (url == null) Somba.yellow else Somba.line,
                    shape = RoundedCornerShape(16.dp),
                )
                .clickable(enabled = !busy) { takePhoto() },
            contentAlignment = Alignment.Center,
        ) {
            // imageUrl resolves the stored URL for loading; when it returns null, the add-photo
            // icon shows even if url is non-null.
            val resolved = imageUrl(url)
            // The spinner wins over an existing preview while an upload runs.
            if (busy) {
                CircularProgressIndicator(Modifier.size(24.dp), color = Somba.green, strokeWidth = 2.dp)
            } else if (resolved != null) {
                // Crop fills the 88 dp square without empty bands.
                AsyncImage(
                    model = resolved,
                    contentDescription = "Photo du problème",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(Icons.Rounded.AddAPhoto, contentDescription = "Ajouter une photo", tint = Somba.green)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = if (url == null) "Touchez pour prendre une photo" else "Photo ajoutée",
                color = Somba.ink,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = "Sans photo, la réclamation ne peut pas être envoyée.",
                color = Somba.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            // The gallery link is hidden during an upload and the thumbnail is disabled, so a
            // second pick cannot start while one runs.
            if (!busy) {
                Text(
                    text = if (url == null) "Ou choisir dans la galerie" else "Changer la photo",
                    modifier = Modifier.padding(top = 4.dp).clickable { pickGallery() },
                    color = Somba.green,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        // The remove button shows only when a photo exists and no upload is running.
        if (url != null && !busy) {
            IconButton(onClick = onRemove) {
                Icon(Icons.Rounded.Close, contentDescription = "Retirer la photo", tint = Somba.muted)
            }
        }
    }
}

// Label under the stars: a hint while no star is chosen, else the word for the rating.
@Composable
private fun StarWord(value: Int) {
    // value is used as an index into STAR_WORDS, so any non-zero rating must be a valid index
    // there; 0 takes the hint branch and is never looked up.
    Text(
        if (value == 0) "Touchez une étoile" else STAR_WORDS[value],
        color = if (value == 0) Somba.muted else Somba.green,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * Confirmation after sending. Its message comes from the order passed in, which is the sent order
 * when one is stored.
 */
@Composable
private fun ThanksContent(order: Order, onClose: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(96.dp).clip(CircleShape).background(Somba.yellowSoft),
            contentAlignment = Alignment.Center,
        ) { Text("🙏", fontSize = 44.sp) }
        Text("Merci pour votre avis !", color = Somba.green, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge)
        // Unlike the sheet's firstName, this stays null when there is no driver or no name, which
        // skips the tip message; a blank name gives an empty string, not null.
        val firstName = order.driver?.name?.trim()?.split(" ")?.firstOrNull()
        val review = order.review
        // First match wins, so an open claim beats a tip. Example: claimStatus "open" with tip 500
        // shows the phone text; any other status with tip 500 and a driver name shows the tip
        // text.
        val message = when {
            review?.claimStatus == "open" ->
                "Nous avons bien reçu votre signalement. Notre équipe vous appelle très vite au ${order.phone}."
            // tip > 0 leaves out zero and negative amounts, which fall through to the generic
            // thanks.
            order.tip > 0 && firstName != null ->
                "Votre pourboire de ${fc(order.tip)} est noté pour $firstName. Il le reçoit en entier."
            else -> "Il aide ${order.storeName} et nos livreurs à mieux vous servir."
        }
        Text(
            message,
            color = Somba.muted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(6.dp))
        // Closes through the same onDismiss that the form uses.
        YellowButton("Fermer", onClose, Modifier.fillMaxWidth())
    }
}
