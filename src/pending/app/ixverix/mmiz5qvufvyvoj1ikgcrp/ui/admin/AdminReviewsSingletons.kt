/*
 * Supplies fixed composable slot contents for an admin reviews screen: a title, navigation and
 * action icons, an empty slot and a label. Keeping them as object properties gives each lambda one
 * stable instance that is shared wherever it is passed.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

object AdminReviewsSingletons {
    /**
     * Kept to one line and cut with an ellipsis, so a long title cannot wrap in a narrow slot.
     */
    val titleLambda: @Composable () -> Unit = {
        Text(
            text = "Réclamations et avis",
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
    /**
     * The auto-mirrored arrow flips in right-to-left layouts, so it points backward in either
     * reading direction.
     */
    val backIconLambda: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Retour") }
    val refreshIconLambda: @Composable () -> Unit = { Icon(Icons.Rounded.Refresh, contentDescription = "Actualiser") }
    /**
     * Draws nothing, for slots that need a content lambda where no content should appear.
     */
    val emptyLambda: @Composable () -> Unit = {}
    val allReviewsLambda: @Composable () -> Unit = { Text("Tous les avis") }
}
