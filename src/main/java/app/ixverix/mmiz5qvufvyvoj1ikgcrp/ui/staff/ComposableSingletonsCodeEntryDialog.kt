package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Contenus composables partagés du dialogue de saisie du code.
 */
object ComposableSingletonsCodeEntryDialog {

    /** Contenu du bouton texte « Annuler ». */
    @JvmField
    internal val cancelButton: @Composable RowScope.() -> Unit = {
        cancelButtonLabel()
    }
}

/**
 * A RowScope extension, so it is callable only from row content such as a button slot; the
 * receiver itself is unused.
 */
@Composable
private fun RowScope.cancelButtonLabel() {
    Text("Annuler", color = Somba.muted)
}
