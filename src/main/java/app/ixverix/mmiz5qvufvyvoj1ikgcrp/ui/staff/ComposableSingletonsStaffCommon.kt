/*
 * Keeps one refresh icon lambda as an object property, so the same instance is reused wherever the
 * staff components place it.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the common staff components.
internal object ComposableSingletonsStaffCommon {
  /**
   * contentDescription gives accessibility services the label "Actualiser".
   */
  val refreshIcon: @Composable() () -> Unit =
      @Composable {
        Icon(imageVector = Icons.Rounded.Refresh, contentDescription = "Actualiser")
      }
}
