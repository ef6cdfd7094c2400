/*
 * Serializable week and month prices as whole-number Longs, each defaulting to zero.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class AdPrice(
    val week: Long = 0,
    val month: Long = 0,
)
