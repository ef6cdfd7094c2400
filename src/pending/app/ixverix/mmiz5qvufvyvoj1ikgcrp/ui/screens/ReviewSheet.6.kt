package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

// Rating card: an icon, a one-line title and a subtitle, followed by the given content.
@Composable
private fun RateCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    content: @Composable () -> Unit,
) {
    Surface(
        color = Color.White,
        shape = RoundedCornerShape(20.dp),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Clip comes before background so the soft green fills a 40dp circle rather than a
                // square.
                Box(
                    Modifier.size(40.dp).clip(CircleShape).background(Somba.greenSoft),
                    contentAlignment = Alignment.Center,
                ) {
                    // Null content description marks the icon as decorative; the title beside it
                    // carries the meaning.
                    Icon(icon, null, tint = Somba.green)
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        title,
                        style = MaterialTheme.typography.titleMedium,
                        color = Somba.ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = Somba.muted)
                }
            }
            // Inside the column, the content gets the same 8dp gap below the header row.
            content()
        }
    }
}

// Removes the value if present, otherwise adds it.
private fun SnapshotStateList<String>.toggle(value: String) {
    // remove returns true only when an element was removed, so one call either deletes or appends,
    // never both. Only the first match is removed: toggling "a" on ["a", "a"] leaves ["a"], so the
    // list stays duplicate-free only if it starts that way.
    if (!remove(value)) add(value)
}

@Composable
private fun TagQuestion(text: String) {
    Text(text, style = MaterialTheme.typography.titleSmall, color = Somba.ink)
}
