/*
 * Serializable record of one ordered product, with integer unit price and quantity.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class OrderItem(
    val productId: String,
    val name: String,
    val emoji: String,
    val unitPrice: Int,
    val quantity: Int,
)
