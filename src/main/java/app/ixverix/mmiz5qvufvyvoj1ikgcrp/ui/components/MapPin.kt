package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import androidx.compose.ui.graphics.Color
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.GeoPoint
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/** A map pin marked with an emoji and a ring colour. */
data class MapPin(val id: String, val point: GeoPoint, val emoji: String, val ring: Color = Somba.green)
