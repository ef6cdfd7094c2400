/*
 * Holds one order review with its claim data for admin use, decoded by kotlinx.serialization,
 * where most fields have defaults so a payload that omits them still decodes. Getters derive
 * combined tags, photos, claim status and a display order number from the stored fields on each
 * access.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminReview(
    val id: Long,
    val orderId: Long,
    val storeName: String = "",
    val driverName: String? = null,
    val customerName: String,
    val storeRating: Int,
    val storeComment: String = "",
    val driverRating: Int? = null,
    val driverComment: String = "",
    val tip: Int = 0,
    val hidden: Boolean = false,
    val createdAt: Long,
    val products: List<ReviewedProduct> = emptyList(),
    val driverTags: List<String> = emptyList(),
    val storeTags: List<String> = emptyList(),
    val orderTags: List<String> = emptyList(),
    val issueProducts: List<IssueProduct> = emptyList(),
    val photoUrl: String? = null,
    val claimStatus: String = "",
    val claimNote: String = "",
    val claimRefund: Int = 0,
    val claimSolution: String = "",
    val claimHistory: List<ClaimEvent> = emptyList(),
    val orderNumber: String = "",
    val claimResolvedAt: Long? = null,
    val customerFullName: String = "",
    val phone: String = "",
    val total: Int = 0,
    val paymentMethod: String = "",
    val orderPhotos: List<OrderPhoto> = emptyList(),
    val claimMethod: String = "",
    val claimReference: String = "",
    val claimItems: List<ClaimItem> = emptyList(),
    val orderItems: List<OrderItem> = emptyList(),
    val claimOnly: Boolean = false,
    val claimPhotos: List<String> = emptyList(),
    val claimComment: String = "",
    val claimRequestedItems: List<ClaimItem> = emptyList(),
    val claimCreatedAt: Long? = null,
    val claimProcessingAt: Long? = null,
    val claimReply: String = ""
) {
    // Driver tags come first, then order tags, then store tags, and duplicates are kept, so a tag
    // in two lists appears twice.
    val allTags: List<String> get() = driverTags + orderTags + storeTags
    // Keeps only tags found in either SombaConfig issue set, preserving allTags order and any
    // repeats.
    val issueTags: List<String> get() = allTags.filter {
        it in SombaConfig.ALL_ISSUES || it in SombaConfig.CLAIM_ISSUES
    }
    // Puts photoUrl first when it is non-null and drops repeats by their first position, so
    // photoUrl "a" with claimPhotos ["a","b"] gives ["a","b"].
    val customerPhotos: List<String> get() = (listOfNotNull(photoUrl) + claimPhotos).distinct()
    // The comparison is exact and case-sensitive, so "" or "Open" counts as not open.
    val isClaimOpen get() = claimStatus == "open"
    // Uses orderNumberOf(orderId) only when orderNumber is empty or whitespace.
    val number: String get() = orderNumber.ifBlank { orderNumberOf(orderId) }
}
