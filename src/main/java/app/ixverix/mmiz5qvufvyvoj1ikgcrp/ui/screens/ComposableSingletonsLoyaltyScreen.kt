/*
 * Holds fixed French text, icons and one empty-state layout as composable lambda values that
 * screen code passes into Material slots. Each lambda's receiver type matches the slot it fills:
 * RowScope for button content, LazyItemScope for lazy list items, ColumnScope for the empty-state
 * block, and no receiver for titles, icons and labels. As object properties, each lambda is built
 * once when the object is initialized, and the same instance is handed out on every use. None of
 * them takes parameters, so what they draw depends only on the theme colors and MaterialTheme
 * typography.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CardMembership
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

// Reusable composable content for the loyalty screen's buttons, dialogs and list items.
internal object ComposableSingletonsLoyaltyScreen {

    /**
     * Green and bold, whereas keepOldButtonText uses the default button styling.
     */
    val replaceButtonText: @Composable RowScope.() -> Unit = {
        Text("Remplacer", color = Somba.Green, fontWeight = FontWeight.Bold)
    }

    val keepOldButtonText: @Composable RowScope.() -> Unit = {
        Text("Garder l'ancienne")
    }

    val replaceDialogTitle: @Composable () -> Unit = {
        Text("Remplacer votre carte ?")
    }

    val cancelMutedButtonText: @Composable RowScope.() -> Unit = {
        Text("Annuler", color = Somba.Muted)
    }

    /**
     * The 8 dp spacer separates the keyboard icon from the label in the button's row. The icon's
     * content description is null, so accessibility services announce only the text.
     */
    val typeNumberButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Keyboard, null, tint = Somba.Green)
        Spacer(Modifier.width(8.dp))
        Text("Taper le num\u00e9ro", color = Somba.Green)
    }

    val screenTitle: @Composable () -> Unit = {
        Text("Mes cartes fid\u00e9lit\u00e9")
    }

    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Retour")
    }

    /**
     * The muted color and bodyMedium style come from the theme in effect where the item is
     * composed.
     */
    val introItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Enregistrez votre carte une seule fois : elle est jointe \u00e0 vos commandes dans ce magasin et il cr\u00e9dite vos points.",
            color = Somba.Muted,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * Delegates to EmptyCards so the whole empty state occupies a single lazy list item.
     */
    val emptyCardsItem: @Composable LazyItemScope.() -> Unit = {
        EmptyCards()
    }

    val addIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Add, null, tint = Somba.OnYellow)
    }

    val removeButtonText: @Composable RowScope.() -> Unit = {
        Text("Retirer", color = Somba.Red)
    }

    val keepButtonText: @Composable RowScope.() -> Unit = {
        Text("Garder")
    }

    val removeDialogTitle: @Composable () -> Unit = {
        Text("Retirer la carte ?")
    }

    /**
     * A 56 dp circle holds a 30 dp icon, leaving 13 dp of the soft green fill on each side. A bold
     * title and a centered hint sit below it.
     */
    val emptyCardsContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // clip comes before background so the fill is drawn inside the circle; with the order
            // reversed the fill would be a square.
            Box(
                modifier = Modifier.size(56.dp).clip(CircleShape).background(Somba.GreenSoft),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Rounded.CardMembership,
                    null,
                    modifier = Modifier.size(30.dp),
                    tint = Somba.Green
                )
            }
            // The gap is 10 dp below the badge and only 4 dp between the title and the hint, which
            // keeps the title closer to its hint.
            Spacer(Modifier.height(10.dp))
            Text(
                "Aucune carte enregistr\u00e9e",
                color = Somba.Green,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(4.dp))
            // textAlign centers each wrapped line of this longer hint; the column's horizontal
            // alignment only positions the Text box itself.
            Text(
                "Appuyez sur \u00ab Ajouter ma premi\u00e8re carte \u00bb, choisissez le magasin puis scannez votre carte.",
                color = Somba.Muted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    val retryButtonText: @Composable RowScope.() -> Unit = {
        Text("R\u00e9essayer", color = Somba.Green)
    }

    /**
     * Same label as cancelMutedButtonText, but left in the default button color.
     */
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    val cardNumberLabel: @Composable () -> Unit = {
        Text("Num\u00e9ro de carte")
    }
}
