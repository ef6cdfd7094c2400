/*
 * Carries one review as a serializable value: a store rating and comment that must be given, plus
 * an optional driver rating and comment, tip, product entries, tag lists and photo URL.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Only storeRating and storeComment lack defaults, so decoding fails without them, while every
 * other field may be absent and falls back to null or empty.
 */
@Serializable
data class ReviewInput(
    val storeRating: Int,
    val storeComment: String,
    val driverRating: Int? = null,
    val driverComment: String = "",
    val tip: Int? = null,
    val products: List<ProductRating> = emptyList(),
    val driverTags: List<String> = emptyList(),
    val storeTags: List<String> = emptyList(),
    val orderTags: List<String> = emptyList(),
    val issueProducts: List<String> = emptyList(),
    val photoUrl: String? = null,
)
