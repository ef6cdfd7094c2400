/*
 * Renders tags as rounded Material 3 chips and pills laid out in wrapping rows. TagPicker keeps no
 * selection state: the caller passes the selected set and must update it from onToggle. TagPills
 * and TagCountPills both draw through the private TagPill, which colours each pill by whether its
 * label is in SombaConfig.ALL_ISSUES. TagPicker instead uses one issue flag to tint every selected
 * chip.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.TagCount
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Interactive multi-select tag picker. Selected chips get a leading icon
 * and are tinted yellow when [issue] is set, green otherwise.
 */
@Composable
fun TagPicker(
    options: List<String>,
    selected: Set<String>,
    onToggle: (String) -> Unit,
    issue: Boolean,
    modifier: Modifier = Modifier,
) {
    val haptics = LocalHapticFeedback.current
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips follow the order of options, so entries in selected that are not also in options
        // never appear.
        options.forEach { label ->
            val isSelected = label in selected
            // Keying remember on haptics, onToggle and label reuses one click lambda across
            // recompositions. A stale handler is never bound to a different label when options
            // shift position, but a fresh onToggle lambda from the caller still forces a rebuild.
            val handleClick = remember(haptics, onToggle, label) {
                {
                    // Feedback fires before the callback, so the user feels it even if the caller
                    // ignores the toggle.
                    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    // Passes only the label, not the new state, so the caller must flip membership
                    // itself. Until selected changes, the chip keeps its look.
                    onToggle(label)
                }
            }
            // Unselected chips always use card and ink colours, whatever issue is set to.
            FilterChip(
                selected = isSelected,
                onClick = handleClick,
                label = { Text(label) },
                leadingIcon = if (isSelected) {
                    {
                        // A null contentDescription leaves the check icon unannounced, so
                        // accessibility relies on the label text alone.
                        Icon(
                            Icons.Filled.Check,
                            contentDescription = null,
                            modifier = Modifier.padding(0.dp).size(16.dp),
                        )
                    }
                } else null,
                shape = RoundedCornerShape(50),
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = Somba.card,
                    labelColor = Somba.ink,
                    selectedContainerColor = if (issue) Somba.yellowSoft else Somba.greenSoft,
                    selectedLabelColor = if (issue) Somba.onYellow else Somba.greenDark,
                    selectedLeadingIconColor = if (issue) Somba.onYellow else Somba.green,
                ),
                border = FilterChipDefaults.filterChipBorder(
                    enabled = true,
                    selected = isSelected,
                    borderColor = Somba.line,
                    selectedBorderColor = if (issue) Somba.yellow else Somba.green,
                    selectedBorderWidth = 1.dp,
                ),
            )
        }
    }
}

/**
 * Static (non-interactive) colour-coded tag pills: yellow for issue
 * tags, green for the rest. Renders nothing when [tags] is empty.
 */
@Composable
fun TagPills(tags: List<String>, modifier: Modifier = Modifier) {
    // Returning early skips the FlowRow entirely, so the modifier's padding or size takes no
    // space.
    if (tags.isEmpty()) return
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A null count makes TagPill show the bare label with no bracketed number.
        tags.forEach { tag -> TagPill(tag = tag, count = null) }
    }
}

/**
 * Aggregated tag counts rendered as pills with the count appended:
 * "Clean (3)". Renders nothing when [counts] is empty.
 */
@Composable
fun TagCountPills(counts: List<TagCount>, modifier: Modifier = Modifier) {
    if (counts.isEmpty()) return
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Colour depends only on the label, so a count of 0 still draws a full pill, such as
        // "Clean (0)".
        counts.forEach { tc -> TagPill(tag = tc.label, count = tc.count) }
    }
}

/**
 * Draws one pill, with the count appended in brackets when one is given.
 */
@Composable
private fun TagPill(tag: String, count: Int?) {
    // The same membership test sets the text colour below. An issue tag gets yellowSoft with
    // onYellow text, and any other tag gets greenSoft with greenDark text.
    val tone = if (tag in SombaConfig.ALL_ISSUES) Somba.yellowSoft else Somba.greenSoft
    Surface(shape = RoundedCornerShape(50), color = tone) {
        Text(
            text = if (count != null) "$tag ($count)" else tag,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = if (tag in SombaConfig.ALL_ISSUES) Somba.onYellow else Somba.greenDark,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Medium,
        )
    }
}
