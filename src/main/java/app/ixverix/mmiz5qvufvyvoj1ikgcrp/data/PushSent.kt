/*
 * Records one sent push notification by kind, device count and time, and maps the kind to the
 * message the client sees.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Only kind is required when decoding; any kind outside the five listed shows the delivered
 * message.
 */
@Serializable
data class PushSent(
    val kind: String,
    val devices: Int = 0,
    val at: Long = 0,
) {
    /** Message tel que reçu par le client. */
    val label: String
        get() = when (kind) {
            "quote" -> "« Votre devis est prêt »"
            "near" -> "« Votre motard arrive »"
            "on_the_way" -> "« Motard en route »"
            "cancelled" -> "« Commande annulée »"
            "rx_rejected" -> "« Ordonnance refusée »"
            else -> "« Livrée »"
        }
}
