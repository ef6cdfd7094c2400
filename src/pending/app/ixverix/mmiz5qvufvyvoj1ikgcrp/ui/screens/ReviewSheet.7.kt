package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddAPhoto
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.imageUrl
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.rememberPhotoUri
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import coil3.compose.AsyncImage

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
    val ctx = LocalContext.current
    // The camera and gallery launchers feed the same `onPicked` with this composition's context,
    // so both sources are handled identically downstream.
    val takePhoto = rememberPhotoUri { uri -> onPicked(ctx, uri) }
    val pickGallery = rememberPhotoUri(true) { uri -> onPicked(ctx, uri) }

    Row(verticalAlignment = Alignment.CenterVertically) {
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
            // The frame colour and the labels follow `url`, but the preview follows this resolved
            // value; if it comes back null, the add-photo icon shows even though the labels say a
            // photo was added.
            val resolved = imageUrl(url)
            // The spinner takes precedence over an existing preview, so while busy the old image
            // is never shown.
            if (busy) {
                CircularProgressIndicator(Modifier.size(24.dp), color = Somba.green, strokeWidth = 2.dp)
            } else if (resolved != null) {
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
        // The weight lets the text take the remaining width, keeping the close button at the row's
        // end.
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
            // The gallery link is hidden while busy, matching the disabled thumbnail click, so no
            // second pick can start before the current one finishes.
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
        // Removal is offered only when there is a photo and nothing is in progress.
        if (url != null && !busy) {
            IconButton(onClick = onRemove) {
                Icon(Icons.Rounded.Close, contentDescription = "Retirer la photo", tint = Somba.muted)
            }
        }
    }
}
