/*
 * Serializable review record: comment and tags default to empty when absent, while the other three
 * fields are required.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class PublicReview(
    val customerName: String,
    val rating: Int,
    val comment: String = "",
    val tags: List<String> = emptyList(),
    val createdAt: Long
)
