package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/** Preuve photo manquante : compteurs et commandes concernées. */
@Serializable
data class MissingPhotos(
    val delivered: Int = 0,
    val count: Int = 0,
    val noPickup: Int = 0,
    val noDelivery: Int = 0,
    val numbers: List<String> = emptyList(),
    val overdue: Int = 0,
    /** Remises sans preuve photo. */
    val noPhotoHandovers: Int = 0,
    val orders: List<MissingPhotoOrder> = emptyList(),
)
