package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Selection matches by plain string equality, so duplicate names all show as selected, and a null
 * selection highlights none.
 *
 * Selection changes weight, background, leading tint and the trailing check together. Clicking
 * always calls onSelect, even on the selected row.
 */
@Composable
internal fun CommuneItemContent(c: String, selected: String?, onSelect: (String) -> Unit) {
    val isSelected = c == selected
    ListItem(
        headlineContent = { Text(text = c, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal) },
        modifier = Modifier
            .clickable { onSelect(c) },
        colors = ListItemDefaults.colors(
            containerColor = if (isSelected) Somba.greenSoft else Color.Transparent
        ),
        leadingContent = {
            Icon(
                imageVector = Icons.Rounded.LocationOn,
                contentDescription = null,
                tint = if (isSelected) Somba.green else Somba.muted.copy(alpha = 0.5f)
            )
        },
        trailingContent = {
            if (isSelected) {
                // Only this icon has a content description, since the pin is decorative, so
                // assistive technology hears selection only here.
                Icon(
                    imageVector = Icons.Rounded.Check,
                    contentDescription = "Sélectionnée",
                    tint = Somba.green
                )
            }
        }
    )
}
