/*
 * Holds one store product as a serializable record whose defaulted fields may be left out of
 * decoded data, and builds a display name from it.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class Product(
    val id: String,
    val storeId: String,
    val storeName: String? = null,
    val name: String,
    val format: String = "",
    val aisle: String,
    val price: Int,
    val emoji: String,
    val photoUrl: String? = null,
    val inStock: Boolean = true,
    val rating: Double? = null,
    val ratingCount: Int = 0,
    val prescription: Boolean = false,
    val adId: Long? = null
) {
    /**
     * A blank format gives just name; name "Milk" with format "1 L" gives "Milk 1 L".
     */
    val fullName: String get() = if (format.isBlank()) name else "$name $format"
}
