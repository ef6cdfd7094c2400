/*
 * Defines a serializable per-city record of order counts and money totals.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Numeric fields default to zero, so only cityId and name are required when constructing or
 * decoding.
 */
@Serializable
data class CityStat(
    val cityId: String,
    val name: String,
    val orders: Int = 0,
    val sales: Double = 0.0,
    val commission: Double = 0.0,
    val cashCollected: Double = 0.0,
    val driverEarnings: Double = 0.0,
    val deliveries: Int = 0
)
