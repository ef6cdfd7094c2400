package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.OrderDriver
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.StarRatingInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.TagPicker
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.sombaFieldColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun photoSection(
    scope: CoroutineScope,
    onPhotoPicked: (Context, Uri, String) -> Unit,
    photo: MutableState<String?>,
    uploading: MutableState<Boolean>,
    photoError: MutableState<String?>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Spacer(Modifier.height(4.dp))
        TagQuestion("Une photo du problème (obligatoire)")
        PhotoPicker(
            photo = photo.value,
            uploading = uploading.value,
            onPicked = { context, uri ->
                uploading.value = true; photoError.value = null
                scope.launch { uploadPhoto(onPhotoPicked, context, uri, photoError, uploading, photo) }
            },
            onClear = { photo.value = null },
        )
    }
}

@Composable
private fun ColumnScope.ratingSection(
    tags: SnapshotStateList<String>,
    rating: MutableIntState,
    note: MutableState<String>,
    issueText: MutableState<String>,
) {
    // Every change goes through setStoreRating, which also receives tags and issueText, so one tap
    // can update those too.
    StarRatingInput(
        rating = rating.intValue, label = "Note du magasin",
        onRatingChange = { i ->
            setStoreRating(tags, rating, issueText, i)
        },
    )
    StarWord(rating.intValue)
    // With a rating of 0 (nothing chosen yet), the tag question stays hidden.
    AnimatedVisibility(visible = rating.intValue > 0) {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Ratings of 4 or 5 count as positive and show the praise list. Ratings of 1 to 3 show
            // the issues list, marked negative.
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
    // take(500) cuts input instead of rejecting it. Pasting 520 characters keeps the first 500.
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
 * canSubmit and hasPhoto are plain values, fixed at the moment of the call; later state changes do
 * not reach the launched send.
 */
private fun submitReview(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    note: MutableState<String?>,
    driver: OrderDriver,
    extras: SnapshotStateMap<String, Any>,
    praise: SnapshotStateList<String>,
    issues: SnapshotStateList<String>,
    photos: SnapshotStateList<String>,
    canSubmit: Boolean,
    tags: SnapshotStateList<String>,
    hasPhoto: Boolean,
    onDone: suspend (Map<String, Any>) -> Unit,
    rating: MutableIntState,
    photo: MutableState<String?>,
    productRating: MutableIntState,
    productNote: MutableState<String>,
    deliveryRating: MutableIntState,
    deliveryNote: MutableState<String>,
    feedback: HapticFeedback,
    submitted: MutableState<String>,
) {
    // Both states are set before the coroutine starts, so the sending state shows from the next
    // frame, before any suspension. The same two states are handed to sendReview.
    sending.value = true; note.value = null
    scope.launch {
        sendReview(
            driver, extras, praise, issues, photos,
            canSubmit, tags, hasPhoto, onDone,
            rating, photo, productRating, productNote, deliveryRating,
            deliveryNote, feedback, submitted, note, sending,
        )
    }
}
