/*
 * Serializable record pairing a product id with an integer quantity.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class ClaimItem(
    val productId: String,
    val qty: Int,
)
