/*
 * Holds a serializable driver record for an order, with optional vehicle, rating and praise
 * details.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input; id, name and phone must be present.
 */
@Serializable
data class OrderDriver(
    val id: Long,
    val name: String,
    val phone: String,
    val moto: String? = null,
    val plate: String? = null,
    val rating: Double? = null,
    val ratingCount: Int = 0,
    val praise: List<TagCount> = emptyList(),
)
