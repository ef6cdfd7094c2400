/*
 * Holds fixed Compose content lambdas for an admin advertising-campaign screen: field labels and
 * placeholders, button captions, icon rows and confirmation questions. Each is a val in one
 * object, so each slot is a single lambda instance however often it is passed. The receiver type
 * sets where a lambda can be called: RowScope for row content, LazyItemScope for a lazy list item,
 * and none for plain slots. Colours come from Somba, and none of the lambdas takes parameters or
 * keeps state.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * As a Kotlin object, its vals are created once, on first access to any member.
 */
object ComposableSingletonsAdminAds {
// Empty content slot
internal val emptyContent: @Composable () -> Unit = {
}
/**
 * Needs a LazyItemScope receiver, so it can run only inside a lazy list item; full width and 24.dp
 * padding set the message apart from campaign rows.
 */
internal val noCampaignsText: @Composable LazyItemScope.() -> Unit = {
    Text("Aucune campagne dans ce filtre.", modifier = Modifier.fillMaxWidth().padding(24.dp), color = Somba.muted)
}
/**
 * Its RowScope receiver means it can be passed only where row content is expected.
 */
internal val retryText: @Composable RowScope.() -> Unit = {
    Text("Réessayer", color = Somba.green, fontWeight = FontWeight.Bold)
}
internal val pricePlaceholder: @Composable () -> Unit = {
    Text("0")
}
/**
 * Names the field, while advertiserNamePlaceholder below shows sample input.
 */
internal val advertiserNameLabel: @Composable () -> Unit = {
    Text("Nom de l'annonceur")
}
internal val advertiserNamePlaceholder: @Composable () -> Unit = {
    Text("Brasimba, Vodacom…")
}
internal val phonePlaceholder: @Composable () -> Unit = {
    Text("081 234 5678")
}
internal val adTextPlaceholder: @Composable () -> Unit = {
    Text("-20 % sur le lait Nido ce week-end")
}
internal val buttonTextLabel: @Composable () -> Unit = {
    Text("Texte du bouton")
}
internal val buttonTextPlaceholder: @Composable () -> Unit = {
    Text("Voir la promo")
}
internal val priceLabel: @Composable () -> Unit = {
    Text("Prix")
}
internal val okText: @Composable RowScope.() -> Unit = {
    Text("OK", color = Somba.green, fontWeight = FontWeight.Bold)
}
/**
 * cancelPriceText, cancelDeleteText and cancelSendText show the same "Annuler" label but are
 * separate values, so editing one leaves the others unchanged.
 */
internal val cancelPriceText: @Composable RowScope.() -> Unit = {
    Text("Annuler", color = Somba.muted)
}
/**
 * "Retour" is the icon's content description, which accessibility services read aloud.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Retour")
}
/**
 * Here and in shareReportContent, the icon's description is null because the text beside it
 * already labels the control.
 */
internal val editCampaignContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.Edit, null, Modifier.size(18.dp), tint = Somba.yellow)
    Spacer(Modifier.width(4.dp)); Text("Modifier", color = Somba.yellow)
}
/**
 * Puts an 8.dp gap after the icon, twice the 4.dp in editCampaignContent, and leaves the icon and
 * text colours unset.
 */
internal val shareReportContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.Share, null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(8.dp))
    Text("Partager le rapport", fontWeight = FontWeight.Bold)
}
internal val deleteCampaignText: @Composable RowScope.() -> Unit = {
    Text("Supprimer la campagne", color = Somba.red, fontWeight = FontWeight.SemiBold)
}
/**
 * Bold red, while deleteCampaignText uses the same red with SemiBold.
 */
internal val confirmDeleteText: @Composable RowScope.() -> Unit = {
    Text("Supprimer", color = Somba.red, fontWeight = FontWeight.Bold)
}
internal val cancelDeleteText: @Composable RowScope.() -> Unit = {
    Text("Annuler", color = Somba.muted)
}
/**
 * Takes no receiver, unlike the button captions, so it fits slots without a row scope.
 */
internal val deleteCampaignQuestion: @Composable () -> Unit = {
    Text("Supprimer la campagne ?")
}
internal val sendNotificationText: @Composable RowScope.() -> Unit = {
    Text("Envoyer", color = Somba.green, fontWeight = FontWeight.Bold)
}
internal val cancelSendText: @Composable RowScope.() -> Unit = {
    Text("Annuler", color = Somba.muted)
}
internal val sendNotificationQuestion: @Composable () -> Unit = {
    Text("Envoyer la notification ?")
}
}
