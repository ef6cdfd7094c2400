/*
 * Builds the contact screen. It fetches contact details once from SombaApi.contact() and keeps
 * them in Compose state. It then hands them to a scrolling column that shows a section only for a
 * field that is still non-empty after trimming. Each tap goes through local helpers that give
 * haptic feedback, then either place a phone call or fire an ACTION_VIEW intent for WhatsApp,
 * mail, social or web links, and report any failure in the Scaffold's snackbar. Calling checks the
 * CALL_PHONE permission first; if it is missing, the helper asks for it through an activity-result
 * launcher whose callback then places the call. ContactCard, IconBadge and LetterBadge give the
 * rows a shared layout and matching 42 dp circular badges.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material.icons.rounded.LocalShipping
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ContactInfo
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.callNow
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.whatsappNumber
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import kotlinx.coroutines.launch

/**
 * Shown as the value text of every social card in place of the link itself, so the social URLs
 * never appear on screen.
 */
private const val BRAND = "Boutique Exemple"

/**
 * Owns the fetched contact state and the snackbar host. The top bar's spinner follows loading, and
 * ContactContent recomposes with the new info once the fetch ends.
 */
@Composable
fun ContactScreen(onBack: () -> Unit) {
    // Starts from the default ContactInfo() so the content renders at once; sections appear only
    // after the fetch replaces it with non-empty fields.
    var info by remember { mutableStateOf(ContactInfo()) }
    var loading by remember { mutableStateOf(true) }
    // Keyed on Unit, so the fetch runs once while this screen stays in the composition.
    // runCatching swallows a failed call: info keeps its default and loading is still cleared, so
    // the spinner does not stay up.
    LaunchedEffect(Unit) {
        runCatching { SombaApi.contact() }.onSuccess { info = it }
        loading = false
    }
    // Remembered here and passed down so that failure messages raised in ContactContent appear in
    // this Scaffold's snackbar slot.
    val snackbarHostState = remember { SnackbarHostState() }

    Scaffold(
        containerColor = Somba.canvas,
        topBar = {
            TopAppBar(
                title = { Text("Contact", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack, content = contactBackIcon)
                },
                actions = {
                    if (loading) {
                        // Small spinner in the app bar's action slot, present only until the fetch
                        // above has finished.
                        CircularProgressIndicator(
                            color = Somba.green,
                            strokeWidth = 2.dp,
                            modifier = Modifier
                                .padding(end = 16.dp)
                                .size(18.dp)
                        )
                    }
                },
                windowInsets = WindowInsets.statusBars,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Somba.canvas,
                    titleContentColor = Somba.green,
                    navigationIconContentColor = Somba.green
                )
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        ContactContent(
            info = info,
            snackbar = snackbarHostState,
            modifier = Modifier.padding(padding)
        )
    }
}

/**
 * Derives trimmed display values from info on each recomposition and wires every button to the
 * local helpers below. Those helpers capture context, haptic and scope, which is why they are
 * declared inside this composable.
 */
@Composable
private fun ContactContent(
    info: ContactInfo,
    snackbar: SnackbarHostState,
    modifier: Modifier
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Launched on the remembered scope so that click handlers, which are not suspend functions,
    // can still trigger ShowContactFailure with this snackbar and message.
    fun fail(message: String) {
        scope.launch { ShowContactFailure(snackbar, message)() }
    }
    // Shared by the WhatsApp, email, social and website buttons. The haptic tick comes first, then
    // the intent; when openUri returns false, message is shown instead.
    fun open(uri: String, message: String) {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        if (!openUri(context, uri)) fail(message)
    }
    // Calls once the permission dialog has been answered, whatever the answer.
    val callLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        if (!callNow(context, info.phone))
            fail("Ce téléphone ne peut pas appeler")
    }
    // Used only by the Appeler button. With CALL_PHONE already granted it calls at once. Otherwise
    // it only launches the permission request, and the call happens in the launcher callback
    // above, so one tap places at most one call.
    fun requestCall() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CALL_PHONE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            if (!callNow(context, info.phone))
                fail("Ce téléphone ne peut pas appeler")
        } else {
            callLauncher.launch(Manifest.permission.CALL_PHONE)
        }
    }

    // Each field is trimmed once here, so a value made only of spaces counts as empty and hides
    // its section.
    val phone = info.phone.trim()
    // null when the field is empty or whatsappNumber yields nothing; both the WhatsApp button and
    // the hint text depend on this.
    val waUrl = whatsappUrl(info.whatsapp)
    val email = info.email.trim()
    // Keeps the fixed order Facebook, TikTok, Instagram and drops entries whose trimmed URL is
    // empty. If all three are dropped, the whole Suivez-nous block is skipped.
    val social = listOf(
        Social("Facebook", "f", Color(0xFF1877F2), info.facebook.trim()),
        Social("TikTok", "♪", Color(0xFF111111), info.tiktok.trim()),
        Social("Instagram", "◎", Color(0xFFD62976), info.instagram.trim())
    ).filter { it.url.isNotEmpty() }
    val website = info.website.trim()

    // verticalScroll comes before the paddings, so the 20 dp inset and the navigation-bar padding
    // scroll with the content. spacedBy(14.dp) spaces only the sections that are actually emitted.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Hero card for calls and WhatsApp, drawn when at least one of the two is available and
        // skipped entirely when neither is.
        if (phone.isNotEmpty() || waUrl != null) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(Somba.green)
                    .padding(20.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(Somba.yellow),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Rounded.SupportAgent,
                            null,
                            Modifier.size(26.dp),
                            tint = Somba.onYellow
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(
                            "Service client",
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge
                        )
                        // The number line appears only when there is a phone, so a WhatsApp-only
                        // card shows just the title.
                        if (phone.isNotEmpty()) {
                            Text(
                                phone,
                                color = Somba.yellow,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Example: phone 0812, no WhatsApp and serviceHours ' 8h-18h ' gives 'Appels ·
                // 8h-18h'. Both present with blank hours gives 'Appels et WhatsApp'. The else
                // branch is reached only with a phone, because the card itself needs a phone or
                // WhatsApp.
                val hint = buildString {
                    append(
                        when {
                            phone.isNotEmpty() && waUrl != null -> "Appels et WhatsApp"
                            waUrl != null -> "WhatsApp"
                            else -> "Appels"
                        }
                    )
                    if (info.serviceHours.isNotBlank())
                        append(" · ${info.serviceHours.trim()}")
                }
                Text(
                    hint,
                    color = Color.White.copy(alpha = 0.88f),
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(16.dp))
                // Each button takes weight 1f, so two buttons split the row equally and a single
                // button spans the full width.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    if (phone.isNotEmpty()) {
                        Button(
                            onClick = { requestCall() },
                            modifier = Modifier
                                .weight(1f)
                                .height(52.dp),
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.White,
                                contentColor = Somba.greenDark
                            )
                        ) {
                            Icon(Icons.Rounded.Call, null)
                            Spacer(Modifier.width(8.dp))
                            Text("Appeler", fontWeight = FontWeight.Bold)
                        }
                    }
                    // waUrl is smart-cast to String here, so open receives either the given http
                    // link or the wa.me link built by whatsappUrl.
                    if (waUrl != null) {
                        Button(
                            onClick = {
                                open(waUrl, "WhatsApp ne s'ouvre pas sur ce téléphone")
                            },
                            modifier = Modifier
                                .weight(1f)
                                .height(52.dp),
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Somba.yellow,
                                contentColor = Somba.onYellow
                            )
                        ) {
                            Icon(Icons.Rounded.Chat, null)
                            Spacer(Modifier.width(8.dp))
                            Text("WhatsApp", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }

        if (email.isNotEmpty()) {
            ContactCard(
                badge = emailBadge,
                title = "Email",
                value = email,
                action = "Écrire",
                onClick = {
                    open(
                        "mailto:$email",
                        "Aucune application mail sur ce téléphone"
                    )
                }
            )
        }

        if (social.isNotEmpty()) {
            Text(
                "Suivez-nous",
                color = Somba.greenDark,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp)
            )
            // One card per remaining social entry. The error text names the network, for example
            // "Impossible d'ouvrir TikTok".
            social.forEach { item ->
                ContactCard(
                    badge = { LetterBadge(item.letter, item.color) },
                    title = item.name,
                    value = BRAND,
                    action = "Ouvrir",
                    onClick = {
                        open(item.url, "Impossible d'ouvrir ${item.name}")
                    }
                )
            }
        }

        // The card shows the shortened label from webLabel but opens the trimmed URL exactly as
        // entered.
        if (website.isNotEmpty()) {
            ContactCard(
                badge = publicBadge,
                title = "Site web",
                value = webLabel(website),
                action = "Ouvrir",
                onClick = { open(website, "Impossible d'ouvrir le site") }
            )
        }

        // Tested with isNotBlank and shown trimmed, so hours made only of whitespace hide this
        // strip.
        if (info.deliveryHours.isNotBlank()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Somba.yellowSoft)
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Rounded.LocalShipping, null, tint = Somba.greenDark)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        "Horaires de livraison",
                        color = Somba.ink,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(
                        info.deliveryHours.trim(),
                        color = Somba.ink,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}

