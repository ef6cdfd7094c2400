/*
 * Serializable per-store sales row; no field has a default, so decoding requires every key.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class StoreStat(
    val storeId: String,
    val storeName: String,
    val orders: Int,
    val sales: Double,
    val commission: Double
)
