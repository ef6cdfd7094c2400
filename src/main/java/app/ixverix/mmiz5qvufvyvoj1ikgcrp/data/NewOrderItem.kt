/*
 * Serializable pairing of a product id with a quantity.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class NewOrderItem(val productId: String, val quantity: Int)
