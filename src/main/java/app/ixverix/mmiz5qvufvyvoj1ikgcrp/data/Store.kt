package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Fields without a default (id, name, tagline, deliveryMinutes, deliveryFee) must be present when
 * decoding; every other field falls back to its default when missing.
 */
@Serializable
data class Store(
    val id: String,
    val name: String,
    val tagline: String,
    val commune: String? = null,
    val address: String = "",
    val deliveryMinutes: Int,
    val deliveryFee: Int,
    val logoColor: String = "#0E5E44",
    val logoTextColor: String = "#FFB81C",
    val logoUrl: String? = null,
    val loyaltyMode: String = "off",
    val active: Boolean = true,
    val productCount: Int? = null,
    val accountCount: Int? = null,
    val rating: Double? = null,
    val ratingCount: Int = 0,
    val cityId: String = "kinshasa",
    val cityName: String = "",
    val minOrder: Int = SombaConfig.MIN_ORDER,
    // Position de la marque ; null quand elle n'est pas connue.
    val lat: Double? = null,
    val lng: Double? = null,
    // 'supermarche' | 'pharmacie'
    val kind: String = "supermarche",
    // Plage d'ouverture ; null = non communiquée.
    val openTime: String? = null,
    val closeTime: String? = null,
    val openNow: Boolean = true,
    val adId: Long? = null,
    val promo: StorePromo? = null,
    val approval: String = "",
    val proposedBy: String = "",
    val refuseReason: String = ""
) {
    /**
     * A point exists only when both coordinates are known; a lat without lng yields null.
     */
    val point: GeoPoint? get() = if (lat != null && lng != null) GeoPoint(lat, lng) else null

    /** Vrai pour une pharmacie. */
    val isPharmacy: Boolean get() = kind == "pharmacie"

    /** Vrai quand une plage d'ouverture complète est déclarée. */
    val hasOwnHours: Boolean get() = openTime != null && closeTime != null

    /**
     * Libellé d'horaire : « ouverture – fermeture », « 24h/24 » si les deux heures sont
     * identiques, ou null quand l'horaire n'est pas communiqué.
     */
    val hoursLabel: String?
        get() {
            val o = openTime
            val c = closeTime
            return if (o != null && c != null) {
                // Identical open and close times, such as "00:00" and "00:00", are read as open
                // around the clock rather than as a zero-length range.
                if (o == c) "24h/24" else "${hourLabel(o)} – ${hourLabel(c)}"
            } else {
                null
            }
        }
}
