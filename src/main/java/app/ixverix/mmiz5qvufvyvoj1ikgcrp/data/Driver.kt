/*
 * Holds one driver's identity, vehicle, rating, tip and order counters as an immutable,
 * serializable value.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only id, phone and name must be present; omitted fields take their defaults, such
 * as active true and cityId "kinshasa".
 */
@Serializable
data class Driver(
    val id: Long,
    val phone: String,
    val name: String,
    val active: Boolean = true,
    val moto: String? = null,
    val plate: String? = null,
    val activeOrders: Int = 0,
    val rating: Double? = null,
    val ratingCount: Int = 0,
    val tipsTotal: Int = 0,
    val tipsCount: Int = 0,
    val releasedOrders: Int = 0,
    val cityId: String = "kinshasa",
)
