/*
 * Serializable driver position with lat, lng and a Long timestamp.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class DriverLocation(val lat: Double, val lng: Double, val at: Long) {
    /**
     * Has no backing field, so each read builds a new GeoPoint and serialization skips it.
     */
    val point: GeoPoint get() = GeoPoint(lat, lng)
}