/**
 * Shared row layout for the email, social and website entries: a badge, a title over a value, and
 * an outlined action button that runs onClick.
 */
@Composable
private fun ContactCard(
    badge: @Composable () -> Unit,
    title: String,
    value: String,
    action: String,
    onClick: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        badge()
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the badge and the button. The
        // value is cut to one ellipsized line, so a long address cannot push the button off the
        // row.
        Column(Modifier.weight(1f)) {
            Text(title, color = Somba.muted, style = MaterialTheme.typography.labelLarge)
            Text(
                value,
                color = Somba.ink,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.width(8.dp))
        OutlinedButton(
            onClick = onClick,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Somba.green)
        ) {
            Text(action, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Circular 42 dp badge with a 22 dp tinted icon. It is the same size as LetterBadge, so icon
 * badges and letter badges line up across cards. Being internal, it can be used from other files
 * in the module.
 */
@Composable
internal fun IconBadge(icon: ImageVector) {
    Box(
        Modifier
            .size(42.dp)
            .clip(CircleShape)
            .background(Somba.greenSoft),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = Somba.green)
    }
}

/**
 * Draws an entry's letter or symbol in white on that entry's own colour.
 */
@Composable
private fun LetterBadge(letter: String, color: Color) {
    Box(
        Modifier
            .size(42.dp)
            .clip(CircleShape)
            .background(color),
        contentAlignment = Alignment.Center
    ) {
        Text(
            letter,
            color = Color.White,
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.titleLarge
        )
    }
}

/** Opens the URI in a matching app; false when nothing could handle it. */
private fun openUri(context: Context, uri: String): Boolean {
    // startActivity throws when no app can handle the intent, for instance with
    // ActivityNotFoundException. runCatching turns any such throw into false.
    return runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }.isSuccess
}

/** Full links are used as given; a number becomes a wa.me link. */
private fun whatsappUrl(field: String): String? {
    val trimmed = field.trim()
    if (trimmed.isEmpty()) return null
    if (trimmed.startsWith("http", ignoreCase = true)) return trimmed
    val digits = whatsappNumber(trimmed) ?: return null
    return "https://wa.me/$digits"
}

private fun webLabel(url: String): String =
    url.removePrefix("https://")
        .removePrefix("http://")
        .removePrefix("www.")
        .trimEnd('/')
