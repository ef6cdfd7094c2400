/*
 * Serializable record of a city's delivery fee, minimum order, communes and active flag.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class CityInput(
    val name: String,
    val deliveryFee: Int,
    val minOrder: Int,
    val communes: List<String>,
    val active: Boolean,
)
