package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Compteur affiché dans un `AnimatedContent` : vert si la valeur est positive, atténué sinon.
 */
internal val animatedCountLambda: @Composable AnimatedContentScope.(Int) -> Unit =
    { value ->
        Text(
            value.toString(),
            color = if (value > 0) Somba.green else Somba.muted,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.width(26.dp),
            textAlign = TextAlign.Center
        )
    }

/**
 * Contenu du bouton "Réessayer".
 */
internal val retryButtonTextLambda: @Composable RowScope.() -> Unit = { Text("Réessayer") }

/**
 * Pastille "Nouveau".
 */
internal val newBadgeLambda: @Composable () -> Unit = {
    Text(
        "Nouveau",
        color = Somba.onYellow,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
    )
}
