/*
 * Holds one serializable request plus its replies, from which two counts are derived on every
 * read.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class AvailRequest(
    val id: Long,
    val name: String = "",
    val dosage: String = "",
    val quantity: Int = 1,
    val label: String,
    val photoUrl: String? = null,
    val cityId: String = "",
    val status: String,
    val orderId: Long? = null,
    val createdAt: Long,
    val expiresAt: Long,
    val deliveryFee: Int = 0,
    val replies: List<AvailReply> = emptyList(),
) {
    /**
     * Both counts rescan replies on each access and, lacking backing fields, are never serialized;
     * an empty list gives 0.
     */
    val answered: Int get() = replies.count { it.answeredAt != null }
    val availableCount: Int get() = replies.count { it.canOrder }
}
