/*
 * Holds an admin earnings summary: platform percentage, totals, amounts to collect and pay, and
 * per-driver rows.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when any field is missing from the input.
 */
@Serializable
data class AdminDriverEarnings(
    val platformPct: Int = 20,
    val total: EarningsTotals = EarningsTotals(),
    val toCollect: Int = 0,
    val toPay: Int = 0,
    val drivers: List<DriverEarningRow> = emptyList(),
)
