package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/** Ad revenue in FC and USD, with a per-month breakdown. */
@Serializable
data class AdRevenue(val fc: Double = 0.0, val usd: Double = 0.0, val months: List<AdMonth> = emptyList())
