/*
 * Bottom-sheet form for reporting problems with an order: the user picks issues, quantities per
 * ordered product, photos and an optional comment. The holders built at the top of ClaimSheet
 * carry the state. Camera and gallery results go to an upload action built from the photos,
 * uploading and error holders. The send button launches a submit action that gets every holder.
 * Once done turns true, the form is replaced by a confirmation showing the order's phone number.
 * The top-level upload function runs an upload against holders passed in as parameters.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddAPhoto
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ClaimInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.imageUrl
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.FormError
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.QuantityStepper
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.TagPicker
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.YellowButton
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.rememberPhotoUri
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.sombaFieldColors
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Réclamation sur une commande livrée : les problèmes, les produits concernés
 * avec leur quantité, des photos et un commentaire.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClaimSheet(
    order: Order,
    onSubmit: suspend (ClaimInput) -> Result<Order>,
    onUploadPhoto: suspend (Context, Uri) -> Result<String>,
    onDismiss: () -> Unit,
) {
    // Coroutines launched here belong to the sheet's composition and are cancelled when it leaves.
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    val context = LocalContext.current
    // Holders keyed on order.id start empty again when the sheet is shown for another order;
    // uploading, sending and error below are not keyed and carry over.
    val issues = remember(order.id) { mutableStateListOf<String>() }
    val picked = remember(order.id) { mutableStateMapOf<String, Int>() }
    val photos = remember(order.id) { mutableStateListOf<String>() }
    val comment = remember(order.id) { mutableStateOf("") }
    val uploading = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val done = remember(order.id) { mutableStateOf(false) }
    // Products are asked for unless every chosen issue concerns the driver only.
    val needsProducts = issues.any { it !in SombaConfig.CLAIM_DRIVER_ONLY }
    // Rebuilt on every recomposition from the current holders; the photo launchers below call it
    // with the picked Uri.
    val upload = ClaimUploadAction(photos, scope, uploading, error, onUploadPhoto)
    val takePhoto = rememberPhotoUri { uri -> upload(context, uri) }
    // The gallery launcher differs from the camera one only by the true argument.
    val pickGallery = rememberPhotoUri(true) { uri -> upload(context, uri) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Somba.canvas,
    ) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).imePadding().navigationBarsPadding()
                .padding(horizontal = 20.dp).padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The confirmation replaces the whole form; return@Column stops the rest of the column
            // from being emitted.
            if (done.value) {
                Text("Réclamation envoyée", color = Somba.green, style = MaterialTheme.typography.headlineSmall)
                Text(
                    "Notre équipe l'examine et vous rappelle au ${order.phone}.",
                    color = Somba.muted, style = MaterialTheme.typography.bodyMedium,
                )
                YellowButton("Fermer", onDismiss, Modifier.fillMaxWidth())
                return@Column
            }
            Text("Signaler un problème", color = Somba.green, style = MaterialTheme.typography.headlineSmall)
            Text(
                "Commande ${order.displayNumber} · ${order.storeName}",
                color = Somba.muted, style = MaterialTheme.typography.bodyMedium,
            )
            TagQuestion("Qu'est-ce qui n'allait pas ?")
            // Toggling any issue also clears a pending error message.
            TagPicker(SombaConfig.CLAIM_ISSUES, issues.toSet(), { issues.toggle(it); error.value = null }, true)
            // Hiding this section does not clear picked; the submit action receives needsProducts
            // alongside it.
            AnimatedVisibility(visible = needsProducts && order.items.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    TagQuestion("Quels produits, et combien ?")
                    order.items.forEach { item ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(item.emoji, fontSize = 20.sp)
                            Spacer(Modifier.width(8.dp))
                            Text(
                                item.name, Modifier.weight(1f), color = Somba.ink, maxLines = 2,
                                overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium,
                            )
                            // At most the quantity delivered; 0 drops the product from the claim.
                            QuantityStepper(picked[item.productId] ?: 0, item.name, { n ->
                                if (n <= 0) picked.remove(item.productId)
                                else picked[item.productId] = n.coerceAtMost(item.quantity)
                            })
                        }
                    }
                }
            }
            TagQuestion("Photos")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each uploaded entry is shown through imageUrl, numbered from 1 in its content
                // description.
                photos.forEachIndexed { i, url ->
                    AsyncImage(
                        model = imageUrl(url),
                        contentDescription = "Photo ${i + 1}",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)).background(Somba.greenSoft),
                    )
                }
                // The spinner sits after the thumbnails while an upload is running.
                if (uploading.value) CircularProgressIndicator(Modifier.size(24.dp), color = Somba.green, strokeWidth = 2.dp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both photo buttons are disabled while uploading, so they cannot start a second
                // upload until the first ends.
                OutlinedButton(onClick = takePhoto, enabled = !uploading.value) {
                    Icon(Icons.Rounded.AddAPhoto, null, Modifier.size(18.dp), tint = Somba.greenDark)
                    Spacer(Modifier.width(6.dp))
                    Text("Photo", color = Somba.greenDark)
                }
                OutlinedButton(onClick = pickGallery, enabled = !uploading.value) {
                    Icon(Icons.Rounded.PhotoLibrary, null, Modifier.size(18.dp), tint = Somba.greenDark)
                    Spacer(Modifier.width(6.dp))
                    Text("Galerie", color = Somba.greenDark)
                }
            }
            OutlinedTextField(
                value = comment.value,
                onValueChange = { comment.value = it.take(500) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Commentaire (facultatif)") },
                placeholder = claimPlaceholder,
                minLines = 2,
                colors = sombaFieldColors(),
            )
            // Errors from uploads and from submitting share this one slot.
            error.value?.let { FormError(it) }
            YellowButton(
                if (sending.value) "Envoi…" else "Envoyer la réclamation",
                {
                    // sending and error change before the coroutine starts, so the button label
                    // and disabled state update on the next recomposition without waiting for the
                    // submit.
                    sending.value = true; error.value = null
                    scope.launch {
                        // The submit action receives the done, error and sending holders along
                        // with the form state.
                        ClaimSubmitAction(issues, needsProducts, picked, photos, onSubmit, comment, haptics, done, error, sending)()
                    }
                },
                Modifier.fillMaxWidth(),
                issues.isNotEmpty() && !sending.value && !uploading.value,
                if (sending.value) claimProgressIndicator else null,
            )
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterHorizontally), content = claimCancelLabel)
        }
    }
}

/** Envoie une photo de la réclamation et l'ajoute à [photos] ; l'échec s'affiche dans [error]. */
internal fun upload(
    photos: SnapshotStateList<String>,
    scope: CoroutineScope,
    uploading: MutableState<Boolean>,
    error: MutableState<String?>,
    onUploadPhoto: suspend (Context, Uri) -> Result<String>,
    context: Context,
    uri: Uri,
) {
    // uploading and error are set synchronously, before the coroutine runs, so the UI reflects the
    // upload at once.
    uploading.value = true
    error.value = null
    scope.launch {
        // On success the returned string is appended to photos; on failure the exception's message
        // becomes the shown error.
        onUploadPhoto(context, uri).onSuccess { photos.add(it) }.onFailure { error.value = it.message }
        // Runs after either outcome, re-enabling the photo buttons.
        uploading.value = false
    }
}
