/*
 * Serializable pairing of a product id with an integer rating.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class ProductRating(val productId: String, val rating: Int)
