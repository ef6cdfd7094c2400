/*
 * A serializable record describing a store, including its name, location, delivery time, opening
 * hours and kind.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Parameters from address onward have defaults, so kotlinx.serialization may decode input that
 * omits them; lat and lng stay null unless coordinates are supplied.
 */
@Serializable
data class StoreInput(
    val name: String,
    val tagline: String,
    val commune: String,
    val deliveryMinutes: Int,
    val logoUrl: String?,
    val active: Boolean,
    val address: String = "",
    val cityId: String = "kinshasa",
    val lat: Double? = null,
    val lng: Double? = null,
    val kind: String = "supermarche",
    val openTime: String = "",
    val closeTime: String = "",
    val loyaltyMode: String? = null,
)
