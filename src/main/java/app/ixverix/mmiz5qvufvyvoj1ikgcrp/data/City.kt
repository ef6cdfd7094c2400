package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Fields missing from serialized input take these defaults; counts stay null.
 */
@Serializable
data class City(
    val id: String,
    val name: String,
    val active: Boolean = false,
    val deliveryFee: Int = 15000,
    val minOrder: Int = 40000,
    val communes: List<String> = emptyList(),
    val storeCount: Int? = null,
    val driverCount: Int? = null,
)
