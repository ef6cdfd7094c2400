package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/** Pedido en curso. Los campos con valor por defecto son opcionales al deserializar. */
@Serializable
data class LiveOrder(
    val id: Long,
    val number: String,
    val customerName: String,
    val commune: String,
    val address: String = "",
    val storeName: String = "",
    val pickedUpAt: Long? = null,
    val deliveryLat: Double? = null,
    val deliveryLng: Double? = null,
) {
    /**
     * Null unless both coordinates are present, so a lone lat or lng gives no point; getter-only,
     * so not serialized.
     */
    val deliveryPoint: GeoPoint?
        get() = if (deliveryLat != null && deliveryLng != null) GeoPoint(deliveryLat, deliveryLng) else null
}
