/*
 * Holds four prebuilt pieces of the review sheet's UI: a label text, a close icon, a small
 * progress spinner and a muted row text. Each one is a composable lambda with its own fixed
 * integer key, so the same instance can be passed to any slot that takes one.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

// Shared composable lambdas for the review sheet, created once and reused across recompositions.
internal object ComposableSingletonsReviewSheet {
  /**
   * The integer key repeats the name's suffix and identifies this lambda's group in the
   * composition. Passing false leaves it untracked, which fits because the body reads nothing that
   * can change. The cast exposes it as a plain function of the Composer and an Int of change
   * flags.
   */
  internal val `lambda-968070390`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -968070390,  false, @Composable {
          Text(text = "Un mot pour le magasin (facultatif)")
      }) as Function2<Composer, Int, Unit>

  internal val `lambda-680384292`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -680384292,  false, @Composable {
          Icon(
              imageVector = Icons.Rounded.Close,
              contentDescription = "Retirer la photo",
              tint = Somba.muted)
      }) as Function2<Composer, Int, Unit>

  internal val `lambda-1134675693`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -1134675693,  false, @Composable {
          // The indicator is 20 dp with a 2 dp stroke and drawn in onYellow, so it fits small
          // content placed on the theme's yellow surface.
          CircularProgressIndicator(
              modifier = Modifier.size(20.dp),
              color = Somba.onYellow,
              strokeWidth = 2.dp
          )
      }) as Function2<Composer, Int, Unit>

  /**
   * Taking a RowScope receiver matches the shape of Material button content slots; the receiver
   * itself is unused.
   */
  internal val `lambda292206846`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(292206846,  false, @Composable { _: RowScope ->
          Text(text = "Plus tard", color = Somba.muted)
      }) as Function3<RowScope, Composer, Int, Unit>
}
