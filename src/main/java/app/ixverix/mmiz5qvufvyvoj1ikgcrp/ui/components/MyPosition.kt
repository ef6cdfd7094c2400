package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.GeoPoint

/**
 * The phone's own location for a screen's map: the [point] if known, whether
 * location permission is granted, an optional [problem] message, and a
 * [request] action to ask for it.
 */
class MyPosition(
    val point: GeoPoint?,
    val hasPermission: Boolean,
    val problem: String?,
    val request: () -> Unit,
)
