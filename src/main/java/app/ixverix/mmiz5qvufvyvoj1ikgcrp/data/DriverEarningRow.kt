/*
 * Holds one driver's identity, contact details, earnings totals for a period and current balance
 * as serializable data.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Only driverId and name lack defaults, so only those two must appear when decoding.
 */
@Serializable
data class DriverEarningRow(
    val driverId: Long,
    val name: String,
    val phone: String = "",
    val active: Boolean = true,
    val period: EarningsTotals = EarningsTotals(),
    val balance: DriverBalance = DriverBalance(),
)
