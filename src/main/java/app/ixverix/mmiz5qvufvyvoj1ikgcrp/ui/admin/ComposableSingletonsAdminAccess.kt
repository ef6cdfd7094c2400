/*
 * Holds fixed pieces of admin-access interface content, such as icons, field labels, placeholders,
 * button captions and dialog texts, each as a composable lambda stored in a val. Callers pass
 * these values into the slots of larger composables rather than writing the lambdas inline. Each
 * lambda's receiver type shows which slot it fits: plain lambdas suit labels, icons and titles,
 * RowScope ones suit button content, and LazyItemScope ones suit lazy list items. Nothing here
 * holds mutable state, and the values can be used in any order.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.InfoBanner
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Because this is an object, each lambda is created once and the same instance is handed out on
 * every recomposition. Being internal, it is visible only inside its module.
 */
internal object ComposableSingletonsAdminAccess {
    /**
     * Fills a slot that must be given a value but should draw nothing.
     */
    val emptyContent: @Composable () -> Unit  = { }

    /**
     * The French content description gives screen readers a label for what is otherwise an
     * icon-only button.
     */
    val backIcon: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "Retour",
        )
    }

    val addAdminIcon: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Icon(imageVector = Icons.Rounded.Add,
            contentDescription = "Ajouter un administrateur",
        )
    }

    /**
     * The LazyItemScope receiver means this can only be invoked as the content of a lazy list
     * item, for example inside item { } in a LazyColumn.
     */
    val cityAdminInfoBanner: @Composable LazyItemScope.() -> Unit  = @androidx.compose.runtime.Composable {
        InfoBanner(text = "Un administrateur de ville gère les commandes, les livreurs, les produits, les communes et les avis de ses villes. Ses nouveaux magasins, codes promo et publicités attendent votre validation.",
        )
    }

    val fullNameLabel: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Nom complet",
        )
    }

    val fullNamePlaceholder: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Alain Exemple",
        )
    }

    val phoneLabel: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Téléphone (pour se connecter)",
        )
    }

    val phonePlaceholder: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "08X XXX XXXX",
        )
    }

    val emailLabel: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Email (facultatif)",
        )
    }

    val emailPlaceholder: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "alain@mail.example",
        )
    }

    val passwordLabel: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Mot de passe (facultatif)",
        )
    }

    val passwordHint: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Laissez vide : un mot de passe est créé pour vous. Il devra le changer à sa première connexion.",
        )
    }

    /**
     * RowScope matches the content parameter of Material3 buttons such as TextButton, so this can
     * be passed straight in as a button's content. Green and bold set it apart from the red
     * destructive actions below.
     */
    val resetPasswordText: @Composable RowScope.() -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Nouveau mot de passe",
            color = Somba.green,
            fontWeight = FontWeight.Bold,
        )
    }

    val deleteAdminText: @Composable RowScope.() -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Supprimer cet administrateur",
            color = Somba.red,
            fontWeight = FontWeight.Bold,
        )
    }

    val sendWhatsAppText: @Composable RowScope.() -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Envoyer par WhatsApp",
            color = Somba.green,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Uses the neutral ink color without bold, so it reads as a plain dismissal next to the green
     * share action.
     */
    val doneText: @Composable RowScope.() -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Terminé",
            color = Somba.ink,
        )
    }

    val confirmDeleteText: @Composable RowScope.() -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Supprimer",
            color = Somba.red,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Has the same content as cancelRefuseText but is a separate instance, so each dialog's cancel
     * button can be changed on its own.
     */
    val cancelDeleteText: @Composable RowScope.() -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Annuler",
            color = Somba.muted,
        )
    }

    val deleteAdminWarningText: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Il ne pourra plus se connecter. Ses actions restent dans le journal.",
        )
    }

    val confirmRefuseText: @Composable RowScope.() -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Refuser",
            color = Somba.red,
            fontWeight = FontWeight.Bold,
        )
    }

    val cancelRefuseText: @Composable RowScope.() -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Annuler",
            color = Somba.muted,
        )
    }

    val refuseProposalTitle: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Refuser ?",
        )
    }

    val refuseReasonLabel: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Motif (vu par l'administrateur)",
        )
    }

    val refuseReasonPlaceholder: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Photo du magasin manquante",
        )
    }

    /**
     * The icon's description is null because the Text beside it already names the action, so
     * screen readers do not announce it twice. Inside the Row, the 18.dp icon, the 6.dp spacer and
     * the label sit side by side.
     */
    val refuseButtonContent: @Composable RowScope.() -> Unit  = @androidx.compose.runtime.Composable {
        Icon(imageVector = Icons.Rounded.Close,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Somba.red,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Refuser",
            color = Somba.red,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Matches the 18.dp size of the refuse icon so the two actions line up. It sets no tint, so it
     * takes the color its container provides.
     */
    val approveIcon: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Icon(imageVector = Icons.Rounded.Check,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    /**
     * Placed as a lazy list item for when the filtered log has no rows. The 24.dp padding keeps
     * the muted message away from the list edges.
     */
    val emptyLogMessage: @Composable LazyItemScope.() -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Aucune action pour ce filtre.",
            modifier = Modifier.padding(24.dp),
            color = Somba.muted,
        )
    }
}
