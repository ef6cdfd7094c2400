/*
 * Holds two composable icon lambdas as object properties, so callers can pass the same instances
 * rather than creating new lambdas on each recomposition.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object AdminScreenSingletons {
    /**
     * Carries a French screen-reader label and sets no tint, so it takes the surrounding content
     * colour.
     */
    val closeIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = "Fermer l'espace administrateur"
        )
    }
    /**
     * The fixed white tint ignores the surrounding content colour.
     */
    val settingsIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Settings,
            contentDescription = "Réglages",
            tint = Color.White
        )
    }
}
