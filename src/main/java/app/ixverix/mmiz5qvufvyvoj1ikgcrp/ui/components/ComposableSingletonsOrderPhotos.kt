package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Icône de fermeture (croix blanche).
 */
internal val orderPhotosCloseIconLambda: @Composable () -> Unit =
    { Icon(Icons.Rounded.Close, "Fermer", tint = Color.White) }
