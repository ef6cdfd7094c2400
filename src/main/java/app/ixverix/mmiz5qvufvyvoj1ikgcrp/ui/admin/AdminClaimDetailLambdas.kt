/*
 * Holds fixed Compose content for an admin screen (icons, labels, hints and button bodies) as
 * top-level lambda values. Each val is initialized once, so every caller gets the same lambda
 * instance. The lambdas typed with a RowScope receiver fit the content slot of Material3 buttons;
 * the others fit plain composable slots such as text field labels.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * The AutoMirrored icon flips in right-to-left layouts, and "Retour" is what screen readers
 * announce.
 */
internal val backArrowIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Retour")
}

/**
 * The RowScope receiver means this can only be called from row-style content, such as a button
 * body.
 */
internal val takeOverButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Prendre en charge", color = Somba.green, fontWeight = FontWeight.Bold)
}

internal val fcLabel: @Composable () -> Unit = { Text("FC") }

internal val transactionReferenceLabel: @Composable () -> Unit = {
    Text("Référence de la transaction")
}

internal val transactionReferenceExample: @Composable () -> Unit = {
    Text("Ex. : MP241112.1530.A12345")
}

internal val clientReadsInOrderNote: @Composable () -> Unit = {
    Text("Le client le lit dans sa commande")
}

internal val internalNoteLabel: @Composable () -> Unit = { Text("Note interne") }

internal val mpesaRefundNote: @Composable () -> Unit = {
    Text("Ex. : client rappelé, remboursé par M-Pesa")
}

internal val teamOnlyNote: @Composable () -> Unit = {
    Text("Visible seulement par l'équipe")
}

/**
 * The icon has no content description because the text beside it already names the action; an 18dp
 * icon plus an 8dp spacer sits before the label.
 */
internal val sendSmsButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.Sms, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Envoyer le récapitulatif par SMS", fontWeight = FontWeight.Bold)
}

/**
 * The icon tint matches the label colour so the button reads as one green unit.
 */
internal val resumeButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.AutoMirrored.Rounded.Undo,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = Somba.green,
    )
    Spacer(Modifier.width(8.dp))
    Text("Remettre à traiter", color = Somba.green)
}

/**
 * With no accompanying text, "Moins" is the only label accessibility services get.
 */
internal val minusIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Remove, contentDescription = "Moins", tint = Somba.greenDark)
}
