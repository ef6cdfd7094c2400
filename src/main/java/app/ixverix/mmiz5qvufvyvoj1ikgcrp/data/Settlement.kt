/*
 * Serializable record of an amount, with by and at defaulting to empty and 0.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class Settlement(
    val amount: Int,
    val by: String = "",
    val at: Long = 0L,
)
