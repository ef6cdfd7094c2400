/*
 * Holds one reply to a request as a serializable value, plus a computed flag for whether it is
 * still waiting.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be missing from the input and take those defaults, while
 * fields without one, such as createdAt or requestState, must be present or decoding fails.
 */
@Serializable
data class StoreAvail(
    val replyId: Long,
    val requestId: Long,
    val label: String,
    val name: String = "",
    val dosage: String = "",
    val quantity: Int = 1,
    val photoUrl: String? = null,
    val distanceLabel: String = "",
    val createdAt: Long,
    val expiresAt: Long,
    val status: String,
    val price: Int? = null,
    val equivalentName: String = "",
    val rxRequired: Boolean = false,
    val refused: Boolean = false,
    val requestState: String,
    val orderId: Long? = null,
) {
    /** True while the request is still open and this item's status is still pending. */
    val waiting: Boolean get() = requestState == "open" && status == "pending"
}
