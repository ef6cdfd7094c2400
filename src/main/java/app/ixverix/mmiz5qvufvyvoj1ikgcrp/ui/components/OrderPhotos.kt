/*
 * Lets a driver take or pick order photos and shows them back. newPhotoUri makes a Uri for a cache
 * file. rememberPhotoUri sends a tap to the camera, after a permission check, or to the photo
 * picker, and hands back the resulting Uri. rememberPhotoCapture then reads that Uri into a resized
 * JPEG on the IO dispatcher. PhotoThumbs draws a scrolling row of thumbnails that opens PhotoViewerDialog
 * on tap and can show a delete cross, which stays locked while the photo id is in busyIds.
 * ProofPhotoCard, BagPhotoStep, DriverPhotosSection and OptionalDeliveryPhoto build their steps on
 * PhotoThumbs and leave capture, upload and deletion to the callbacks their callers pass in.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.OrderPhoto
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.imageUrl
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin.shortDate
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch
import java.io.File

/** Nouvelle Uri de photo stockée dans le cache (FileProvider), pour l'appareil photo. */
private fun newPhotoUri(context: android.content.Context): Uri {
    // apply returns the File itself, so dir is the folder whether mkdirs created it or it already
    // existed; the Boolean result of mkdirs is ignored.
    val dir = File(context.cacheDir, "photos").apply { mkdirs() }
    // Nettoie les vieilles photos (> 24 h) pour garder le cache léger.
    dir.listFiles()
        ?.filter { System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000 }
        ?.forEach { it.delete() }
    // Only the name is chosen here and no file is created; the camera app writes to it through the
    // Uri. The millisecond timestamp keeps names apart unless two are made in the same
    // millisecond.
    val file = File(dir, "photo-${System.currentTimeMillis()}.jpg")
    // The authority is the package name plus ".photos". FileProvider throws
    // IllegalArgumentException when no declared provider matches it or when the file lies outside
    // that provider's configured paths.
    return FileProvider.getUriForFile(context, "${context.packageName}.photos", file)
}

/**
 * Ouvre l'appareil photo (ou la galerie) et renvoie les octets de la photo
 * à [onJpeg] ; [onError] reçoit le message en cas d'échec.
 */
@Composable
fun rememberPhotoCapture(
    onJpeg: (ByteArray) -> Unit,
    onError: (String) -> Unit
): () -> Unit {
    // The context is read during composition and used later inside the coroutine, once the Uri
    // comes back.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Reuses rememberPhotoUri with fromGallery left at false, so the camera is tried first. The
    // returned lambda is what the caller invokes to start a capture.
    return rememberPhotoUri { uri ->
        // Only the read runs on Dispatchers.IO. The result comes back to the composition's scope,
        // so onJpeg and onError run there and not on the IO thread.
        scope.launch { loadPhotoJpeg(context, uri, onJpeg, onError) }
    }
}

/**
 * Capture / choix de photo qui renvoie l'[Uri] locale au lieu des octets.
 * [fromGallery] force la galerie, sans caméra.
 */
