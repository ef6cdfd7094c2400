/*
 * Holds the serializable state of a prescription review, with getters that test the status string
 * and map each known status to a French label for display.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Every field except status has a default, so serialized data may omit them when decoded.
 */
@Serializable
data class Prescription(
    val status: String, // pending | quoted | accepted | declined | rejected
    val needOriginal: Boolean = false,
    val originalCount: Int = 0,
    val comment: String = "",
    val photos: List<RxPhoto> = emptyList(),
    val originalPhotos: List<RxPhoto> = emptyList(),
    val quote: Quote? = null,
    val rejectReason: String? = null,
    val quotedAt: Long? = null,
    val answeredAt: Long? = null,
    val purged: Boolean = false
) {
    val isPending: Boolean get() = status == "pending"
    val isQuoted: Boolean get() = status == "quoted"
    /**
     * Unknown status strings fall through unchanged, so "expired" would display as "expired".
     */
    val statusLabel: String get() = when (status) {
        "pending" -> "Ordonnance en vérification"
        "quoted" -> "Devis envoyé, en attente du client"
        "accepted" -> "Devis accepté"
        "declined" -> "Devis refusé par le client"
        "rejected" -> "Ordonnance refusée"
        else -> status
    }
}
