package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Icône du bouton Retour.
 */
internal val backIconLambda: @Composable () -> Unit =
    { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Retour") }
