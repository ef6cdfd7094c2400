/*
 * Draws the promotion UI: a small "Promo" badge, a banner showing a store's code and label, and a
 * card where the user types, checks and applies a promo code. PromoCodeCard keeps three pieces of
 * local state: the typed text, a busy flag and an error message. Its nested apply function checks
 * the code locally, then runs the caller's suspend onCheck in the composition's coroutine scope. A
 * success goes to onApplied, and a failure becomes the error message. Which branch the card draws
 * depends only on the applied value the caller passes back in, so applying or removing a code
 * takes effect only after the caller updates that argument.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.LocalOffer
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.PromoCheck
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StorePromo
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

import java.util.Locale

import kotlinx.coroutines.launch

/**
 * 🏷️ Éléments visuels du système de promotions.
 *
 * - PromoTag       : petit badge "Promo".
 * - StorePromoBanner: bandeau (code + libellé) d'une promotion de magasin.
 * - PromoCodeCard  : champ de saisie et de vérification d'un code promo.
 */

/** Petit badge "Promo". */
@Composable
fun PromoTag(modifier: Modifier = Modifier) {
    // A 50 percent corner radius makes a pill shape. The background comes before the padding, so
    // the padding sits inside the yellow shape.
    Row(
        modifier = modifier
            .background(Somba.yellow, RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description, so accessibility services read only the "Promo"
        // text next to it.
        Icon(Icons.Rounded.LocalOffer, null, Modifier.size(12.dp), tint = Somba.onYellow)
        Spacer(Modifier.width(4.dp))
        Text("Promo", color = Somba.onYellow, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/** Bandeau d'une promotion en cours d'un magasin (code + libellé). */
@Composable
fun StorePromoBanner(promo: StorePromo, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first and fillMaxWidth is chained after it, so the banner
    // spans the available width whatever the caller passes.
    Row(
        modifier = modifier.fillMaxWidth()
            .background(Somba.yellowSoft, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Rounded.LocalOffer, null, Modifier.size(22.dp), tint = Somba.greenDark)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column all the space left over, so the code chip at the end
        // keeps its natural width and long labels wrap instead of pushing it out.
        Column(Modifier.weight(1f)) {
            // An empty or whitespace-only label falls back to the default French text.
            Text(
                promo.label.ifBlank { "Promo en cours" },
                color = Somba.greenDark, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                "Tapez ce code au moment de commander",
                color = Somba.muted, style = MaterialTheme.typography.bodySmall
            )
        }
        Spacer(Modifier.width(8.dp))
        // The code is shown as a yellow chip, with the background drawn before the padding, like
        // the badge.
        Text(
            promo.code,
            color = Somba.onYellow, fontWeight = FontWeight.Black, letterSpacing = 1.sp,
            modifier = Modifier
                .background(Somba.yellow, RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp, vertical = 6.dp)
        )
    }
}

/**
 * Carte "Code promo".
 *
 * @param applied   code actuellement appliqué (null si aucun)
 * @param onCheck   vérifie un code
 * @param onApplied appelé avec le code validé (ou null pour le retirer)
 * @param suggested promotion du magasin (pour pré-remplir/suggérer)
 */
@Composable
fun PromoCodeCard(
    applied: PromoCheck?,
    onCheck: suspend (String) -> Result<PromoCheck>,
    onApplied: (PromoCheck?) -> Unit,
    suggested: StorePromo? = null
) {
    // rememberSaveable keeps the typed code across configuration changes. busy and error below use
    // plain remember, so they reset when the activity is recreated.
    var text by rememberSaveable { mutableStateOf("") }
    // While true, this blocks new checks and swaps the button label for a spinner.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // This scope is cancelled when the card leaves the composition, which also cancels any check
    // still running.
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val haptic = LocalHapticFeedback.current

    // This shared entry point is used by the Done key, the Apply button and the store suggestion,
    // so all three go through the same guards.
    fun apply(code: String) {
        // Taps that arrive while a check is running are ignored, so a fast double tap launches
        // only one onCheck.
        if (busy) return
        // A blank code never reaches onCheck. For example, pressing Apply with an empty field only
        // shows the error, and busy stays false.
        if (code.isBlank()) { error = "Tapez un code promo"; return }
        // Focus is cleared before the check starts, so the text field no longer holds input focus
        // while the result is awaited.
        focus.clearFocus()
        busy = true; error = null
        scope.launch {
            // On success, the haptic pulse plays, the result goes to the caller and the field is
            // emptied. On failure, the exception message is shown, or "Code refusé" when the
            // message is null.
            onCheck(code).fold(
                onSuccess = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onApplied(it)
                    text = ""
                },
                onFailure = { error = it.message ?: "Code refusé" }
            )
            // This runs after either branch, so the button goes back from spinner to label
            // whatever the outcome.
            busy = false
        }
    }

    Card(
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        // spacedBy puts 10 dp between each child of the card, so the rows need no spacers of their
        // own.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.LocalOffer, null, Modifier.size(20.dp), tint = Somba.green)
                Spacer(Modifier.width(8.dp))
                Text(
                    "Code promo",
                    color = Somba.greenDark, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
            }

            // applied comes from the caller, so this branch is chosen by the caller's state, not
            // by a successful check inside this card.
            if (applied != null) {
                // ✅ Code appliqué
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .background(Somba.greenSoft, RoundedCornerShape(14.dp))
                        .padding(start = 14.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            "${applied.code} appliqué ✓",
                            color = Somba.greenDark, fontWeight = FontWeight.Bold
                        )
                        // The second line shows a minus sign, then fc applied to the discount,
                        // then a middle dot and the promotion's label.
                        Text(
                            "− ${fc(applied.discount)} · ${applied.label}",
                            color = Somba.green, style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Removing a code also clears any stale error. The input row returns only once
                    // the caller passes null back as applied.
                    IconButton(onClick = { onApplied(null); error = null }) {
                        Icon(Icons.Rounded.Close, contentDescription = "Retirer le code", tint = Somba.greenDark)
                    }
                }
                Text(
                    "La réduction s'applique aux produits, pas à la livraison.",
                    color = Somba.muted, style = MaterialTheme.typography.bodySmall
                )
            } else {
                // ✏️ Saisie d'un code
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each edit is normalised: uppercased with Locale.ROOT so the result does not
                    // depend on the device language, stripped of all whitespace, and cut to 20
                    // characters. For example, " fala 1000 " becomes "FALA1000". Any edit also
                    // clears the error.
                    OutlinedTextField(
                        value = text,
                        onValueChange = {
                            // Maj auto, sans espaces, 20 car. max
                            text = it.uppercase(Locale.ROOT).filterNot { c -> c.isWhitespace() }.take(20)
                            error = null
                        },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        isError = error != null,
                        placeholder = { Text("ex: FALA1000", color = Somba.muted, fontWeight = FontWeight.Bold) },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(onDone = { apply(text) }),
                        shape = RoundedCornerShape(14.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
                            focusedBorderColor = Somba.green, unfocusedBorderColor = Somba.line
                        )
                    )
                    Spacer(Modifier.width(8.dp))
                    // The button is never disabled. Duplicate presses are stopped by the busy
                    // check in apply instead.
                    Button(
                        onClick = { apply(text) },
                        modifier = Modifier.height(54.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Somba.green, contentColor = Color.White)
                    ) {
                        // While busy, a small white spinner replaces the "Appliquer" label.
                        if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                        else Text("Appliquer", fontWeight = FontWeight.Bold)
                    }
                }
                // The store suggestion appears only while no code is applied, because it sits
                // inside the input branch.
                if (suggested != null) {
                    // clip comes before clickable so the ripple follows the rounded corners.
                    // padding comes after clickable, so the whole padded area responds to taps. A
                    // tap fills the field and checks the code at once, and the code stays in the
                    // field if the check fails.
                    Text(
                        "Ce magasin a un code : ${suggested.code} (${suggested.label}). Touchez pour l'utiliser.",
                        color = Somba.greenDark, style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.fillMaxWidth()
                            .background(Somba.yellowSoft, RoundedCornerShape(12.dp))
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { text = suggested.code; apply(suggested.code) }
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    )
                }
                // AnimatedVisibility keeps drawing its content while the exit animation runs, and
                // error is already null by then. The empty-string fallback covers that phase.
                AnimatedVisibility(visible = error != null) {
                    Text(
                        error ?: "", color = Somba.red, fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.fillMaxWidth()
                            .background(Somba.redSoft, RoundedCornerShape(12.dp))
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                    )
                }
            }
        }
    }
}
