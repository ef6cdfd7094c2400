/*
 * Serializable product fields linked to a store by storeId; a missing prescription field decodes
 * as false.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class ProductInput(
    val name: String,
    val format: String,
    val aisle: String,
    val price: Int,
    val storeId: String,
    val photoUrl: String?,
    val inStock: Boolean,
    val prescription: Boolean = false,
)
