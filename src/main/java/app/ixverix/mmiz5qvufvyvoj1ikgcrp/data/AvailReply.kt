package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/** une réponse pharmacie à une demande de dispo */
@Serializable
data class AvailReply(
    val id: Long,
    val storeId: String,
    val storeName: String,
    val status: String,                 // available | equivalent | ...
    val price: Int? = null,             // prix propre à cette officine
    val equivalentName: String = "",    // si status == equivalent
    val rxRequired: Boolean = false,
    val distanceM: Int? = null,
    val distanceLabel: String = "",
    val answeredAt: Long? = null,
    val refused: Boolean = false,
) {
    /**
     * only available or equivalent replies with a known price and no refusal can be ordered; any
     * other status or a null price means false
     */
    val canOrder get() = (status == "available" || status == "equivalent") && price != null && !refused
}
