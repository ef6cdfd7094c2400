package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Une ligne de validation : une proposition en attente de décision.
 */
@Serializable
data class ApprovalItem(
    val kind: String,
    val id: String,
    val title: String,
    val detail: String = "",
    val cityName: String = "",
    val proposedBy: String = "",
    val proposedAt: Long? = null,
    val status: String = "pending",
    val refuseReason: String = "",
)
