/*
 * Serializable loyalty code for an order; the defaulted fields may be absent when decoding.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class OrderLoyalty(
    val code: String,
    val format: String = "",
    val mode: String = "number",
    val creditedAt: Long? = null,
)
