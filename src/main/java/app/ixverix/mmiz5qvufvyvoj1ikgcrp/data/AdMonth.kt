/*
 * Serializable monthly ad totals: fc and usd amounts plus campaign count, zeros by default.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class AdMonth(
    val month: String,
    val fc: Double = 0.0,
    val usd: Double = 0.0,
    val campaigns: Int = 0,
)
