package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * A product that a review reports a problem with.
 * The name and emoji default to empty when absent.
 */
@Serializable
data class IssueProduct(
    val productId: String,
    val name: String = "",
    val emoji: String = "",
)