@Composable
fun rememberPhotoUri(fromGallery: Boolean = false, onUri: (Uri) -> Unit): () -> Unit {
    // The context builds the cache Uris, checks camera hardware and permission, and shows the
    // refusal Toast.
    val context = LocalContext.current

    // Uri de la photo en cours de capture ; [rememberSaveable] pour survivre à la
    // recréation de l'activité pendant le passage à l'appli Appareil photo.
    var pendingUri by rememberSaveable { mutableStateOf<String?>(null) }

    // ── Galerie ── //

    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) onUri(uri)
    }

    // ── Caméra ── //

    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) {
        // The TakePicture result is only a success flag, so the Uri is read back from pendingUri.
        // If the activity was recreated while the camera app was open, rememberSaveable has
        // restored it as a String.
        val uri = pendingUri?.let(Uri::parse)
        // The value is cleared before onUri runs, so a later capture never reuses this Uri. A
        // cancelled shot (false) is dropped without a message, and any file it left is removed by
        // the 24-hour cleanup in newPhotoUri.
        pendingUri = null
        if (it && uri != null) onUri(uri)
    }

    // ImageOnly limits the system picker to images. A dismissed picker gives a null Uri, which the
    // gallery callback ignores.
    val pickFromGallery: () -> Unit = {
        galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    /** Ouvre l'appli Appareil photo du système sur une Uri de cache. */
    val takePhoto: () -> Unit = {
        val uri = newPhotoUri(context)
        pendingUri = uri.toString()
        try {
            // pendingUri is set before launch so that the result callback can find it. Both catch
            // branches reset it, so a failed launch leaves no stale Uri behind.
            cameraLauncher.launch(uri)
        } catch (e: ActivityNotFoundException) {
            // Pas d'appli Appareil photo disponible → la galerie.
            pendingUri = null
            pickFromGallery()
        } catch (e: SecurityException) {
            // Accès refusé → la galerie.
            pendingUri = null
            pickFromGallery()
        }
    }

    /** Permission caméra : la demander ; si elle est refusée → message → galerie. */
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // After a grant the photo is taken straight away, so the user doesn't have to tap a
            // second time.
            takePhoto()
        } else {
            Toast.makeText(
                context,
                "Caméra refusée : choisissez une photo dans la galerie " +
                    "(ou autorisez la caméra dans les réglages du téléphone).",
                Toast.LENGTH_LONG
            ).show()
            // The Toast explains the fallback, then the picker opens, so a refusal still ends in a
            // chance to choose a photo.
            pickFromGallery()
        }
    }

    // The route is chosen again on every call, so a permission granted or revoked in settings is
    // noticed on the next tap. For example, with a camera and no permission yet, the first tap
    // goes through permissionLauncher and, once the permission is granted, later taps go straight
    // to takePhoto.
    return {
        // FEATURE_CAMERA_ANY covers front, back and external cameras. Without any of them, the
        // camera permission is never requested.
        if (fromGallery || !context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            // Galerie explicite, ou pas de caméra dans l'appareil → la galerie.
            pickFromGallery()
        } else if (
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            takePhoto()
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
}

/** Visionneuse plein écran d'une photo (AsyncImage Coil, fond sombre). */
@Composable
fun PhotoViewerDialog(url: String, caption: String, onDismiss: () -> Unit) {
    // usePlatformDefaultWidth = false lets the content cover the whole screen instead of the
    // platform's narrower dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The image has no click handler of its own, so a tap anywhere, on the photo or on the
        // dark backdrop, closes the viewer; the back gesture closes it too, through
        // onDismissRequest.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.92f))
                .clickable(onClick = onDismiss)
        ) {
            // Fit shows the whole photo without cropping, and the 64 dp vertical padding keeps it
            // clear of the close button and the caption.
            AsyncImage(
                model = url,
                contentDescription = caption,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(vertical = 64.dp)
            )
            // The caption and close button are declared after the image, so the Box draws them on
            // top of it.
            Text(
                caption,
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(24.dp)
            )
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.TopEnd).padding(12.dp),
                content = orderPhotosCloseIconLambda
            )
        }
    }
}

/**
 * Rangée de miniatures carrées cliquables de [size] dp. Un tap ouvre
 * la visionneuse. Avec [onDelete], chaque miniature porte une croix pour
 * supprimer la photo. [busyIds] verrouille la photo dont la suppression
 * est en cours.
 */
