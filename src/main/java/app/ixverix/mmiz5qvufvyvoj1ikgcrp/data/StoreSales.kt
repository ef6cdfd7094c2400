/*
 * Serializable sales totals; all fields have defaults, so absent keys decode as zero, and the rate
 * as 0.1.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class StoreSales(
    val deliveredOrders: Int = 0,
    val sales: Double = 0.0,
    val commission: Double = 0.0,
    val net: Double = 0.0,
    val commissionRate: Double = 0.1
)
