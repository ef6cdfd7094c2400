/*
 * Draws the delivery-code entry as four boxes that mirror a code string passed in; the boxes never
 * change that string, they only move focus to the input that does. Each box's fill, border and
 * glyph are derived from the code length and the error message, so the row updates only when the
 * caller recomposes with new values.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

// Row of four digit boxes for the delivery code; tapping a box focuses the hidden input
// and shows the keyboard.
@Composable
private fun DeliveryCodeEntryRow(
    code: String,
    errorMsg: String?,
    focusRequester: FocusRequester,
    keyboard: SoftwareKeyboardController?
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The box count is fixed at four, so any characters of code past index 3 are not shown.
        for (i in 0..3) {
            // getOrNull gives null for boxes past the typed length; for example, code "27" fills
            // boxes 0 and 1 and leaves 2 and 3 empty.
            val digit = code.getOrNull(i)
            // The active box is the next empty one, box 2 for "27"; once code has four or more
            // characters, no box is active.
            val active = i == code.length
            Box(
                modifier = Modifier
                    .weight(1f)
                    .aspectRatio(0.85f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (digit != null) Somba.greenSoft else Somba.canvas)
                    .border(
                        width = 2.dp,
                        color = when {
                            // An error takes precedence over the active highlight, so all four
                            // borders use the error colour while errorMsg is non-null.
                            errorMsg != null -> MaterialTheme.colorScheme.error
                            active -> Somba.green
                            else -> Color.Transparent
                        },
                        shape = RoundedCornerShape(16.dp)
                    )
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        // runCatching swallows any failure of requestFocus, such as the requester
                        // not yet being attached, so a tap cannot crash the screen.
                        runCatching { focusRequester.requestFocus() }
                        // keyboard may be null, in which case only focus moves.
                        keyboard?.show()
                    },
                contentAlignment = Alignment.Center
            ) {
                // Empty boxes show a faint dot placeholder instead of a digit.
                Text(
                    text = digit?.toString() ?: "·",
                    color = if (digit != null) Somba.ink else Somba.muted.copy(alpha = 0.4f),
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