@Composable
fun PhotoThumbs(
    photos: List<OrderPhoto>,
    caption: String,
    size: Int = 96,
    onDelete: ((OrderPhoto) -> Unit)? = null,
    busyIds: Set<Long> = emptySet()
) {
    // Holds the photo whose viewer is open, and null means no dialog. Because it uses remember
    // rather than rememberSaveable, an open viewer closes when the activity is recreated.
    var viewing by remember { mutableStateOf<OrderPhoto?>(null) }
    // horizontalScroll lets any number of thumbnails share one line, and the row scrolls once it
    // is wider than its parent.
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier.horizontalScroll(rememberScrollState())
    ) {
        for (photo in photos) {
            // Each thumbnail is a fixed square of size dp: 96 by default, 84 in
            // DriverPhotosSection, 56 in BagPhotoStep and 64 in OptionalDeliveryPhoto.
            Box(modifier = Modifier.size(size.dp)) {
                // clip comes before background and clickable, so the greenSoft placeholder and the
                // tap area both follow the 16 dp rounded corners. Crop fills the square.
                AsyncImage(
                    model = imageUrl(photo.url),
                    contentDescription = caption,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Somba.greenSoft)
                        .clickable { viewing = photo }
                )
                // With no onDelete, no cross is drawn. DriverPhotosSection and
                // OptionalDeliveryPhoto use it this way to show photos that can only be viewed.
                if (onDelete != null) {
                    // Croix sur fond sombre, en haut à droite (zone tactile 28 dp).
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.dp)
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.6f))
                            .clickable(enabled = photo.id !in busyIds) { onDelete(photo) },
                        contentAlignment = Alignment.Center
                    ) {
                        // While the id is in busyIds, the cross becomes a spinner and its click is
                        // disabled. A second delete for the same photo can't start until the
                        // caller removes that id.
                        if (photo.id in busyIds) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(14.dp),
                                strokeWidth = 2.dp,
                                color = Color.White
                            )
                        } else {
                            Icon(
                                Icons.Rounded.Close,
                                contentDescription = "Supprimer la photo",
                                tint = Color.White,
                                modifier = Modifier.size(16.dp)
                            )
                        }
                    }
                }
            }
        }
    }
    // The viewer appears only when imageUrl yields a URL; otherwise the tap sets viewing and
    // nothing is shown. The date is appended only when at > 0, so a photo with at = 0 keeps the
    // plain caption. Dismissing sets viewing back to null.
    viewing?.let { photo ->
        imageUrl(photo.url)?.let { url ->
            PhotoViewerDialog(
                url = url,
                caption = if (photo.at > 0) "$caption · ${shortDate(photo.at)}" else caption
            ) { viewing = null }
        }
    }
}

/**
 * Étape de capture de preuve — bordure jaune tant que la photo manque.
 * [photos] : les photos existantes pour cette preuve ; une PhotoThumbs
 * (avec croix si [editable]) s'affiche, et jusqu'à 3 photos sont acceptées.
 * [busyIds] : photos en cours de suppression (verrouillées).
 */
@Composable
fun ProofPhotoCard(
    title: String,
    hint: String,
    doneText: String,
    photos: List<OrderPhoto>,
    editable: Boolean,
    sending: Boolean,
    busyIds: Set<Long>,
    onTake: () -> Unit,
    onDelete: (OrderPhoto) -> Unit
) {
    // done means at least one photo exists. It drives the border, the badge colours, the status
    // text and the button style.
    val done = photos.isNotEmpty()
    // The yellow border appears only while the card is editable and still empty. A done or
    // read-only card gets a transparent border of the same 2 dp, so the card's size doesn't
    // change.
    Card(
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        modifier = Modifier.border(2.dp, if (done || !editable) Color.Transparent else Somba.yellow, RoundedCornerShape(24.dp))
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(if (done) Somba.green else Somba.yellow),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        if (done) Icons.Rounded.CheckCircle else Icons.Rounded.PhotoCamera,
                        contentDescription = null,
                        tint = if (done) Somba.yellow else Somba.onYellow
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.titleMedium, color = Somba.ink)
                    // "Obligatoire" is shown instead of doneText until the first photo exists.
                    Text(
                        if (done) doneText else "Obligatoire",
                        style = MaterialTheme.typography.labelMedium,
                        color = if (done) Somba.green else Somba.onYellow,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            if (!done) {
                Text(hint, style = MaterialTheme.typography.bodyMedium, color = Somba.muted)
            }
            // Delete crosses appear only when editable; otherwise the thumbnails can only be
            // viewed.
            if (photos.isNotEmpty()) {
                PhotoThumbs(
                    photos = photos,
                    caption = title,
                    onDelete = if (editable) onDelete else null,
                    busyIds = busyIds
                )
            }
            // The capture button disappears once there are three photos or when the card isn't
            // editable. With two photos it still offers "Ajouter une photo", and with three it is
            // gone.
            if (editable && photos.size < SombaConfig.MAX_PHOTOS_PER_KIND) {
                // sending is checked first, so during an upload the label shows the sending text
                // whether or not a photo already exists.
                val label = when {
                    sending -> "Envoi de la photo…"
                    done -> "Ajouter une photo"
                    else -> "Prendre la photo"
                }
                // The first photo is taken with the large yellow Button and later ones with an
                // outlined button. Both are disabled while sending.
                if (done) {
                    OutlinedButton(
                        onClick = onTake,
                        enabled = !sending,
                        shape = RoundedCornerShape(16.dp),
                        modifier = Modifier.fillMaxWidth()
                    ) { PhotoButtonContent(label, sending, Somba.green) }
                } else {
                    Button(
                        onClick = onTake,
                        enabled = !sending,
                        shape = RoundedCornerShape(18.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(58.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Somba.yellow,
                            contentColor = Somba.onYellow
                        )
                    ) { PhotoButtonContent(label, sending, Somba.onYellow) }
                }
            }
        }
    }
}

