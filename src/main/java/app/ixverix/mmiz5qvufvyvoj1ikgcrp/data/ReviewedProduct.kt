package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * A reviewed product with its rating.
 * The name and emoji default to empty when absent.
 */
@Serializable
data class ReviewedProduct(
    val productId: String,
    val name: String = "",
    val emoji: String = "",
    val rating: Int
)
