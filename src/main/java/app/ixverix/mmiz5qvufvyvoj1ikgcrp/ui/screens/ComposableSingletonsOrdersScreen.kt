/*
 * Holds fixed French labels and small icon rows for the order screens as top-level composable
 * lambdas, each built once and stored in a field, so callers pass the same lambda instance into
 * slots instead of creating a new one on each recomposition. Most take a RowScope receiver and so
 * fit Row-based slots such as button content. One takes LazyItemScope to sit as a lazy list item,
 * and three take no receiver for slots typed as plain composables. None takes parameters or holds
 * state; colours come from the Somba theme object and text styles from MaterialTheme.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Contenus composables partagés par les écrans de commandes.
 */
@Suppress("ComposableLambdaParameterPosition")
@JvmField
internal val pullToRefreshHint: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Tirez vers le bas pour actualiser",
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelSmall,
        color = Somba.muted,
    )
}

/**
 * Plain label with default colour and weight, unlike most siblings that set a Somba colour.
 */
@Suppress("ComposableLambdaParameterPosition")
@JvmField
internal val rateButtonText: @Composable RowScope.() -> Unit = { Text("Noter") }

/**
 * The null content description marks the icon as decorative, so accessibility services read only
 * the label. The 18 dp icon and 8 dp spacer set the gap before the text in the row.
 */
@Suppress("ComposableLambdaParameterPosition")
@JvmField
internal val resendTrackingContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.Share, null, Modifier.size(18.dp), tint = Somba.yellow)
    Spacer(Modifier.width(8.dp))
    Text("Renvoyer le suivi", fontWeight = FontWeight.SemiBold)
}

/**
 * Same icon, spacer and text layout as resendTrackingContent, but both the icon and the text are
 * green.
 */
@Suppress("ComposableLambdaParameterPosition")
@JvmField
internal val contactSupportContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.SupportAgent, null, Modifier.size(18.dp), tint = Somba.green)
    Spacer(Modifier.width(8.dp))
    Text("Besoin d'aide ? Service client", color = Somba.green, fontWeight = FontWeight.SemiBold)
}

@Suppress("ComposableLambdaParameterPosition")
@JvmField
internal val enlargeText: @Composable RowScope.() -> Unit = { Text("Agrandir", color = Somba.green) }

/**
 * The destructive choice is red and bold, while the paired keepOrderText is green, so the two
 * options look clearly different.
 */
@Suppress("ComposableLambdaParameterPosition")
@JvmField
internal val confirmCancelText: @Composable RowScope.() -> Unit = {
    Text("Oui, annuler", color = Somba.red, fontWeight = FontWeight.Bold)
}

@Suppress("ComposableLambdaParameterPosition")
@JvmField
internal val keepOrderText: @Composable RowScope.() -> Unit = { Text("Non, garder", color = Somba.green) }

@Suppress("ComposableLambdaParameterPosition")
@JvmField
internal val cancelQuestionText: @Composable () -> Unit = { Text("Voulez-vous vraiment annuler ?") }

@Suppress("ComposableLambdaParameterPosition")
@JvmField
internal val reportProblemContent: @Composable RowScope.() -> Unit = {
    Text("Signaler un problème", color = Somba.green, fontWeight = FontWeight.SemiBold)
}

@Suppress("ComposableLambdaParameterPosition")
@JvmField
internal val refuseText: @Composable RowScope.() -> Unit = { Text("Refuser", color = Somba.ink) }

/**
 * Red and bold like confirmCancelText. keepText below uses the muted colour for the option that
 * changes nothing.
 */
@Suppress("ComposableLambdaParameterPosition")
@JvmField
internal val refuseAndCancelText: @Composable RowScope.() -> Unit = {
    Text("Refuser et annuler", color = Somba.red, fontWeight = FontWeight.Bold)
}

@Suppress("ComposableLambdaParameterPosition")
@JvmField
internal val keepText: @Composable RowScope.() -> Unit = { Text("Garder", color = Somba.muted) }

@Suppress("ComposableLambdaParameterPosition")
@JvmField
internal val refuseQuoteQuestion: @Composable () -> Unit = { Text("Refuser le devis ?") }

/**
 * Tells the user what cancelling does, which is separate from the yes or no question asked by
 * cancelQuestionText.
 */
@Suppress("ComposableLambdaParameterPosition")
@JvmField
internal val cancelWarningText: @Composable () -> Unit = { Text("La commande sera annulée. Rien ne vous sera facturé.") }
