/*
 * Keeps the legal screens' fixed composables (back icon, button spinner, two button labels and a
 * dialog title) as single shared lambdas. The RowScope-receiver labels match Material 3 button
 * content slots.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

internal object ComposableSingletonsLegalScreens {

  val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Retour")
  }

  /**
   * At 20dp with a 2dp stroke, the spinner is small enough to stand in for a button's label while
   * an action runs.
   */
  val buttonProgress: @Composable () -> Unit = {
    CircularProgressIndicator(
      modifier = Modifier.size(20.dp),
      color = Somba.onYellow,
      strokeWidth = 2.dp,
    )
  }

  /**
   * Both labels use Somba.muted, so they read as secondary actions beside the main button.
   */
  val signOutLabel: @Composable RowScope.() -> Unit = {
    Text("Se déconnecter", color = Somba.muted)
  }

  val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Annuler", color = Somba.muted)
  }

  val deleteAccountTitle: @Composable () -> Unit = {
    Text("Supprimer mon compte ?")
  }
}
