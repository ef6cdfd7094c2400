/*
 * Renders the modal that holds a loyalty card behind a delivery, OTP or sign-in step, chosen by
 * the mode of a LoyaltyGatingState. LoyaltyGatingModal maps that mode to a label and a callback
 * for its yellow primary button and to the buttons beneath it. It stacks a header, the state's
 * message and those buttons inside a blurred layer and a card shell. The header shows a store
 * thumbnail, the store name, a caption for each mode and a close icon. The thumbnail decodes a
 * base64 data URI into a bitmap when it can and otherwise draws a lettered badge.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyCard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.YellowButton
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.LoyaltyFullscreen
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import kotlinx.coroutines.launch

// ───────────────────────────── Gating Modal (Facture / OTP) ─────────────────────────────

@Composable
private fun LoyaltyGatingModal(
    state: LoyaltyGatingState,
    onCancel: () -> Unit,
    onSendOtp: () -> Unit,
    onVerifyOtp: () -> Unit,
    onCanceled: () -> Unit
) {
    // In Facture mode the primary button calls onCanceled, the same callback as that mode's
    // "Annuler" and "Réessayer" buttons. In AnonymousBlocked mode it calls onCancel, the same
    // callback as closing the modal. The nested braces build a lambda that makes the call when
    // clicked, so composing the modal calls nothing.
    val primaryAction = when (state.mode) {
        GatingMode.Facture -> { { onCanceled() } }
        GatingMode.OTP -> onSendOtp
        GatingMode.AnonymousBlocked -> { { onCancel() } }
    }
    // Each label matches primaryAction case by case; for example, OTP shows "Envoyer le code" and
    // wires it to onSendOtp.
    val primaryLabel = when (state.mode) {
        GatingMode.Facture -> "Activer la livraison"
        GatingMode.OTP -> "Envoyer le code"
        GatingMode.AnonymousBlocked -> "Se connecter"
    }

    // The blur layer, the shell's onDismiss and the header's close icon all receive onCancel, so
    // these dismissals all end in the same callback.
    LoyaltyBlurLayer(onClick = onCancel) {
        LoyaltyCardShell(
            onDismiss = onCancel,
            horizontalPadding = 24.dp,
            modifier = Modifier.fillMaxWidth()
        ) {
            // The same 28dp padding applies on all four sides of the card content.
            Column(modifier = Modifier.padding(PaddingValues(horizontal = 28.dp, vertical = 28.dp))) {

                // ── Header ────────────────────────────────────────────
                ModalHeaderView(
                    mode = state.mode,
                    storeName = state.cardStoreName,
                    onClose = onCancel
                )

                Spacer(modifier = Modifier.height(18.dp))

                // ── Message ───────────────────────────────────────────
                LoyaltyGatingMessage(
                    message = state.message,
                    accent = state.accent
                )

                Spacer(modifier = Modifier.height(24.dp))

                // ── Primary action ────────────────────────────────────
                YellowButton(
                    text = primaryLabel,
                    onClick = primaryAction,
                    modifier = Modifier.fillMaxWidth()
                )

                // In OTP mode a single green "Annuler" text button follows. Other modes show an
                // optional "Annuler" and then a dark button.
                Spacer(modifier = Modifier.height(16.dp))

                // ── Secondary actions ─────────────────────────────────
                if (state.mode == GatingMode.OTP) {
                    // "Annuler" en texte (modale carte Fidélité)
                    TextButton(
                        onClick = onCanceled,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.textButtonColors(contentColor = Somba.green)
                    ) {
                        Text("Annuler", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                    }
                } else {
                    // Annuler en texte + Réessayer en primaire
                    if (state.mode != GatingMode.AnonymousBlocked) {
                        // Only Facture reaches this text button, because OTP is handled in the
                        // branch above and AnonymousBlocked is excluded here. AnonymousBlocked
                        // therefore shows just the dark "Fermer" button.
                        TextButton(
                            onClick = onCanceled,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.textButtonColors(contentColor = Somba.green)
                        ) {
                            Text("Annuler", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                        }
                    }

                    // Mode is Facture or AnonymousBlocked in this branch. Facture gives
                    // "Réessayer" wired to onCanceled, and AnonymousBlocked gives "Fermer" wired
                    // to onCancel.
                    val retryLabel = when (state.mode) {
                        GatingMode.Facture -> "Réessayer"
                        GatingMode.OTP -> "Réessayer"
                        else -> "Fermer"
                    }
                    val retryAction = when (state.mode) {
                        GatingMode.Facture -> { { onCanceled() } }
                        GatingMode.OTP -> onVerifyOtp
                        else -> onCancel
                    }

                    // Filled with App.Ink and labelled in App.Canvas, so it stands apart from the
                    // yellow primary button above it; 14dp vertical padding sets its height.
                    Button(
                        onClick = retryAction,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = App.Ink,
                            contentColor = App.Canvas
                        ),
                        contentPadding = PaddingValues(vertical = 14.dp)
                    ) {
                        Text(retryLabel, fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
                    }
                }
            }
        }
    }
}

// ───────────────────────────── Modal Header ─────────────────────────────

@Composable
private fun ModalHeaderView(
    mode: GatingMode,
    storeName: String?,
    onClose: () -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // No logoData is passed, so the thumbnail here always falls back to the lettered badge.
        LoyaltyStoreLogoThumb(size = 40.dp)

        Spacer(modifier = Modifier.width(12.dp))

        // weight(1f) gives the text column all the width left beside the 40dp thumbnail, the two
        // spacers and the 32dp close button. This pushes the button to the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            // A null storeName becomes an empty string, so the line stays in the layout with no
            // text.
            Text(
                text = storeName.orEmpty(),
                fontWeight = FontWeight.ExtraBold,
                fontSize = 16.sp,
                color = App.Ink,
                lineHeight = 18.sp
            )
            // The uppercase caption names the gating step for each mode, under the store name.
            Text(
                text = when (mode) {
                    GatingMode.Facture -> "LIVRAISON REQUISE"
                    GatingMode.OTP -> "VÉRIFICATION"
                    GatingMode.AnonymousBlocked -> "CARTE FIDÉLITÉ"
                },
                fontSize = 10.sp,
                color = App.InkMuted,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp
            )
        }

        Spacer(modifier = Modifier.width(14.dp))

        // The same label feeds the button's semantics and the icon's contentDescription.
        val cdCancel = "Annuler"
        IconButton(
            onClick = onClose,
            modifier = Modifier
                .size(32.dp)
                .background(Somba.box.copy(alpha = 0.8f), CircleShape)
                .semantics { contentDescription = cdCancel },
            colors = IconButtonDefaults.iconButtonColors(
                containerColor = Somba.box.copy(alpha = 0.8f),
                contentColor = App.InkMuted
            )
        ) {
            Icon(Icons.Default.Close, "Annuler", modifier = Modifier.size(16.dp))
        }
    }
}

// ───────────────────────────── Store Logo Thumb ─────────────────────────────

@Composable
private fun LoyaltyStoreLogoThumb(size: Dp, logoData: String? = null) {
    val shape = RoundedCornerShape(10.dp)
    val modifier = Modifier.size(size)

    // Only strings starting with "http" or "data:image" try to produce a bitmap. Anything else,
    // including null, goes straight to the badge.
    if (logoData != null && (logoData.startsWith("http") || logoData.startsWith("data:image"))) {
        // remember is keyed on logoData, so the decode runs once for each distinct value rather
        // than on every recomposition.
        val bmp = remember(logoData) {
            webImageBitmapOrNull(logoData)
        }
        // webImageBitmapOrNull returns null for http strings and for data it cannot decode, so
        // those cases also fall through to the badge.
        if (bmp != null) {
            Box(modifier = modifier.clip(shape)) {
                androidx.compose.foundation.Image(
                    bitmap = bmp,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            }
            // Returning here stops the badge below from being drawn on top of the image.
            return
        }
    }
    Box(modifier = modifier.clip(shape).background(App.BrandGreenSolid), contentAlignment = Alignment.Center) {
        // The letter is sized to half the box; a 40dp thumbnail gives 20sp.
        Text("S", fontWeight = FontWeight.Black, fontSize = (size.value * 0.5f).sp, color = App.BrandYellow)
    }
}

/**
 * Turns a data URI into an ImageBitmap and reports every failure as null instead of throwing.
 */
private fun webImageBitmapOrNull(uri: String): androidx.compose.ui.graphics.ImageBitmap? {
    return try {
        // Only data URIs are decoded. Any other string, an http URL included, returns null without
        // a network request.
        if (uri.startsWith("data:image")) {
            // For "data:image/png;base64,<payload>", splitting on commas puts the payload at index
            // 1. A string with no comma has no index 1, so the function returns null.
            val b64 = uri.split(",").getOrNull(1) ?: return null
            // Malformed base64 makes Base64.decode throw IllegalArgumentException. The catch below
            // turns that into null.
            val bytes = android.util.Base64.decode(b64, android.util.Base64.DEFAULT)
            // decodeByteArray returns null when the bytes are not an image it recognises. The safe
            // call then passes that null on instead of converting.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        } else null
    } catch (e: Exception) { null }
}

@Composable
private fun LoyaltyGatingMessage(message: String, accent: Color) {
    // The text is centred across the full width in App.InkSecondary at 15sp with a 22sp line
    // height.
    Text(
        text = message,
        fontSize = 15.sp,
        lineHeight = 22.sp,
        color = App.InkSecondary,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth()
    )
}
