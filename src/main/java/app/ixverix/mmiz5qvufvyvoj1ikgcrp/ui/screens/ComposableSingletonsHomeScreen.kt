/*
 * Holds the home screen's fixed composable pieces as values of one object, so each lambda is
 * created once and the same instance is passed on every use. Four take a LazyItemScope receiver
 * and can be given as lazy-list item content: a loading spinner, the hint card, the store section
 * label and the empty-search message. The other three fill the search field's placeholder and icon
 * slots.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.EmptyState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.SectionLabel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

internal object ComposableSingletonsHomeScreen {

  /**
   * The spinner spans the list's full width with 48dp of padding on every side, so it sits centred
   * in a visible block.
   */
  val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(
      Modifier
      .fillMaxWidth()
      .padding(48.dp),
      contentAlignment = Alignment.Center,
    ) {
      CircularProgressIndicator(color = Somba.green)
    }
  }

  /**
   * The hint card takes no arguments, so one shared instance serves every list that shows it.
   */
  val rxHintItem: @Composable LazyItemScope.() -> Unit = {
    RxHintCard()
  }

  val storesLabelItem: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("Magasins")
  }

  /**
   * The subtitle suggests sample queries. fillMaxWidth lets the empty state span the list instead
   * of shrinking to its text.
   */
  val noResultsItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
      emoji = "🔍",
      title = "Aucun résultat",
      subtitle = "Essayez « riz », « poulet », « savon » ou le nom d'un magasin.",
      modifier = Modifier.fillMaxWidth(),
    )
  }

  val searchPlaceholder: @Composable () -> Unit = {
    Text("Rechercher un magasin ou un produit")
  }

  /**
   * A null contentDescription marks this icon as decorative for accessibility. clearSearchIcon, by
   * contrast, is announced as "Effacer la recherche".
   */
  val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Search, contentDescription = null, tint = Somba.muted)
  }

  val clearSearchIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Close, contentDescription = "Effacer la recherche")
  }
}
