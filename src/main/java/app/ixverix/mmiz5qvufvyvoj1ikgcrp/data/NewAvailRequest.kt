/*
 * Serializable payload for an item's name, dosage, quantity and city; photo id and coordinates
 * default to null when omitted.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class NewAvailRequest(
    val name: String,
    val dosage: String,
    val quantity: Int,
    val photoId: String? = null,
    val cityId: String,
    val lat: Double? = null,
    val lng: Double? = null,
)