/** Étape photo : gros bouton tant qu'aucune photo n'existe, sinon dernière miniature et nombre de photos. */
@Composable
fun BagPhotoStep(
    buttonText: String,
    photos: List<OrderPhoto>,
    sending: Boolean,
    onTake: () -> Unit,
    modifier: Modifier = Modifier,
    hint: String? = null,
    onDelete: ((OrderPhoto) -> Unit)? = null,
    busyIds: Set<Long> = emptySet()
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // With no photo, this shows a yellow capture button and the optional hint; otherwise it
        // shows a green summary row.
        if (photos.isEmpty()) {
            // Bouton jaune tant qu'il n'y a aucune photo.
            Button(
                onClick = onTake,
                enabled = !sending,
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Somba.yellow,
                    contentColor = Somba.onYellow,
                    disabledContainerColor = Somba.yellowSoft,
                    disabledContentColor = Somba.onYellow
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(62.dp)
            ) {
                // While sending, a spinner comes before the text and the button stays disabled,
                // drawn in its yellowSoft disabled colour.
                if (sending) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = Somba.onYellow)
                    Spacer(Modifier.width(10.dp))
                }
                Text(
                    if (sending) "Envoi de la photo…" else "📷 $buttonText",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
            if (hint != null) {
                Text(hint, style = MaterialTheme.typography.bodySmall, color = Somba.muted)
            }
        } else {
            // Les photos existent : dernière miniature + « Ajouter une photo » (jusqu'à 3).
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Somba.greenSoft)
                    .padding(12.dp)
            ) {
                // Only the last photo in the list's order is shown, at 56 dp. onDelete and busyIds
                // are passed through, so that photo can be deleted from here.
                PhotoThumbs(photos.takeLast(1), buttonText, 56, onDelete, busyIds)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // Two photos give "2 photos envoyées ✓", and one gives the singular form.
                    Text(
                        if (photos.size > 1) "${photos.size} photos envoyées ✓" else "Photo envoyée ✓",
                        style = MaterialTheme.typography.titleSmall,
                        color = Somba.green,
                        fontWeight = FontWeight.Bold
                    )
                    // The add link needs onDelete as well as fewer than three photos, so a caller
                    // that passes no onDelete gets no add link after the first photo.
                    if (onDelete != null && photos.size < SombaConfig.MAX_PHOTOS_PER_KIND) {
                        Text(
                            if (sending) "Envoi…" else "+ Ajouter une photo",
                            style = MaterialTheme.typography.labelLarge,
                            color = Somba.greenDark,
                            modifier = Modifier
                                .clickable(enabled = !sending, onClick = onTake)
                                .padding(vertical = 4.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shared inner content for ProofPhotoCard's two buttons: a spinner replaces the camera icon while
 * sending, and color tints the icon, spinner and label alike. Its items are emitted into the
 * calling button's row, so they lie side by side.
 */
@Composable
private fun PhotoButtonContent(label: String, sending: Boolean, color: Color) {
    if (sending) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = color)
    } else {
        Icon(Icons.Rounded.CameraAlt, contentDescription = null, tint = color)
    }
    Spacer(Modifier.width(10.dp))
    Text(label, style = MaterialTheme.typography.titleSmall, color = color, fontWeight = FontWeight.Bold)
}

/**
 * Photos prises par le livreur : « Sac fermé » (au retrait) et « Sac remis »
 * (à la livraison). Si une commande est [delivered] sans photo de livraison,
 * un encart le dit.
 */
@Composable
fun DriverPhotosSection(photos: List<OrderPhoto>, modifier: Modifier = Modifier, delivered: Boolean = false) {
    // Nothing at all is drawn when there are no photos and the order isn't delivered. A delivered
    // order with no photos still gets the title and the missing-delivery notice.
    if (photos.isEmpty() && !delivered) return
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Photos du livreur", style = MaterialTheme.typography.titleSmall, color = Somba.ink)
        // The groups appear in a fixed order, pickup and then delivery, and photos of any other
        // kind are never shown.
        listOf(
            "pickup" to "Sac fermé, au magasin",
            "delivery" to "Sac remis, à la livraison"
        ).forEach { (kind, label) ->
            val group = photos.filter { it.kind == kind }
            if (group.isNotEmpty()) {
                // Date de la dernière photo du groupe, affichée pour la livraison.
                val at = group.last().at
                val caption = if (kind == "delivery" && at > 0) "$label · ${shortDate(at)}" else label
                Text(caption, style = MaterialTheme.typography.labelMedium, color = Somba.muted)
                // The caption passed to the thumbnails carries no date. Size 84 and no onDelete
                // make these thumbnails view-only.
                PhotoThumbs(group, label, size = 84)
            } else if (kind == "delivery" && delivered) {
                // The notice appears only for the delivery group, only when delivered is true and
                // no delivery photo exists. A missing pickup photo shows nothing.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Somba.canvas)
                        .padding(12.dp)
                ) {
                    Icon(Icons.Rounded.PhotoCamera, null, tint = Somba.muted, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Pas de photo de livraison", style = MaterialTheme.typography.bodyMedium, color = Somba.muted)
                }
            }
        }
    }
}

/**
 * Photo de livraison facultative : bouton jaune
 * « Prendre une photo de la livraison (facultatif) » + texte rassurant, ou
 * miniature + « Reprendre la photo ».
 */
@Composable
fun OptionalDeliveryPhoto(
    photos: List<OrderPhoto>,
    sending: Boolean,
    onTake: () -> Unit,
    onRetake: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Only the last photo is used; earlier ones are neither shown nor counted.
    val photo = photos.lastOrNull()
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (photo == null) {
            // heightIn(min = 62.dp) lets the long label wrap to two lines instead of being cut
            // off, unlike the fixed height in BagPhotoStep.
            Button(
                onClick = onTake,
                enabled = !sending,
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Somba.yellow,
                    contentColor = Somba.onYellow,
                    disabledContainerColor = Somba.yellowSoft,
                    disabledContentColor = Somba.onYellow
                ),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 62.dp)
            ) {
                if (sending) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = Somba.onYellow)
                } else {
                    Icon(Icons.Rounded.CameraAlt, null)
                }
                Spacer(Modifier.width(10.dp))
                Text(
                    if (sending) "Envoi de la photo…" else "Prendre une photo de la livraison (facultatif)",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold
                )
            }
            Text(
                "Vous pouvez confirmer la livraison avec ou sans photo.",
                style = MaterialTheme.typography.bodySmall,
                color = Somba.muted
            )
        } else {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Somba.greenSoft)
                    .padding(12.dp)
            ) {
                // No onDelete is passed, so the photo is replaced through onRetake rather than
                // deleted from the thumbnail.
                PhotoThumbs(listOf(photo), "Photo de la livraison", size = 64)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        "Photo de la livraison ✓",
                        style = MaterialTheme.typography.titleSmall,
                        color = Somba.green,
                        fontWeight = FontWeight.Bold
                    )
                    // The date line is skipped when at is 0 or less.
                    if (photo.at > 0) {
                        Text("Prise le ${shortDate(photo.at)}", style = MaterialTheme.typography.bodySmall, color = Somba.muted)
                    }
                    // While an upload is in progress, the retake link is disabled and shows
                    // "Envoi…" instead.
                    Text(
                        if (sending) "Envoi…" else "Reprendre la photo",
                        style = MaterialTheme.typography.labelLarge,
                        color = Somba.greenDark,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clickable(enabled = !sending, onClick = onRetake)
                            .padding(vertical = 6.dp)
                    )
                }
            }
        }
    }
}
