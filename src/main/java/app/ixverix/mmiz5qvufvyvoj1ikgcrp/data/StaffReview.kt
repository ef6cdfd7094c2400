/*
 * Holds one order's review as a serializable record with rating, comment, tip, products, tags and
 * creation time.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Missing comment, tip, products or tags fields decode to their defaults; the other fields are
 * required.
 */
@Serializable
data class StaffReview(
    val orderId: Long,
    val customerName: String,
    val rating: Int,
    val comment: String = "",
    val tip: Int = 0,
    val products: List<ReviewedProduct> = emptyList(),
    val tags: List<String> = emptyList(),
    val createdAt: Long
)
