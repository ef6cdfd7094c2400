/*
 * Groups a driver's earnings figures into one serializable value in which every field has a
 * default.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Because every field has a default, decoding input that omits a field uses that default, such as
 * 20 for platformPct.
 */
@Serializable
data class DriverEarnings(
    val platformPct: Int = 20,
    val today: EarningsTotals = EarningsTotals(),
    val week: EarningsTotals = EarningsTotals(),
    val weekStart: Long = 0L,
    val days: List<DayEarnings> = emptyList(),
    val balance: DriverBalance = DriverBalance(),
)
