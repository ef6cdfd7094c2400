/*
 * Holds one city's delivery settings as a record that kotlinx.serialization can encode and decode.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Fields left out take defaults: inactive, SombaConfig fee and minimum, no communes, null counts.
 */
@Serializable
data class City(
    val id: String,
    val name: String,
    val active: Boolean = false,
    val deliveryFee: Int = SombaConfig.DELIVERY_FEE,
    val minOrder: Int = SombaConfig.MIN_ORDER,
    val communes: List<String> = emptyList(),
    val storeCount: Int? = null,
    val driverCount: Int? = null,
)
