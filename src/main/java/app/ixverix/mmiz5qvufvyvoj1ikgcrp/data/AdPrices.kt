/*
 * Keeps one AdPrice for each ad placement, each defaulting to AdPrice(), with snake_case JSON keys
 * for featured and sponsored. The of function reads the price for a placement, and with swaps one
 * price while leaving the rest unchanged.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ad price for each placement. */
@Serializable
data class AdPrices(
    val banner: AdPrice = AdPrice(),
    @SerialName("featured_store") val featuredStore: AdPrice = AdPrice(),
    @SerialName("sponsored_products") val sponsoredProducts: AdPrice = AdPrice(),
    val push: AdPrice = AdPrice(),
) {
    fun of(p: AdPlacement): AdPrice = when (p) {
        AdPlacement.Banner -> banner
        AdPlacement.Featured -> featuredStore
        AdPlacement.Products -> sponsoredProducts
        AdPlacement.Push -> push
    }

    /**
     * Built on copy, so this AdPrices is left unchanged and callers must keep the returned value.
     */
    fun with(p: AdPlacement, v: AdPrice): AdPrices = when (p) {
        AdPlacement.Banner -> copy(banner = v)
        AdPlacement.Featured -> copy(featuredStore = v)
        AdPlacement.Products -> copy(sponsoredProducts = v)
        AdPlacement.Push -> copy(push = v)
    }
}
