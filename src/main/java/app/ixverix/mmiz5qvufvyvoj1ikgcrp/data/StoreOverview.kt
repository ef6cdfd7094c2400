/*
 * Bundles a store with its orders and sales, and missing orders or sales decode to defaults.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class StoreOverview(
    val store: Store,
    val orders: List<Order> = emptyList(),
    val sales: StoreSales = StoreSales(),
)
