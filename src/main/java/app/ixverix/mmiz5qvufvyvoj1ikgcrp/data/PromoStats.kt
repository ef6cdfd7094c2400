/*
 * Serializable holder of four integer promo counters; any field absent when decoding becomes zero.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoStats(
    val uses: Int = 0,
    val customers: Int = 0,
    val discount: Int = 0,
    val sales: Int = 0
)
