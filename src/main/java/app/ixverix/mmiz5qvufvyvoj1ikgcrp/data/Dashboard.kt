/*
 * Holds a serializable summary of order, sales, commission and delivery-fee figures, along with
 * breakdown lists and counters.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * During decoding, the first five fields must be present or decoding fails, while absent lists,
 * counts and nested objects take their empty or zero defaults.
 */
@Serializable
data class Dashboard(
    val orders: Int,
    val sales: Double,
    val commission: Double,
    val deliveryFees: Double,
    val deliveryFeesCollected: Double,
    val byStatus: List<StatusCount> = emptyList(),
    val perStore: List<StoreStat> = emptyList(),
    val openClaims: Int = 0,
    val adRevenue: AdRevenue = AdRevenue(),
    val missingPhotosToday: MissingPhotos = MissingPhotos(),
    val cityFigures: List<CityStat> = emptyList(),
    val pendingApprovals: Int = 0,
)
