/*
 * Holds fixed pieces of UI for the store space screen as top-level composable lambdas: a spinner,
 * icons and hard-coded French texts. Each val is created once, so every caller gets the same
 * lambda instance. The receiver types let the lambdas be passed straight into matching Compose
 * slots.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.TwoWheeler
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * The spinner gets no progress value, so it is indeterminate and keeps animating. Its size is
 * fixed at 20 dp with a 2 dp stroke.
 */
internal val busySpinner: @Composable () -> Unit = { CircularProgressIndicator(Modifier.size(20.dp), color = Somba.onYellow, strokeWidth = 2.dp) }

/**
 * The content description is null, so accessibility services skip this icon. Any spoken label has
 * to come from nearby text.
 */
internal val handOverButtonIcon: @Composable () -> Unit = { Icon(Icons.Rounded.TwoWheeler, null, tint = Somba.onYellow) }

internal val productSearchPlaceholder: @Composable () -> Unit = { Text("Rechercher un produit") }

internal val productSearchIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Search, null, tint = Somba.green) }

/**
 * The RowScope receiver matches slots whose content is RowScope-typed, though the body uses
 * nothing from that scope.
 */
internal val cancelPriceEditText: @Composable RowScope.() -> Unit = { Text("Annuler", color = Somba.muted) }

internal val editPriceTitle: @Composable () -> Unit = { Text("Modifier le prix") }

internal val priceLabel: @Composable () -> Unit = { Text("Prix") }

internal val fcSuffix: @Composable () -> Unit = { Text("FC") }

/**
 * The LazyItemScope receiver lets this be used directly as the content of a lazy-list item. Its 4
 * dp start padding lines up with the notice text.
 */
internal val adsHeader: @Composable LazyItemScope.() -> Unit = { Text("Mes publicités", style = MaterialTheme.typography.titleMedium, color = Somba.green, modifier = Modifier.padding(start = 4.dp, top = 4.dp)) }

internal val noAdsNotice: @Composable LazyItemScope.() -> Unit = { Text("Aucune campagne pour l'instant. Pour passer à la une ou sponsoriser vos produits, contactez Marché Exemple.", style = MaterialTheme.typography.bodyMedium, color = Somba.muted, modifier = Modifier.padding(start = 4.dp)) }

internal val salesHistoryHeader: @Composable LazyItemScope.() -> Unit = { Text("Historique des ventes", style = MaterialTheme.typography.titleMedium, color = Somba.green, modifier = Modifier.padding(start = 4.dp, top = 4.dp)) }

/**
 * This uses the same style, colour and padding as noAdsNotice, so the two section notices look the
 * same.
 */
internal val noSalesNotice: @Composable LazyItemScope.() -> Unit = { Text("Vos commandes livrées apparaîtront ici avec leur montant.", style = MaterialTheme.typography.bodyMedium, color = Somba.muted, modifier = Modifier.padding(start = 4.dp)) }
