/*
 * Composables for the prescription flow: a scrolling thumbnail strip with a fullscreen viewer, a
 * read-only rendering of a pharmacy's priced quote, and a bottom sheet where a signed-in user
 * gives consent, adds up to three photos and attaches them with a comment to the cart for one
 * store. The sheet starts from the cart's existing prescription only when the cart belongs to the
 * same store. Each picked image goes through onUri, which counts it as pending and launches
 * uploadPrescriptionPhoto with the photo, error and pending state holders themselves rather than
 * their current values. Sending stays disabled until consent is given, at least one photo exists
 * and no upload is pending. Sending then hands the photos to vm.attachPrescription and closes the
 * sheet.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.CartRx
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Quote
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.RxPhoto
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.imageUrl
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/** Mini thumbnail row with fullscreen preview on tap. [onDelete] adds a removal hook. */
@Composable
fun RxPhotoThumbs(
    photos: List<RxPhoto>,
    caption: String,
    size: Int = 84,
    onDelete: ((RxPhoto) -> Unit)? = null,
) {
    // The photo open in the fullscreen viewer, or null when no viewer is shown. A thumbnail tap
    // sets it, and the viewer's dismiss callback clears it.
    var viewing by remember { mutableStateOf<RxPhoto?>(null) }
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The index only builds the accessibility label. For example, caption "Ordonnance" and the
        // second photo give "Ordonnance 2".
        photos.forEachIndexed { i, photo ->
            Box(Modifier.size(size.dp)) {
                // The image and its Box share the same size in dp, so the delete badge lands
                // exactly on the image's top-right corner.
                AsyncImage(
                    model = photo.url.imageUrl(),
                    contentDescription = "$caption ${i + 1}",
                    modifier = Modifier
                        .size(size.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Somba.greenSoft)
                        .border(1.dp, Somba.line, RoundedCornerShape(14.dp))
                        .clickable { viewing = photo },
                    contentScale = ContentScale.Crop,
                )
                // The badge exists only when the caller passes onDelete; without it the strip is
                // view-only. The badge is declared after the image, so it sits above it in the
                // Box.
                if (onDelete != null) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.dp)
                            .size(26.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.6f))
                            .clickable { onDelete(photo) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The tap that deletes is on the badge Box, so the icon itself needs no
                        // handler.
                        Icon(Icons.Rounded.Close, contentDescription = "Retirer la photo", tint = Color.White, modifier = Modifier.size(16.dp))
                    }
                }
            }
        }
    }
    // If imageUrl() yields null, the viewer falls back to the raw url string.
    viewing?.let { PhotoViewerDialog(it.url.imageUrl() ?: it.url, caption) { viewing = null } }
}

