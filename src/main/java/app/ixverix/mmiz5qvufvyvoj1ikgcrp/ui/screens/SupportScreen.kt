/*
 * Shows a customer support contact page. SupportScreen fetches SupportSettings from SombaApi in a
 * coroutine, holds the progress in a Loadable state, and shows a spinner until the fetch succeeds
 * or fails. SupportContent then renders either the fetched settings or a default
 * SupportSettings(). It swaps a blank phone or WhatsApp value for a fallback number, works out
 * from Kinshasa time whether support is open, and chooses which banners and buttons to show. The
 * WhatsApp button opens a chat with a prefilled message. The call button checks the CALL_PHONE
 * permission before dialling through callNow.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SupportSettings
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.prettyPhone
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.prettyWhatsapp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.callNow
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.openWhatsApp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.whatsappNumber
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

import java.time.LocalTime
import java.time.ZoneId

/** The customer support screen. Settings are loaded from the backend. */
@Composable
fun SupportScreen(orderNumber: String?, onBack: () -> Unit) {
    // The state starts at Loading, so the first frame shows the spinner. Only the effect below
    // moves it to Ready or Failed. remember keeps it across recompositions.
    var state by remember { mutableStateOf<Loadable<SupportSettings>>(Loadable.Loading) }
    // retry is the key of the LaunchedEffect, so a new value cancels any running fetch and starts
    // a fresh one.
    var retry by remember { mutableIntStateOf(0) }

    // If loading fails, the content is still shown with default settings.
    LaunchedEffect(retry) {
        // Resetting to Loading before each fetch brings the spinner back when the effect reruns,
        // instead of leaving earlier content on screen during the new request.
        state = Loadable.Loading
        // SombaApi.support() runs in the effect's coroutine. Anything it throws is turned into a
        // display message by userMessage and stored as Failed rather than escaping the composable.
        state = try {
            Loadable.Ready(SombaApi.support())
        } catch (error: Throwable) {
            Loadable.Failed(error.userMessage())
        }
    }

    // The Scaffold's content padding is passed into every branch, so the spinner and the content
    // both sit below the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Nous joindre") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Rounded.ArrowBack,
                            contentDescription = "Retour",
                        )
                    }
                },
                windowInsets = WindowInsets.statusBars,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Somba.canvas,
                    navigationIconContentColor = Somba.green,
                    titleContentColor = Somba.green,
                ),
            )
        },
        containerColor = Somba.canvas,
    ) { padding ->
        when (val current = state) {
            // While loading, the whole area holds only a centred progress indicator, and no
            // contact options are offered yet.
            Loadable.Loading -> Box(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = Somba.green)
            }
            is Loadable.Failed ->
                SupportContent(SupportSettings(), orderNumber, Modifier.padding(padding))
            is Loadable.Ready ->
                SupportContent(current.data, orderNumber, Modifier.padding(padding))
        }
    }
}

/** Whether support is open right now, Kinshasa time; unparsable hours count as open. */
private fun SupportSettings.isOpenNow(): Boolean {
    // The clock is read in the Africa/Kinshasa zone whatever the device's own time zone is, so the
    // status matches the hours printed on screen.
    val now = LocalTime.now(ZoneId.of("Africa/Kinshasa"))
    // LocalTime.parse expects ISO text such as "08:00" or "08:00:30". Something like "8:00"
    // (single-digit hour) fails, the same as an empty or garbled value.
    val open = runCatching { LocalTime.parse(openTime) }.getOrNull() ?: return true
    val close = runCatching { LocalTime.parse(closeTime) }.getOrNull() ?: return true
    // The window includes the opening time but not the closing time. With "08:00" to "18:00", it
    // is open at 08:00 and 17:59 but closed at 18:00.
    return !now.isBefore(open) && now.isBefore(close)
}

/** Renders an "HH:mm" time as a French-style hour label, e.g. "9h" or "9h05". */
private fun hourLabel(hhmm: String): String = runCatching {
    // This parses the same ISO form as isOpenNow. If parsing fails, getOrElse returns the input
    // unchanged, so a value like "noon" is shown as written.
    val time = LocalTime.parse(hhmm)
    // For example, "14:30" gives hour 14 and minute 30, producing "14h30", and "18:00" drops the
    // zero minutes to give "18h". padStart keeps a one-digit minute two characters wide.
    if (time.minute == 0) "${time.hour}h" else "${time.hour}h${time.minute.toString().padStart(2, '0')}"
}.getOrElse { hhmm }

/**
 * Lays out the contact page for the given settings. Whether each block appears depends on openNow,
 * hasWhatsapp, phoneBlank and orderNumber, all computed once at the top of each composition.
 */
