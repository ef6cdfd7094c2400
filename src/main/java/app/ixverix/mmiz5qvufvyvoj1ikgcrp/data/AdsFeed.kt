/*
 * Serializable ad feed of banners and products, where an absent list decodes as empty.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class AdsFeed(
    val banners: List<AdBanner> = emptyList(),
    val products: List<Product> = emptyList()
)
