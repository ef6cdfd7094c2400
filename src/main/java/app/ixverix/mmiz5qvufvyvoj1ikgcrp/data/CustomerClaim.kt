/*
 * Serializable record of one customer claim: its state, amount, items, photos, comment and
 * optional timestamps.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Only state must be present when decoding; omitted keys take their defaults.
 */
@Serializable
data class CustomerClaim(
    val state: String,
    val amount: Int = 0,
    val reply: String = "",
    val method: String = "",
    val issues: List<String> = emptyList(),
    val items: List<ClaimItem> = emptyList(),
    val photos: List<String> = emptyList(),
    val comment: String = "",
    val createdAt: Long? = null,
    val processingAt: Long? = null,
    val resolvedAt: Long? = null,
)
