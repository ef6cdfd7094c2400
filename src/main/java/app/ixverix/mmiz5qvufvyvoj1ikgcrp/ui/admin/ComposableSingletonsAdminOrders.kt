/*
 * Top-level composable lambdas with the fixed icon-and-label content of the admin order screen's
 * buttons and dialog texts, kept as values so each caller gets the same instance. The RowScope
 * lambdas fit the content slot of Material 3 buttons, and the plain ones fit slots with no
 * receiver, such as a dialog's title or text. None takes parameters, so all labels and colors are
 * fixed here.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * The icon has no content description, so the Text beside it is the only accessible label; the
 * 6.dp spacer separates it from the 18.dp icon.
 */
internal val `phoneCallButtonContent`: @Composable (RowScope.() -> Unit) = @Composable {
    Icon(Icons.Rounded.Phone, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Appeler")
}

internal val `checkIcon`: @Composable (() -> Unit) = @Composable {
    Icon(Icons.Rounded.Check, null, Modifier.size(18.dp))
}

/**
 * This one uses an 8.dp gap, wider than the 6.dp of the other icon buttons.
 */
internal val `cancelOrderButtonContent`: @Composable (RowScope.() -> Unit) = @Composable {
    Icon(Icons.Rounded.Block, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Annuler la commande", fontWeight = FontWeight.Bold)
}

internal val `unlockButtonContent`: @Composable (RowScope.() -> Unit) = @Composable {
    Icon(Icons.Rounded.LockOpen, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Débloquer", fontWeight = FontWeight.Bold)
}

/**
 * One line with an ellipsis keeps the button height fixed when the label does not fit.
 */
internal val `confirmDeliveryButtonContent`: @Composable (RowScope.() -> Unit) = @Composable {
    Icon(Icons.Rounded.Check, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Valider la livraison", fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * Green marks the confirming action, and muted marks the dismissing ones below.
 */
internal val `validateTextButtonContent`: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Valider", color = Somba.green, fontWeight = FontWeight.Bold)
}

internal val `cancelTextButtonContent`: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Annuler", color = Somba.muted)
}

/**
 * Warns that delivery is recorded without the customer's code.
 */
internal val `deliveryNoticeText`: @Composable (() -> Unit) = @Composable {
    Text("La commande passera en « Livrée » sans code. Faites-le seulement si le client confirme avoir reçu sa commande.")
}

internal val `keepTextButtonContent`: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Garder", color = Somba.muted)
}

internal val `reasonRequiredText`: @Composable (() -> Unit) = @Composable {
    Text("Précisez le motif")
}
