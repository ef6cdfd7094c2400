/*
 * Serializable answer with a required status; price, equivalentName and rxRequired may be omitted
 * when decoding.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class StoreAvailAnswer(
    val status: String,
    val price: Int? = null,
    val equivalentName: String? = null,
    val rxRequired: Boolean = false,
)
