/*
 * Holds fixed composable lambdas as object properties, so each is created once and the same
 * instance can be handed to any slot that needs it. None of them reads state or takes parameters;
 * each draws constant content, and its receiver type (none, RowScope or LazyItemScope) fixes which
 * kind of slot it fits.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.EmptyState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

// Shared composable lambdas used by the driver space screen.
internal object ComposableSingletonsDriverSpaceScreen {
  /**
   * With no receiver it fits a plain composable slot; the 20.dp size and 2.dp stroke keep it
   * small, and its colour comes from Somba.onYellow.
   */
  val loadingIndicator: @Composable() () -> Unit =
      @Composable {
        CircularProgressIndicator(
          modifier = Modifier.size(20.dp),
          color = Somba.onYellow,
          strokeWidth = 2.dp,
        )
      }

  /**
   * The RowScope receiver lets it serve as row-scoped content, such as a button body.
   */
  val enterCodeButtonContent: @Composable() RowScope.() -> Unit =
      @Composable {
        Text("Saisir le code du client", fontWeight = FontWeight.Bold)
      }

  /**
   * SectionTitle comes from this package; the heading announces oldest-first order, but no
   * ordering is applied here.
   */
  val myDeliveriesTitle: @Composable() LazyItemScope.() -> Unit =
      @Composable {
        SectionTitle("Mes livraisons · la plus ancienne d'abord")
      }

  /**
   * fillMaxWidth makes the empty state span the list's width instead of wrapping its content.
   */
  val noDeliveriesState: @Composable() LazyItemScope.() -> Unit =
      @Composable {
        EmptyState("🛵", "Aucune livraison pour l'instant",
            "Quand une commande est prête ou vous est attribuée, elle apparaît ici automatiquement.",
            modifier = Modifier.fillMaxWidth())
      }

  val noCompletedDeliveriesState: @Composable() LazyItemScope.() -> Unit =
      @Composable {
        EmptyState("📦", "Aucune livraison terminée",
            "Vos livraisons validées avec le code du client s'affichent ici.",
            modifier = Modifier.fillMaxWidth())
      }
}