/** The priced quote sent back by a pharmacy. */
@Composable
fun QuoteCard(quote: Quote, modifier: Modifier = Modifier) {
    // Each quote line gets one row. The name takes the remaining width through weight(1f), which
    // keeps the amount pinned to the right edge.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (line in quote.lines) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "💊 ${line.quantity} × ${line.name}",
                    color = Somba.ink, style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                Text(fc(line.total), color = Somba.ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // Unavailable items are joined with commas, so ["A", "B"] shows "Indisponible : A, B".
        // Nothing is shown when the list is empty.
        if (quote.unavailable.isNotEmpty()) Text(
            "Indisponible : ${quote.unavailable.joinToString(", ")}",
            color = Somba.muted, style = MaterialTheme.typography.bodySmall,
        )
        // isNotBlank hides a note that contains only whitespace.
        if (quote.note.isNotBlank()) Text("Note de la pharmacie : ${quote.note}", color = Somba.muted, style = MaterialTheme.typography.bodySmall)
        HorizontalDivider(color = Somba.line)
        // The subtotal row sits below the divider, with the same label-left, amount-right layout
        // as the line rows.
        Row(Modifier.fillMaxWidth()) {
            Text("Médicaments du devis", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            Text(fc(quote.subtotal), color = Somba.greenDark, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** Upload prescription photo(s) for a pharmacy. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrescriptionSheet(store: Store, vm: AppViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A prescription held by another store's cart is ignored. In that case the sheet opens with no
    // photos, an empty comment and consent unchecked.
    val existing = vm.cart.rx?.takeIf { vm.cart.storeId == store.id }
    // remember has no keys, so these values are read from the cart only on first composition.
    // Later cart changes do not reset the sheet while it is open.
    val photosState = remember { mutableStateOf(existing?.photos.orEmpty()) }
    var photos by photosState
    var comment by remember { mutableStateOf(existing?.comment.orEmpty()) }
    // Counts uploads still in flight. They count toward the three-photo limit, so rapid repeated
    // picks cannot exceed three.
    val pendingState = remember { mutableIntStateOf(0) }
    var pending by pendingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Consent starts checked only when resuming this store's existing prescription.
    var consent by remember { mutableStateOf(existing != null) }
    // For example, 2 uploaded photos plus 1 pending gives 3, so full is true and the capture
    // buttons disappear.
    val full = photos.size + pending >= 3

    // This lambda is rebuilt only when scope, vm or context change. It still sees current photos
    // and pending values, because those read through the remembered state holders at call time.
    val onUri: (Uri) -> Unit = remember(scope, vm, context) {
        { uri: Uri ->
            if (photos.size + pending < 3) {
                // pending is raised before the coroutine starts. This makes the limit check and
                // the spinner placeholder take effect at once, and it clears any earlier error.
                pending += 1; error = null
                scope.launch { uploadPrescriptionPhoto(vm, context, uri, photosState, errorState, pendingState) }
            }
        }
    }
    // Camera and gallery both route through onUri, so the same limit check covers both sources.
    val launchCamera = rememberPhotoUri { onUri(it) }
    val launchGallery = rememberPhotoUri(true) { onUri(it) }

    // Passing true skips the partially expanded state, so the sheet opens fully expanded.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(true), containerColor = Somba.canvas) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 20.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Envoyer mon ordonnance", color = Somba.ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text(
                "Photographiez votre ordonnance (jusqu'à 3 pages). ${store.name} vérifie et vous envoie un devis avant de préparer.",
                color = Somba.muted, style = MaterialTheme.typography.bodyMedium,
            )

            Surface(shape = RoundedCornerShape(14.dp), color = Somba.greenSoft) {
                Text(
                    "🔒  Votre ordonnance n'est vue par la pharmacie que si vous le décidez, au cas par cas. Elle est effacée 12 mois après la livraison — jamais revendue. Données hébergées au Maroc, conformément à la loi 09-08.",
                    color = Somba.ink, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(12.dp),
                )
            }

            // Signed-out users see only this notice and a dismiss button. return@Column stops the
            // consent row, capture buttons and send button from being emitted.
            if (!vm.isSignedIn) {
                Text("Connectez-vous d'abord (onglet Compte) pour envoyer une ordonnance.", color = Somba.ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
                OutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth().height(50.dp)) { Text("J'ai compris", fontWeight = FontWeight.SemiBold) }
                return@Column
            }

            // Explicit consent is required before photos can be taken or sent.
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (consent) Somba.greenSoft else Color.White)
                    .border(1.5.dp, if (consent) Somba.green else Somba.yellow, RoundedCornerShape(14.dp))
                    .clickable { consent = !consent }
                    .padding(top = 2.dp, end = 12.dp, bottom = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both the checkbox and the whole row toggle consent. The row's border switches
                // from yellow to green once consent is checked.
                Checkbox(checked = consent, onCheckedChange = { consent = it }, colors = CheckboxDefaults.colors(checkedColor = Somba.green, uncheckedColor = Somba.muted))
                Text(
                    "J'accepte que ${store.name} voie mon ordonnance pour préparer ma commande. Les photos sont effacées 12 mois après la livraison.",
                    color = Somba.ink, style = MaterialTheme.typography.bodySmall,
                )
            }

            // The strip appears as soon as one upload is pending. For example, 0 photos and 1
            // pending show a single spinner.
            if (photos.isNotEmpty() || pending > 0) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Deleting edits only the local list, and `photos - p` removes the first equal
                    // element. The cart is unchanged until the send button is pressed.
                    RxPhotoThumbs(photos = photos, caption = "Ordonnance", onDelete = { p -> photos = photos - p })
                    // One 84 dp spinner appears per in-flight upload, matching the default
                    // thumbnail size.
                    repeat(pending) {
                        Box(Modifier.size(84.dp).clip(RoundedCornerShape(14.dp)).background(Somba.greenSoft), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(26.dp), color = Somba.green, strokeWidth = 3.dp)
                        }
                    }
                }
            }

            // The capture buttons are hidden once full, and disabled while consent is unchecked.
            if (!full) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Button(
                        onClick = launchCamera, modifier = Modifier.weight(1f).height(50.dp),
                        enabled = consent,
                        colors = ButtonDefaults.buttonColors(containerColor = Somba.green),
                    ) {
                        Icon(Icons.Rounded.PhotoCamera, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(6.dp))
                        // After the first photo, the label asks for another page.
                        Text(if (photos.isEmpty()) "Prendre en photo" else "Autre page")
                    }
                    OutlinedButton(onClick = launchGallery, modifier = Modifier.weight(1f).height(50.dp), enabled = consent) {
                        Icon(Icons.Rounded.PhotoLibrary, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(6.dp))
                        Text("Galerie", maxLines = 1)
                    }
                }
            }
            // Any upload error set through errorState is shown here, and onUri clears it on the
            // next pick.
            error?.let { Text(it, color = Somba.red, style = MaterialTheme.typography.bodySmall) }

            // take(300) caps the comment at 300 characters, so longer pasted text is truncated.
            OutlinedTextField(
                value = comment, onValueChange = { comment = it.take(300) }, modifier = Modifier.fillMaxWidth(),
                label = { Text("Commentaire (facultatif)") }, placeholder = { Text("Ex. tablettes, besoin à midi…") },
                minLines = 2,
                shape = RoundedCornerShape(14.dp),
            )

            // All three conditions must hold. A pending upload blocks sending, so an in-flight
            // photo is not left out of the attached list.
            val canSend = consent && photos.isNotEmpty() && pending == 0
            // The comment is trimmed before attaching. The prescription is handed to the view
            // model first, and only then is the sheet dismissed.
            Button(
                onClick = {
                    vm.attachPrescription(store, CartRx(photos, comment.trim()))
                    onDismiss()
                },
                enabled = canSend,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Somba.yellow, contentColor = Somba.onYellow),
            ) { Text("Envoyer l'ordonnance", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) }
            Text(
                "Pas de minimum de commande avec une ordonnance. Vous paierez à la livraison, après avoir accepté le devis.",
                color = Somba.muted, style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
