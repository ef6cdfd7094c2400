/*
 * Holds fixed Compose UI fragments for a store's availability-request tab, each stored as a lambda
 * that the caller invokes in the matching scope. The LazyItemScope lambdas are meant to be emitted
 * as items of a lazy list, the RowScope ones as content inside a row, and the last one takes no
 * receiver. No state is shared: each lambda only emits constant French text styled with Somba
 * colours.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.EmptyState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * A single instance for the whole module; its properties are vars, so any code in the module can
 * swap a fragment, and later reads get the replacement.
 */
internal object ComposableSingletonsStoreAvailTab {
  /**
   * Placeholder for a list with no requests; it fills the full width of its list item.
   */
  internal var noAvailRequestsState: @Composable() (LazyItemScope.() -> Unit) = @Composable { EmptyState(emoji = "\uD83D\uDC8A", title = "Aucune demande pour l'instant", subtitle = "Quand un client cherche un médicament dans votre ville, sa demande apparaît ici. Répondez en un clic.", modifier = Modifier.fillMaxWidth()) }

  /**
   * The background is applied after clip, so the green fill takes the 14dp rounded corners, and
   * padding comes last, so the 12dp inset sits inside the fill. The icon has a null content
   * description because the text beside it carries the message.
   */
  internal var clientPrivacyNotice: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(color = Somba.greenSoft).padding(12.dp), verticalAlignment = Alignment.CenterVertically) { Icon(imageVector = Icons.Rounded.Lock, contentDescription = null, modifier = Modifier.size(18.dp), tint = Somba.greenDark); Spacer(modifier = Modifier.width(8.dp)); Text(text = "Le nom et le numéro du client restent cachés jusqu'à sa commande. Le premier qui répond a plus de chances d'être choisi.", style = MaterialTheme.typography.bodySmall, color = Somba.greenDark) }
  }

  /**
   * Red semibold label for a negative reply; the next label uses green for offering an equivalent.
   */
  internal var notAvailableText: @Composable() (RowScope.() -> Unit) = @Composable { Text(text = "Pas disponible", fontWeight = FontWeight.SemiBold, color = Somba.red) }

  internal var hasEquivalentText: @Composable() (RowScope.() -> Unit) = @Composable { Text(text = "Je ne l'ai pas, mais j'ai un équivalent", fontWeight = FontWeight.SemiBold, color = Somba.green) }

  /**
   * Muted colour with no weight set, so it reads as weaker than the two reply labels.
   */
  internal var cancelAvailText: @Composable() (RowScope.() -> Unit) = @Composable { Text(text = "Annuler", color = Somba.muted) }

  /**
   * Takes no receiver, so it fits a slot typed as a plain composable lambda.
   */
  internal var equivalentNameLabel: @Composable() (() -> Unit) = @Composable { Text(text = "Nom de l'équivalent") }
}
