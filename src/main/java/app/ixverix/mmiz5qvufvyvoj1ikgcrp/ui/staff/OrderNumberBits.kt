/*
 * Compose pieces for a staff screen that show an order's number and, for cash orders, the change
 * to prepare. OrderNumberText and HandOverNumberBlock only render the strings and slot they
 * receive. cashChangeLines turns an Order's cash fields into a title and an optional subtitle.
 * CashChangeBlock draws those lines, or nothing when the function returns null, and the function
 * can also be called outside composition.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material.icons.rounded.Toll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Numéro de commande affiché tel quel, en gros caractères.
 */
@Composable
fun OrderNumberText(
    number: String,
    color: Color = Somba.green,
    modifier: Modifier = Modifier,
) {
    Text(
        number,
        modifier = modifier,
        color = color,
        fontSize = 24.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = 1.sp,
    )
}

/**
 * Bloc mettant en avant le numéro à donner au magasin, suivi
 * éventuellement d'une photo et, avec elle, d'une indication.
 */
@Composable
fun HandOverNumberBlock(
    number: String,
    photoHint: String? = null,
    photo: (@Composable () -> Unit)? = null,
) {
    // The rounded clip comes before the background so the green fill takes the corner shape;
    // padding comes last so the content sits inside the fill.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Somba.green)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Storefront, null, tint = Somba.yellow)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column all the width left after the icon and the spacer.
            Column(Modifier.weight(1f)) {
                Text(
                    "Au magasin, donnez le numéro",
                    color = Color.White.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    number,
                    color = Somba.yellow,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 2.sp,
                )
            }
        }
        // L'indication n'est affichée qu'accompagnée de la photo.
        if (photo != null) {
            // The photo slot is called inside this Column, so it gets the same 10 dp spacing as
            // the number row and the hint.
            photo()
            if (photoHint != null) {
                Text(
                    photoHint,
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Monnaie à préparer pour une commande payée en espèces.
 * Retourne (titre, sous-titre) ou null si ce n'est pas du cash.
 */
fun cashChangeLines(order: Order): Pair<String, String?>? {
    // Non-cash orders return null, and CashChangeBlock uses that to draw nothing.
    if (!order.isCash) return null
    val bill = order.cashBill
    val given = order.cashGiven
    // A missing changeDue is shown as 0 in the titles below.
    val change = order.changeDue ?: 0
    // Billet de 0 ou montant donné qui ne dépasse pas le total : le client a l'appoint.
    if (bill != 0 && (given == null || given > order.total)) {
        // Reached when the bill is null or nonzero and the amount is either missing or above the
        // total. With a positive bill and a known amount, the note count is the amount divided by
        // the bill: 20000 given with a 5000 bill gives n = 4 and the plural "billets", while n = 1
        // drops the s.
        if (bill != null && bill > 0 && given != null) {
            val n = given / bill
            return "Monnaie à préparer : ${change.fc()}" to
                "Le client paie avec $n billet${if (n > 1) "s" else ""} de ${bill.fc()} (${given.fc()})"
        }
        // A null or negative bill with a known amount falls back to naming only the amount.
        if (given != null) {
            return "Monnaie à préparer : ${change.fc()}" to "Le client donnera ${given.fc()}"
        }
        // Neither the bill nor the amount is usable, so staff are told to have change ready
        // without a figure.
        return "Prévoyez de la monnaie" to "Le client n'a pas précisé avec quel billet il paiera"
    }
    // Reached when the bill is 0 or the amount is at most the total; the null subtitle hides the
    // second line.
    return "Le client a l'appoint : pas de monnaie à préparer" to null
}

/**
 * Encadré indiquant la monnaie à préparer ; rien n'est affiché si la
 * commande n'est pas payée en espèces.
 */
@Composable
fun CashChangeBlock(order: Order) {
    // The elvis return runs before the pair is destructured, so non-cash orders skip all layout.
    val (title, hint) = cashChangeLines(order) ?: return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Somba.yellowSoft)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Toll, null, tint = Somba.onYellow)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = Somba.onYellow,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            // Only the exact-change case yields a null hint, so that title appears on its own.
            if (hint != null) {
                Text(
                    hint,
                    color = Somba.onYellow.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
