/*
 * Serializable ad counters; every field defaults to zero, so fields absent from the input decode
 * as zero.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdStats")
data class AdStats(
    val views: Int = 0,
    val clicks: Int = 0,
    val orders: Int = 0,
    val sales: Double = 0.0,
)
