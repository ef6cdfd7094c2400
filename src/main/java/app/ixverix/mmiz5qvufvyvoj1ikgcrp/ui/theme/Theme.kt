/*
 * Builds the app's Material 3 theme from three private, file-level values: a light color scheme
 * drawn mostly from Somba tokens, a type scale that bolds a few heading and label styles, and
 * rounded corner shapes. AppTheme passes all three to MaterialTheme, so composables inside it read
 * them through MaterialTheme.colorScheme, typography and shapes.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Roles not named here keep lightColorScheme's defaults. Surface uses the same Canvas token as
 * background, so plain surfaces match the page backdrop.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary                   = Somba.Green,
    onPrimary                 = Color.White,
    primaryContainer          = Somba.GreenSoft,
    onPrimaryContainer        = Color(0xFF08392A),
    secondary                 = Somba.Yellow,
    onSecondary               = Somba.OnYellow,
    secondaryContainer        = Somba.YellowSoft,
    onSecondaryContainer      = Color(0xFF3D2C00),
    tertiary                  = Color(0xFF7A4A1E),
    background                = Somba.Canvas,
    onBackground              = Somba.Ink,
    surface                   = Somba.Canvas,
    onSurface                 = Somba.Ink,
    surfaceVariant            = Color(0xFFEDE9DE),
    onSurfaceVariant          = Somba.Muted,
    error                     = Color(0xFFB3261E),
    outline                   = Color(0xFFC9C4B6),
    outlineVariant            = Somba.Line,
    surfaceContainer          = Color(0xFFF3F0E7),
    surfaceContainerHigh      = Color(0xFFEDE9DE),
    surfaceContainerHighest   = Color(0xFFE7E3D7),
    surfaceContainerLow       = Color(0xFFFCFAF4),
    surfaceContainerLowest    = Color.White,
)

/**
 * Starts from the default Material 3 type scale, so only the listed styles change, and only in
 * weight; sizes and line heights stay as they are.
 */
private val base = Typography()
private val SombaTypography = base.copy(
    headlineSmall = base.headlineSmall.copy(fontWeight = FontWeight.Bold),
    titleLarge    = base.titleLarge.copy(fontWeight = FontWeight.Bold),
    titleMedium   = base.titleMedium.copy(fontWeight = FontWeight.Bold),
    titleSmall    = base.titleSmall.copy(fontWeight = FontWeight.SemiBold),
    labelLarge    = base.labelLarge.copy(fontWeight = FontWeight.SemiBold),
)

/**
 * Only small, medium and large are set; extraSmall and extraLarge keep the Material defaults.
 */
private val SombaShapes = Shapes(
    small  = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large  = RoundedCornerShape(20.dp),
)

/**
 * App-wide light theme built on the Somba palette.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // LightColors is applied whatever the system dark-mode setting, since no other scheme is
    // chosen.
    MaterialTheme(
        colorScheme = LightColors,
        typography  = SombaTypography,
        shapes      = SombaShapes,
        content     = content,
    )
}
