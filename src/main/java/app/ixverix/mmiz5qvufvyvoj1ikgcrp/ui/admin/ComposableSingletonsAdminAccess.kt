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
 * Each member is a stateless composable created once when the object loads, so callers get the
 * same lambda instance on every recomposition instead of a fresh one.
 */
internal object ComposableSingletonsAdminAccess {
    // Lambda #1: ComposableLambda
    val `lambda-1`: @Composable () -> Unit  = { }

    // Lambda #2: ComposableLambda
    val `lambda-2`: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        // The French description is read aloud by screen readers, since this back button is an
        // icon with no text.
        Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "Retour",
        )
    }

    // Lambda #3: ComposableLambda
    val `lambda-3`: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Icon(imageVector = Icons.Rounded.Add,
            contentDescription = "Ajouter un administrateur",
        )
    }

    // Lambda #4: ComposableLambda
    val `lambda-4`: @Composable LazyItemScope.() -> Unit  = @androidx.compose.runtime.Composable {
        InfoBanner(text = "Un administrateur de ville gère les commandes, les livreurs, les produits, les communes et les avis de ses villes. Ses nouveaux magasins, codes promo et publicités attendent votre validation.",
        )
    }

    // Lambda #5: ComposableLambda
    val `lambda-5`: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Nom complet",
        )
    }

    // Lambda #6: ComposableLambda
    val `lambda-6`: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Alain Exemple",
        )
    }

    // Lambda #7: ComposableLambda
    val `lambda-7`: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Téléphone (pour se connecter)",
        )
    }

    // Lambda #8: ComposableLambda
    val `lambda-8`: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        // Placeholder showing the expected phone format only; it is never submitted as a value.
        Text(text = "08X XXX XXXX",
        )
    }

    // Lambda #9: ComposableLambda
    val `lambda-9`: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Email (facultatif)",
        )
    }

    // Lambda #10: ComposableLambda
    val `lambda-10`: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "alain@mail.example",
        )
    }

    // Lambda #11: ComposableLambda
    val `lambda-11`: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Mot de passe (facultatif)",
        )
    }

    // Lambda #12: ComposableLambda
    val `lambda-12`: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        // This hint must match what the save path does: an empty password field means one is
        // created and must be changed at first login.
        Text(text = "Laissez vide : un mot de passe est créé pour vous. Il devra le changer à sa première connexion.",
        )
    }

    // Lambda #13: ComposableLambda
    val `lambda-13`: @Composable RowScope.() -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Nouveau mot de passe",
            color = Somba.green,
            fontWeight = FontWeight.Bold,
        )
    }

    // Lambda #14: ComposableLambda
    val `lambda-14`: @Composable RowScope.() -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Supprimer cet administrateur",
            color = Somba.red,
            fontWeight = FontWeight.Bold,
        )
    }

    // Lambda #15: ComposableLambda
    val `lambda-15`: @Composable RowScope.() -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Envoyer par WhatsApp",
            color = Somba.green,
            fontWeight = FontWeight.Bold,
        )
    }

    // Lambda #16: ComposableLambda
    val `lambda-16`: @Composable RowScope.() -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Terminé",
            color = Somba.ink,
        )
    }

    // Lambda #17: ComposableLambda
    val `lambda-17`: @Composable RowScope.() -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Supprimer",
            color = Somba.red,
            fontWeight = FontWeight.Bold,
        )
    }

    // Lambda #18: ComposableLambda
    val `lambda-18`: @Composable RowScope.() -> Unit  = @androidx.compose.runtime.Composable {
        // Same text as the other "Annuler", but a separate instance, so changing one dialog's
        // cancel label leaves the other alone.
        Text(text = "Annuler",
            color = Somba.muted,
        )
    }

    // Lambda #19: ComposableLambda
    val `lambda-19`: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        // Confirmation text for deleting: access is lost but logged actions stay, so removal does
        // not erase the history.
        Text(text = "Il ne pourra plus se connecter. Ses actions restent dans le journal.",
        )
    }

    // Lambda #20: ComposableLambda
    val `lambda-20`: @Composable RowScope.() -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Refuser",
            color = Somba.red,
            fontWeight = FontWeight.Bold,
        )
    }

    // Lambda #21: ComposableLambda
    val `lambda-21`: @Composable RowScope.() -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Annuler",
            color = Somba.muted,
        )
    }

    // Lambda #22: ComposableLambda
    val `lambda-22`: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Refuser ?",
        )
    }

    // Lambda #23: ComposableLambda
    val `lambda-23`: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Text(text = "Motif (vu par l'administrateur)",
        )
    }

    // Lambda #24: ComposableLambda
    val `lambda-24`: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        // Example reason shown as a placeholder, not a preset value; an untouched field submits
        // nothing from it.
        Text(text = "Photo du magasin manquante",
        )
    }

    // Lambda #25: ComposableLambda
    val `lambda-25`: @Composable RowScope.() -> Unit  = @androidx.compose.runtime.Composable {
        // No content description, because the "Refuser" text beside it already names the action; a
        // label here would make screen readers say it twice.
        Icon(imageVector = Icons.Rounded.Close,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Somba.red,
        )
        // Keeps a 6 dp gap so the 18 dp icon does not touch the label.
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Refuser",
            color = Somba.red,
            fontWeight = FontWeight.Bold,
        )
    }

    // Lambda #26: ComposableLambda
    val `lambda-26`: @Composable () -> Unit  = @androidx.compose.runtime.Composable {
        Icon(imageVector = Icons.Rounded.Check,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    // Lambda #27: ComposableLambda
    val `lambda-27`: @Composable LazyItemScope.() -> Unit  = @androidx.compose.runtime.Composable {
        // Empty-state row, shown when the current filter matches no entries; the padding keeps it
        // off the list edges.
        Text(text = "Aucune action pour ce filtre.",
            modifier = Modifier.padding(24.dp),
            color = Somba.muted,
        )
    }
}
