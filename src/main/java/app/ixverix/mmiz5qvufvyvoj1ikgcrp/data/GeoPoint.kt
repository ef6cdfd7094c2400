/*
 * Serializable latitude/longitude pair in degrees; distanceKm computes great-circle distance and
 * etaMinutesTo converts it into rounded travel minutes.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast

@Serializable
data class GeoPoint(val lat: Double, val lng: Double) {
    // Haversine great-circle distance in kilometres.
    fun distanceKm(other: GeoPoint): Double {
        // Mean Earth radius in kilometres, which fixes the result's unit.
        val r = 6371.0
        val dLat = Math.toRadians(other.lat - lat)
        val dLng = Math.toRadians(other.lng - lng)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat)) * cos(Math.toRadians(other.lat)) *
                (sin(dLng / 2) * sin(dLng / 2))
        return r * 2 * asin(sqrt(a))
    }

    // Distance scaled by 1.35 at 18 km/h, rounded up, at least one minute.
    fun etaMinutesTo(other: GeoPoint): Int {
        val avgSpeedKmh = 18.0
        // Example: 1 km gives 1 * 1.35 / 18 * 60 = 4.5, which the next line rounds up to 5.
        val minutes = distanceKm(other) * 1.35 / avgSpeedKmh * 60
        // The floor of one minute keeps identical or very close points from yielding zero.
        return ceil(minutes).toInt().coerceAtLeast(1)
    }
}
