/*
 * Holds a serializable driver snapshot with an optional position and the orders attached to that
 * driver.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class LiveDriver(
    val id: Long,
    val name: String,
    val phone: String,
    val moto: String? = null,
    val plate: String? = null,
    val cityId: String = "kinshasa",
    val lat: Double? = null,
    val lng: Double? = null,
    val locationAt: Long? = null,
    val orders: List<LiveOrder> = emptyList(),
) {
    /**
     * Yields null unless both coordinates exist, so lat -4.3 with lng null gives null.
     */
    val point: GeoPoint? get() = if (lat != null && lng != null) GeoPoint(lat, lng) else null
}
