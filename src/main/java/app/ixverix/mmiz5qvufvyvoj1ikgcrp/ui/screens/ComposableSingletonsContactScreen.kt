/*
 * Defines shared composable pieces for the contact screen: a title, a back icon, content for the
 * call and WhatsApp buttons, and two badges passed to IconBadge. Each is a top-level value, so
 * every read returns the same lambda instance.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal val contactTitle: @Composable () -> Unit = { Text("Contact et réseaux") }

/**
 * The AutoMirrored arrow flips in right-to-left layouts, and "Retour" is its accessibility label.
 */
internal val contactBackIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Retour") }

/**
 * The icon's content description is null because the text beside it already names the action. An 8
 * dp spacer separates the 20 dp icon from the bold label.
 */
internal val callButtonContent: @Composable (RowScope.() -> Unit) = { Icon(Icons.Rounded.Phone, null, Modifier.size(20.dp)); Spacer(Modifier.width(8.dp)); Text("Appeler", fontWeight = FontWeight.Bold) }

/**
 * Uses the same layout as the call button, with a chat icon in place of the phone.
 */
internal val whatsAppButtonContent: @Composable (RowScope.() -> Unit) = { Icon(Icons.AutoMirrored.Rounded.Chat, null, Modifier.size(20.dp)); Spacer(Modifier.width(8.dp)); Text("WhatsApp", fontWeight = FontWeight.Bold) }

internal val emailBadge: @Composable () -> Unit = { IconBadge(Icons.Rounded.Email) }

internal val publicBadge: @Composable () -> Unit = { IconBadge(Icons.Rounded.Public) }
