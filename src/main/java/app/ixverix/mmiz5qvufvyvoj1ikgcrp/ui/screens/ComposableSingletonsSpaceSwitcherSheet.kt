/*
 * Holds five prebuilt pieces of the space switcher sheet: two lazy-list items that show an
 * empty-state message through EmptyChoice, a back arrow, a bold retry label and a trailing arrow.
 * Each lambda is created once with its own fixed key. Its type matches the slot it fills: a
 * LazyItemScope receiver for list items, a RowScope receiver for row content, and a bare
 * Composer-and-Int function for icons.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

// Shared composable lambdas for the space switcher sheet, created once and reused across recompositions.
internal object ComposableSingletonsSpaceSwitcherSheet {
  /**
   * Wrapping EmptyChoice in a LazyItemScope lambda lets the no-store message stand as one
   * lazy-list item; the scope receiver is ignored.
   */
  internal val `lambda-2102631787`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-2102631787,  false, @Composable { _: LazyItemScope ->
          EmptyChoice("Aucun magasin. Créez-en un dans l'espace administrateur.")
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val `lambda1007260340`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(1007260340,  false, @Composable { _: LazyItemScope ->
          EmptyChoice("Aucun livreur. Ajoutez-en dans l'espace administrateur.")
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * AutoMirrored icons flip horizontally in right-to-left layouts, so the arrow keeps pointing
   * back.
   */
  internal val `lambda265360223`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(265360223,  false, @Composable {
          Icon(
              imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
              contentDescription = "Retour",
              tint = Somba.green)
      }) as Function2<Composer, Int, Unit>

  internal val `lambda1106248220`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1106248220,  false, @Composable { _: RowScope ->
          Text(text = "Réessayer", color = Somba.green, fontWeight = FontWeight.Bold)
      }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * A null contentDescription makes accessibility services skip this arrow as decorative.
   */
  internal val `lambda686673298`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(686673298,  false, @Composable {
          Icon(
              imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
              contentDescription = null,
              tint = Somba.muted)
      }) as Function2<Composer, Int, Unit>
}
