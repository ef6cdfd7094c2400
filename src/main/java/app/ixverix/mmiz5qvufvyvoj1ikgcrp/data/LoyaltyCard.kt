/*
 * Holds a store's loyalty card as a serializable value under a fixed serial name, with defaults
 * for most fields, and can present itself as a Store.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Carte de fidélité d'un magasin. */
@Serializable
@SerialName("app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyCard")
data class LoyaltyCard(
    val storeId: String,
    val storeName: String,
    val kind: String = "supermarche",
    val cityId: String = "kinshasa",
    val mode: String = "number",
    val logoUrl: String? = null,
    val logoColor: String = "#0E5E44",
    val logoTextColor: String = "#FFB81C",
    val code: String? = null,
    val format: String = "",
    val updatedAt: Long? = null,
) {
    /**
     * Built anew on each read; delivery figures become zero, tagline empty, and city, mode, code,
     * format and update time are dropped.
     */
    val asStore: Store
        get() = Store(
            id = storeId, name = storeName, tagline = "", deliveryMinutes = 0, deliveryFee = 0,
            logoColor = logoColor, logoTextColor = logoTextColor, logoUrl = logoUrl,
            kind = kind,
        )
}
