/*
 * Serializable payload carrying a promo code together with a store identifier and the order's
 * items.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoCheckBody(
    val code: String,
    val storeId: String,
    val items: List<NewOrderItem>,
)