@Composable
private fun SupportContent(
    settings: SupportSettings,
    orderNumber: String?,
    modifier: Modifier,
) {
    // This Context is used for the permission check and is passed to callNow and openWhatsApp.
    val context = LocalContext.current

    // Never let an empty config become a dead end: fall back to a default number.
    val effective = settings.copy(
        phone = settings.phone.ifBlank { "0810000000" },
        whatsapp = settings.whatsapp.ifBlank { "0810000000" },
    )
    // This is computed from the clock during composition, so it only changes when this composable
    // recomposes. Nothing here runs a timer to refresh it.
    val openNow = effective.isOpenNow()

    // Ask for the call permission when it is missing; the call is placed whatever the answer.
    val askCall = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        callNow(context, effective.phone)
    }
    // If CALL_PHONE is already granted, the call is dialled at once. Otherwise the launcher
    // registered above asks for it, and its callback dials afterwards. The launcher has to be
    // created during composition, before launch is ever called.
    val onCall = {
        if (
            ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            callNow(context, effective.phone)
        } else {
            askCall.launch(Manifest.permission.CALL_PHONE)
        }
    }

    val phoneBlank = effective.phone.isBlank()
    // hasWhatsapp is true only when whatsappNumber returns non-null for the configured value. A
    // null result hides the WhatsApp button, the closed-hours banner and the order hint together.
    val hasWhatsapp = whatsappNumber(effective.whatsapp) != null
    // For example, order "A12" gives "Bonjour Boutique Exemple, j'ai besoin d'aide pour ma
    // commande A12.", and a null order ends with "d'aide.".
    val prefill = "Bonjour Boutique Exemple, j'ai besoin d'aide" +
        (orderNumber?.let { " pour ma commande $it" } ?: "") + "."

    // The Scaffold padding is applied outside the scroll. The navigation-bar inset and the 20dp
    // padding come after verticalScroll, so they scroll with the content and the last item can
    // move clear of the navigation bar.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The green header card always shows the agent icon, heading and intro text. Only the
        // order badge below it is conditional.
        Card(
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Somba.green),
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(20.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(CircleShape)
                        .background(Somba.yellow),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Rounded.SupportAgent,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = Somba.onYellow,
                    )
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    "On est là pour vous",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "Une commande en retard, un produit manquant, une question ? " +
                        "Parlez à une vraie personne.",
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Only null is checked here, so an empty order number still draws the badge as
                // "Commande " with nothing after it.
                if (orderNumber != null) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Commande $orderNumber",
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(Somba.yellow)
                            .padding(horizontal = 12.dp, vertical = 5.dp),
                        color = Somba.onYellow,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }

        // The hours card shows both configured times through hourLabel, with a pill whose colours
        // and text switch on openNow.
        Card(
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.Schedule, contentDescription = null, tint = Somba.green)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("Tous les jours", style = MaterialTheme.typography.titleSmall)
                    Text(
                        "${hourLabel(effective.openTime)} – ${hourLabel(effective.closeTime)}" +
                            " (heure de Kinshasa)",
                        color = Somba.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The pill's background, dot and label all key off the same openNow value, so they
                // always agree with one another.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (openNow) Somba.greenSoft else Somba.yellowSoft)
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(if (openNow) Somba.green else Color(0xFFB7791F))
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        if (openNow) "Ouvert" else "Fermé",
                        color = if (openNow) Somba.green else Somba.ink,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }

        // The banner only appears when support is closed and WhatsApp is usable, because its text
        // sends the user to WhatsApp. It quotes the opening time, for example "dès 8h" for
        // "08:00".
        if (!openNow && hasWhatsapp) {
            Text(
                "Le service client est fermé. Laissez-nous un message WhatsApp, nous " +
                    "vous répondrons dès ${hourLabel(effective.openTime)}.",
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Somba.yellowSoft)
                    .padding(14.dp),
                color = Somba.ink,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        if (phoneBlank && !hasWhatsapp) {
            Text(
                "Les contacts du service client ne sont pas encore disponibles. " +
                    "Réessayez un peu plus tard.",
                color = Somba.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // openWhatsApp receives the raw configured value plus the prefill message. prettyWhatsapp
        // only formats the number shown on the button.
        if (hasWhatsapp) {
            Button(
                onClick = { openWhatsApp(context, effective.whatsapp, prefill) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Somba.yellow,
                    contentColor = Somba.onYellow,
                ),
            ) {
                Icon(Icons.AutoMirrored.Rounded.Chat, contentDescription = null)
                Spacer(Modifier.width(10.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    Text("Écrire sur WhatsApp", fontWeight = FontWeight.Bold)
                    Text(
                        prettyWhatsapp(effective.whatsapp),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }

        // Call button, enabled only during opening hours.
        if (!phoneBlank) {
            // Outside opening hours the button stays on screen in its disabled state, so the
            // number is still visible.
            OutlinedButton(
                onClick = { onCall() },
                enabled = openNow,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Somba.green),
            ) {
                Icon(Icons.Rounded.Phone, contentDescription = null)
                Spacer(Modifier.width(10.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    // When closed, the label points to the next opening. For example, an openTime
                    // of "08:00" reads "Appels possibles dès 8h".
                    Text(
                        if (openNow) "Appeler le service client"
                        else "Appels possibles dès ${hourLabel(effective.openTime)}",
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        prettyPhone(effective.phone),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }

        // This hint needs both an order number and WhatsApp, because only the WhatsApp prefill
        // carries the order number. The call path never passes it on.
        if (orderNumber != null && hasWhatsapp) {
            Text(
                "Votre numéro de commande $orderNumber sera déjà écrit dans le message.",
                color = Somba.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
