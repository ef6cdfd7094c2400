package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Соцсеть: название, буква-значок, цвет и ссылка.
 */
internal data class Social(val name: String, val letter: String, val color: Color, val url: String)
