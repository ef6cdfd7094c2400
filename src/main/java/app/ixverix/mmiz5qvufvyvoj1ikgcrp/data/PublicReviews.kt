/*
 * Serializable summary of public reviews; absent keys decode to a null rating, a zero count or
 * empty lists.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class PublicReviews(
    val rating: Double? = null,
    val ratingCount: Int = 0,
    val praise: List<TagCount> = emptyList(),
    val reviews: List<PublicReview> = emptyList(),
)
