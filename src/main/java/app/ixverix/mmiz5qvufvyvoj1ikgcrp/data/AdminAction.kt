/*
 * Serializable record of an admin action code, its actor and time, with a French display label.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminAction(
    val action: String,
    val by: String = "",
    val at: Long = 0,
) {
    /**
     * Any code other than these three falls back to "Débloquée".
     */
    val label: String get() = when (action) {
        "cancel" -> "Annulée"
        "rx_reject" -> "Ordonnance refusée"
        "deliver" -> "Livraison validée"
        else -> "Débloquée"
    }
}
