/*
 * Holds fixed composable lambdas that the driver's order-detail screen passes into slots: a back
 * icon, button contents, a sealed-bag notice and directions icons. Each lambda in the object only
 * calls a private composable function below it. The object is created once, so each lambda is a
 * single shared instance that the screen reuses on every recomposition. The lambdas with a
 * RowScope receiver suit slots that supply that scope, such as button content. The others fit
 * plain composable slots.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.rounded.Directions
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Contenus composables partagés de l'écran de détail d'une commande côté livreur.
 */
object ComposableSingletonsDriverOrderDetailScreen {

    /** Icône de retour de la barre du haut. */
    @JvmField
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Retour")
    }

    /** Contenu du bouton « Retour à mes livraisons ». */
    @JvmField
    internal val backToDeliveriesButton: @Composable RowScope.() -> Unit = {
        backToDeliveriesText()
    }

    /** Contenu du bouton « Appeler ». */
    @JvmField
    internal val callButton: @Composable RowScope.() -> Unit = {
        callButtonContent()
    }

    /** Contenu du bouton « WhatsApp ». */
    @JvmField
    internal val whatsAppButton: @Composable RowScope.() -> Unit = {
        whatsAppButtonContent()
    }

    /** Avertissement sur le sac scellé. */
    @JvmField
    internal val sealedBagNotice: @Composable () -> Unit = {
        sealedBagTexts()
    }

    /** Icône d'itinéraire. */
    @JvmField
    internal val directionsIconContent: @Composable () -> Unit = {
        directionsIcon()
    }

    /** Icône d'itinéraire (second emplacement). */
    @JvmField
    internal val directionsIconAltContent: @Composable () -> Unit = {
        directionsIconAlt()
    }

    /** Contenu du bouton « Appeler le service client ». */
    @JvmField
    internal val supportButton: @Composable RowScope.() -> Unit = {
        supportButtonContent()
    }
}

/**
 * Has no RowScope receiver, so it can be called from the button lambda and from anywhere else. The
 * label is drawn in bold.
 */
@Composable
private fun backToDeliveriesText() {
    Text("Retour à mes livraisons", fontWeight = FontWeight.Bold)
}

/**
 * The icon has a null content description because the text next to it already names the action.
 * The icon is 16dp with a 6dp gap, and maxLines = 1 keeps the label on a single line.
 */
@Composable
private fun callButtonContent() {
    Icon(Icons.Rounded.Phone, null, Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text("Appeler", maxLines = 1)
}

/**
 * Uses the same icon size, gap and single-line label as the call button, so the two buttons match.
 */
@Composable
private fun whatsAppButtonContent() {
    Icon(Icons.AutoMirrored.Rounded.Chat, null, Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text("WhatsApp", maxLines = 1)
}

/**
 * Emits two Text calls with no layout of its own. Whether they stack or sit side by side depends
 * on the slot's parent. The second line tells the driver that the bag's contents are not shown.
 */
@Composable
private fun sealedBagTexts() {
    Text(
        "Sac scellé par la pharmacie. Ne l'ouvrez pas.",
        color = Somba.ink,
        style = MaterialTheme.typography.bodyMedium,
    )
    Text(
        "Le contenu est confidentiel : il n'est pas affiché ici.",
        color = Somba.muted,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Tinted with Somba.onYellow so it shows on the yellow background the theme colour is named for.
 */
@Composable
private fun directionsIcon() {
    Icon(Icons.Rounded.Directions, null, tint = Somba.onYellow)
}

/**
 * Draws the same icon with the same tint as directionsIcon. It backs the lambda for the second
 * slot.
 */
@Composable
private fun directionsIconAlt() {
    Icon(Icons.Rounded.Directions, null, tint = Somba.onYellow)
}

/**
 * Uses a larger 18dp icon and an 8dp gap than the call buttons. It sets no maxLines, so the longer
 * label can wrap.
 */
@Composable
private fun supportButtonContent() {
    Icon(Icons.Rounded.SupportAgent, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Appeler le service client")
}
