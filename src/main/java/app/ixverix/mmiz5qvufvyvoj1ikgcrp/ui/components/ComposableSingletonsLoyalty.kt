package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Icône de fermeture (croix noire).
 */
internal val loyaltyCloseIconLambda: @Composable () -> Unit =
    { Icon(Icons.Rounded.Close, "Fermer", tint = Color.Black) }

/**
 * Icône plein écran.
 */
internal val fullscreenIconLambda: @Composable () -> Unit =
    { Icon(Icons.Rounded.Fullscreen, null, tint = Somba.onYellow) }
