/*
 * Serializable priced quote line whose productId may be absent from input and then defaults to
 * null.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class QuoteLine(
    val name: String,
    val unitPrice: Int,
    val quantity: Int,
    val productId: String? = null,
) {
    /**
     * Has no backing field, so it is never serialized; for example, unitPrice 250 and quantity 3
     * give 750.
     */
    val total: Int get() = unitPrice * quantity
}
