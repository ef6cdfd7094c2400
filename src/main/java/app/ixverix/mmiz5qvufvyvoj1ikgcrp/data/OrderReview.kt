/*
 * Serializable record of one order's review, holding store and optional driver ratings, comments,
 * tags, a photo, flags and product ratings.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class OrderReview(
    val storeRating: Int,
    val storeComment: String = "",
    val driverRating: Int? = null,
    val driverComment: String = "",
    val driverTags: List<String> = emptyList(),
    val storeTags: List<String> = emptyList(),
    val orderTags: List<String> = emptyList(),
    val photoUrl: String? = null,
    val claimStatus: String = "",
    val rated: Boolean = true,
    val hidden: Boolean = false,
    val createdAt: Long = 0,
    val products: List<ProductRating> = emptyList(),
) {
    /**
     * Rebuilt on each read by joining driver, order and store tags in that order, and duplicates
     * are kept.
     */
    val allTags: List<String> get() = driverTags + orderTags + storeTags
}
