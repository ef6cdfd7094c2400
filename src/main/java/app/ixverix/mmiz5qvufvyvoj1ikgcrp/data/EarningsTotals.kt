/*
 * Serializable integer earnings totals; each field defaults to zero, so missing keys decode as
 * zero.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class EarningsTotals(
    val deliveries: Int = 0,
    val deliveryFees: Int = 0,
    val platformShare: Int = 0,
    val driverShare: Int = 0,
    val tips: Int = 0,
    val earnings: Int = 0,
    val cashCollected: Int = 0,
)
