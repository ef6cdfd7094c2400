/*
 * Aggregates staff feedback: an optional rating, tip totals, reviews and praise and issue tag
 * tallies.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that leaves any of them out.
 */
@Serializable
data class StaffReviews(
    val rating: Double? = null,
    val ratingCount: Int = 0,
    val tipsTotal: Int = 0,
    val tipsCount: Int = 0,
    val reviews: List<StaffReview> = emptyList(),
    val praise: List<TagCount> = emptyList(),
    val issues: List<TagCount> = emptyList(),
)
