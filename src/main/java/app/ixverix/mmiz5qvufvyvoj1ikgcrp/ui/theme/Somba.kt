package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Somba brand color tokens.
 */
object Somba {
    // Brand
    val Green        = Color(0xFF0E5E44)
    /**
     * Values are ARGB; the leading FF keeps every token fully opaque.
     */
    val GreenDark    = Color(0xFF0A4733)
    val GreenSoft    = Color(0xFFE3EDE7)

    val Yellow       = Color(0xFFFFB81C)
    val YellowSoft   = Color(0xFFFFEFC7)
    val OnYellow     = Color(0xFF2A1E00) // dark text on yellow

    val Canvas       = Color(0xFFF7F5EE) // page backdrop
    val Card         = Color(0xFFFFFFFF)
    val Ink          = Color(0xFF1B1F1D) // primary text  (on-surface)
    val Muted        = Color(0xFF5F6B66) // secondary text (on-surface-variant)
    val Line         = Color(0xFFE6E1D4) // outline-variant hairlines

    /**
     * Changing Red does not change the MaterialTheme error role, which takes its own value in
     * Theme.kt.
     */
    val Red          = Color(0xFFC62828)
    val RedSoft      = Color(0xFFFDECEA)

    // The names the screens read: lower-camel twins of the tokens above (with JVM names of their
    // own), and the few other names they use, each mapped to the nearest token.
    @get:JvmName("green") val green get() = Green
    @get:JvmName("greenDark") val greenDark get() = GreenDark
    @get:JvmName("greenSoft") val greenSoft get() = GreenSoft
    @get:JvmName("yellow") val yellow get() = Yellow
    @get:JvmName("yellowSoft") val yellowSoft get() = YellowSoft
    @get:JvmName("onYellow") val onYellow get() = OnYellow
    @get:JvmName("canvas") val canvas get() = Canvas
    @get:JvmName("card") val card get() = Card
    @get:JvmName("ink") val ink get() = Ink
    @get:JvmName("muted") val muted get() = Muted
    @get:JvmName("line") val line get() = Line
    @get:JvmName("red") val red get() = Red
    @get:JvmName("redSoft") val redSoft get() = RedSoft
    val inkMuted get() = Muted
    val inkSoft get() = Muted
    val inkSecondary get() = Muted
    val secondaryText get() = Muted
    val brick get() = Red
    val blue         = Color(0xFF1565C0)
}
