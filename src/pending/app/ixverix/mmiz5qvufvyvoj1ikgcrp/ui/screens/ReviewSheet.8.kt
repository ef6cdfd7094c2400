package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.STAR_WORDS
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.YellowButton
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

// Label under the stars: a hint while no star is chosen, else the word for the rating.
@Composable
private fun StarWord(value: Int) {
    Text(
        if (value == 0) "Touchez une étoile" else STAR_WORDS[value],
        color = if (value == 0) Somba.muted else Somba.green,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * Closing view after a review is sent. Its message reflects the claim state, the tip and the
 * driver.
 */
@Composable
private fun ThanksContent(order: Order, onClose: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(96.dp).clip(CircleShape).background(Somba.yellowSoft),
            contentAlignment = Alignment.Center,
        ) { Text("🙏", fontSize = 44.sp) }
        Text("Merci pour votre avis !", color = Somba.green, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge)
        // First word of the trimmed driver name, e.g. "  Jean Paul " gives "Jean"; null when there
        // is no driver or no name.
        val firstName = order.driver?.name?.trim()?.split(" ")?.firstOrNull()
        val review = order.review
        // Order matters: an open claim outranks the tip message, so a tipping customer with an
        // open claim sees the callback text.
        val message = when {
            review?.claimStatus == "open" ->
                "Nous avons bien reçu votre signalement. Notre équipe vous appelle très vite au ${order.phone}."
            // The tip thanks needs both a positive tip and a first name; otherwise the generic
            // store message is shown.
            order.tip > 0 && firstName != null ->
                "Votre pourboire de ${fc(order.tip)} est noté pour $firstName. Il le reçoit en entier."
            else -> "Il aide ${order.storeName} et nos livreurs à mieux vous servir."
        }
        Text(
            message,
            color = Somba.muted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(6.dp))
        YellowButton("Fermer", onClose, Modifier.fillMaxWidth())
    }
}
